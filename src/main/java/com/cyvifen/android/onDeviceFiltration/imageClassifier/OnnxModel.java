/*
 * Wraps an ONNX model held as raw bytes and runs single-image inference on it through ONNX
 * Runtime. The constructor only stores the bytes. predict closes any previous session and builds a
 * fresh one from the bytes on every call, and release closes the current one. predict is
 * synchronized, so calls on one instance run one at a time.
 */
package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import logging.AppLogger;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class OnnxModel {
// ------------------------------ FIELDS ------------------------------

	private final static String TAG = "OnnxRunTime";
	private final String modelName;
	OrtEnvironment environment = null;
	OrtSession session = null;
	byte[] modelBytes;

// --------------------------- CONSTRUCTORS ---------------------------

	OnnxModel(byte[] bytes, String modelName) throws Exception {
		if (bytes == null)
			throw new Exception("fail to load model " + modelName);
		this.modelName = modelName;
		modelBytes = bytes;
	}

// -------------------------- OTHER METHODS --------------------------

	private void createSession() {
		if (modelBytes == null) {
			AppLogger.log(TAG, this.modelName + " - modelByteBuffer is null");
			return;
		}

		// Failures are only logged and session is not replaced, so predict then fails inside its
		// own try block and returns null.
		try {
			environment = OrtEnvironment.getEnvironment();
			session = environment.createSession(modelBytes);
		} catch (Throwable e) {
			AppLogger.logError(TAG, this.modelName + " - Failed to create OnnxRunTime session: " + e);
		}
	}

	public void release() {
		if (session != null) {
			try {
				session.close();
			} catch (OrtException e) {
				AppLogger.logError(TAG, this.modelName + " - Failed to close OnnxRunTime session: " + e);
			}
		}
	}

	public synchronized float[] predict(ByteBuffer inputModelBuffer) throws OrtException {
		if (modelBytes == null) {
			throw new OrtException(this.modelName + " - model_byte_arr is null");
		}
		if (environment != null && session != null) {
			session.close();
		}
		createSession();
		float[] modelScores = null;
		try {
			OnnxTensor tensor;
			String inputName;
			// The buffer is read from position 0 as floats in its own byte order and must hold
			// 1x224x224x3 values in height, width, channel order, which is 150528 floats or 602112
			// bytes.
			inputModelBuffer.position(0);
			FloatBuffer inputFloatBuffer = inputModelBuffer.asFloatBuffer();
			tensor = OnnxTensor.createTensor(environment, inputFloatBuffer, new long[]{1L, 224L, 224L, 3L});
			Map<String, NodeInfo> inputInfo = session.getInputInfo();
			// Only the first input reported by the session is fed.
			inputName = inputInfo.values().iterator().next().getName();
			Map<String, OnnxTensor> inputs = new HashMap<>();
			inputs.put(inputName, tensor);

			OrtSession.Result outputs = session.run(inputs);
			// Each output is cast to float[][] and its first row kept; with several outputs, the
			// last one iterated wins.
			for (Map.Entry<String, OnnxValue> entry : outputs){
				modelScores = ((float[][]) ((OnnxTensor) entry.getValue()).getValue())[0];
			}
			outputs.close();
			tensor.close();
		} catch (Throwable e) {
			AppLogger.logError(TAG, this.modelName + " - Failed to perform OnnxRunTime prediction: " + e);
		}
		return modelScores;
	}
}
