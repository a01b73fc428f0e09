package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import android.graphics.Bitmap;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.ServerApi;

import config.AppConfig;
import config.PrefKeys;
import logging.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The ONNX models that classifiers score with. The models the account may use are named in the
 * server's "image_models" setting; each is fetched from the filter server into the app's files
 * (models/<name>.onnx) and loaded into an OnnxModel once.
 */
public class ModelManagement {
	private final static String TAG = "ModelManagement";
	private static ModelManagement instance;

	private final File dir;
	private final Map<String, Model> models = new HashMap<>();

	private ModelManagement(File dir) {
		this.dir = dir;
	}

	/** null until the application is up. */
	public static synchronized ModelManagement getInstance() {
		if (instance == null && CyviFenApplication.instance != null)
			instance = new ModelManagement(new File(CyviFenApplication.instance.getFilesDir(), "models"));
		return instance;
	}

	/** One Model per name; a name that the setting does not offer is refused. */
	public synchronized Model getModel(String name) throws ModelMissedException {
		Model model = models.get(name);
		if (model == null) {
			String offered = AppConfig.getInstance().getString(PrefKeys.IMAGE_MODELS);
			if (name == null || offered == null || !Arrays.asList(offered.split(",")).contains(name))
				throw new ModelMissedException(name);
			model = new Model(name);
			models.put(name, model);
		}
		return model;
	}

	public synchronized void closeModel(String name) {
		Model model = models.remove(name);
		if (model != null)
			model.release();
	}

	public static class ModelMissedException extends Exception {
		ModelMissedException(String name) {
			super("model " + name + " is not offered");
		}
	}

	public class Model {
		public final String name;
		private OnnxModel onnxModel;

		Model(String name) {
			this.name = name;
		}

		private File file() {
			return new File(dir, name + ".onnx");
		}

		/** Ready once its file is here and loads. */
		public synchronized boolean isReady() {
			if (onnxModel == null && file().isFile()) {
				try {
					onnxModel = new OnnxModel(Files.readAllBytes(file().toPath()), name);
				} catch (Exception e) {
					AppLogger.logError(TAG, name + " - load got error: " + e);
				}
			}
			return onnxModel != null;
		}

		/** Fetches the file from the filter server off the main thread; onSuccess runs once it is loaded. */
		public void download(Runnable onSuccess) {
			new Thread(() -> {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(ServerApi.Endpoints.load() + "/models/" + name + ".onnx").openConnection();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP " + connection.getResponseCode());
					dir.mkdirs();
					File part = new File(dir, name + ".part");
					try (InputStream in = connection.getInputStream()) {
						Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					Files.move(part.toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING);
					synchronized (this) {
						release();
						onnxModel = null;
					}
					if (isReady() && onSuccess != null)
						onSuccess.run();
				} catch (Exception e) {
					AppLogger.logError(TAG, name + " - download got error: " + e);
				}
			}, "download model " + name).start();
		}

		/**
		 * Scores a 224x224 bitmap: its pixels row by row as R, G, B floats of 0..1, the
		 * 1x224x224x3 input that OnnxModel feeds. Gives null when the model is not ready.
		 */
		public float[] classify(Bitmap bitmap) {
			if (!isReady())
				return null;
			final int size = 224;
			int[] pixels = new int[size * size];
			bitmap.getPixels(pixels, 0, size, 0, 0, size, size);
			ByteBuffer input = ByteBuffer.allocateDirect(pixels.length * 3 * 4).order(ByteOrder.nativeOrder());
			for (int p : pixels) {
				input.putFloat((p >> 16 & 255) / 255f);
				input.putFloat((p >> 8 & 255) / 255f);
				input.putFloat((p & 255) / 255f);
			}
			try {
				return onnxModel.predict(input);
			} catch (Exception e) {
				AppLogger.logError(TAG, name + " - classify got error: " + e);
				return null;
			}
		}

		synchronized void release() {
			if (onnxModel != null)
				onnxModel.release();
		}
	}
}
