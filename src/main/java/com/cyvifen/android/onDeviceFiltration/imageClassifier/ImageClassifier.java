/*
 * Runs a bitmap through an ordered chain of classifiers that share one ImgAns result and one
 * BitmapManipulation holder. The chain stops at the first classifier that leaves the result marked
 * as blocking, or at the end of the chain. The chain is an optional pre-model at index 0, followed
 * by one ModelClassify for each entry of the JSON model list, each wrapping a model looked up in
 * the ModelManagement singleton. Callers start downloads with downloadModels, can poll isAllReady,
 * then call getImageScore for each image, while subclasses react through onTemporaryAction and
 * onImageBlocked.
 */
package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

import defaults.ClassifierDefaults;
import logging.AppLogger;

/**
 * This class enables classify bitmap using a list of classifiers (LinkedList<Classifiable>)
 * During the classification the bitmap manipulated by the classifiers
 * the classifiers can load AI models from ModelManagement
 * the ImageClassifier calls to abstract methods when a classifier has detected image to block
 */
public abstract class ImageClassifier {
// ------------------------------ FIELDS ------------------------------

	private final static String TAG = "ImageClassifier";

	final String name;
	/**
	 * Each ModelClassify compares its integer image score against this field, and each new ImgAns
	 * gets a copy of it.
	 */
	public int imgThreshold;

// --------------------------- CONSTRUCTORS ---------------------------

	public ImageClassifier(String name, int imgThreshold, Classifiable firstFilter, JSONArray models) throws Exception {
		AppLogger.log(TAG, "ImageClassifier called - name: " + name + ", imgThreshold: " + imgThreshold +
				", firstFilter: " + firstFilter + ", wantedModels: " + models);
		this.name = name;
		this.imgThreshold = imgThreshold;
		classifiers = new LinkedList<>();
		// A non-null firstFilter goes at index 0 and is flagged as pre-model, so updatePreModel
		// can later replace or remove it.
		if (firstFilter != null) {
			classifiers.add(firstFilter);
			hasPreModel = true;
		}
		bitmapManipulation = new BitmapManipulation();
		// Must be assigned before the loop below, because each ModelClassify is an inner class
		// whose constructor looks up its model through this field.
		modelManagement = ModelManagement.getInstance();
		if (modelManagement == null)
			throw new Exception("ImageClassifier - modelManagement is null");
		for (int i = 0; i < models.length(); i++) {
			final JSONObject modelJson = models.getJSONObject(i);
			try {
				final ModelClassify curModel = new ModelClassify(modelJson.getString("modelName"),
						modelJson.getDouble("levelConfidence"),
						modelJson.getBoolean("toDoTemporaryAction"));
				AppLogger.log(TAG, this.name + " - ImageClassifier - tModelClassify: " + curModel);
				classifiers.add(curModel);
			} catch (Exception e) {
				AppLogger.logError(TAG, this.name + " - ImageClassifier - add model(" + modelJson + ") got error: " + e);
				throw e;
			}
		}
		// Reached with an empty list only when firstFilter is null and the model array is empty.
		if (classifiers.isEmpty())
			throw new Exception("Definition is not valid (" + models + ")");
	}

// -------------------------- STATIC METHODS --------------------------

	public static void closeIfNotNull(ImageClassifier imageClassifier) {
		if (imageClassifier != null)
			imageClassifier.closeAll();
	}

// --------------------- GETTER / SETTER METHODS ---------------------

	public String getName() {
		return name;
	}

	public boolean isAllReady() {
		// Once every classifier has reported ready, the result is cached and later calls return
		// true without asking the classifiers again.
		if (!allReady) {
			for (Classifiable classifier : classifiers)
				if (!classifier.isReady())
					return false;
			allReady = true;
		}
		return allReady;
	}

// -------------------------- OTHER METHODS --------------------------

	private void closeAll() {
		for (Classifiable classifier : classifiers)
			classifier.close();
	}

	public void downloadModels(Runnable onSuccessAll) {
		// With a null onSuccessAll, each download receives a null callback.
		Runnable callback = null;
		if (onSuccessAll != null) {
			callback = new Runnable() {
				final Runnable callback;
				final int total;
				int finished;

				{
					callback = onSuccessAll;
					// total is the size of the whole chain at this moment, so with a pre-model and
					// two models total is 3 and the third run call triggers onSuccessAll.
					total = classifiers.size();
					finished = 0;
				}

				@Override
				public void run() {
					if (++finished >= total) {
						AppLogger.log(TAG, ImageClassifier.this.name + " - run - all downloadings(" + total + ") successfull");
						callback.run();
					}
				}
			};
		}
		for (Classifiable classifier : classifiers) {
			if (classifier.needsDownload())
				classifier.download(callback);
		}
	}

	/**
	 * Update the preModel (skinDetector) - if the preModel should be replaced or removed
	 * @param newPreModel - is null - if preModel should be removed
	 */
	public void updatePreModel(AbstractClassifier newPreModel) {
		AppLogger.log(TAG, "updatePreModel called - firstIsPre: " + hasPreModel + ", preModel: " + newPreModel);
		// Three cases: null drops an existing pre-model, a pre-model of a different class replaces
		// the one at index 0, and with no pre-model yet the new one is inserted at the front.
		if (newPreModel == null) {
			if (hasPreModel) {
				classifiers.remove(0);
				hasPreModel = false;
			}
		} else if (hasPreModel) {
			final Classifiable currentPreModel = classifiers.get(0);
			// A new pre-model of the same class as the current one is ignored, so the existing
			// instance keeps its own threshold.
			if (!currentPreModel.getClass().equals(newPreModel.getClass())) {
				AppLogger.log(TAG, "updatePreModel - currentPreModel: " + currentPreModel);
				classifiers.remove(0);
				classifiers.add(0, newPreModel);
			}
		} else {
			classifiers.add(0, newPreModel);
			hasPreModel = true;
		}
	}

	/**
	 * Inside this method the preModel (skinDetectorScore) prepare the image for the secondModel work (convert to RGB_565)
	 * Each classifier called to prepare, score and check if there is need to block the image
	 * for each classifier (the iterator move the next) if the image is not blocked yet and classifier is temporary action then call onTemporaryAction
	 */
	public synchronized ImgAns getImageScore(final Bitmap bitmap, int skinPercentage) {
		// Synchronized because the single bitmapManipulation holder is reset and mutated here on
		// every call; these three assignments restart it from the caller's bitmap, so a converted
		// or scaled copy from the previous image is not reused.
		bitmapManipulation.bitmap = bitmap;
		bitmapManipulation.bitmapConfig = bitmap.getConfig();
		bitmapManipulation.isScaled = false;
		boolean popBlockScreenTemporary = false;

		// ImgAns starts with blocking true and imageScore 5, so each classifier must clear
		// blocking for the next one to run.
		ImgAns imgAns = new ImgAns(imgThreshold, skinPercentage);
		final ListIterator<Classifiable> iterator = classifiers.listIterator(0);
		while (true) {
			Classifiable classifier = iterator.next();
			if (classifier == null)
				break;
			try {
				classifier.prepare(bitmapManipulation);
				classifier.score(bitmapManipulation.bitmap, imgAns);
				// onImageBlocked fires only when an earlier temporary-action classifier's
				// onTemporaryAction returned true; otherwise the blocking result is just returned.
				if (imgAns.blocking) {
					if (popBlockScreenTemporary)
						onImageBlocked(imgAns);
					break;
				}
				// Checked before the temporary action, so the last classifier in the chain never
				// calls onTemporaryAction.
				if (!iterator.hasNext())
					break;
				if (classifier.isTemporaryAction()) {
					// Each temporary-action classifier overwrites the flag, so only the latest
					// onTemporaryAction answer decides whether onImageBlocked fires.
					popBlockScreenTemporary = onTemporaryAction(imgAns);
				}
			} catch (Exception e) {
				AppLogger.log(TAG, "getImageScore(mc: " + classifier + ", bitmap: " + bitmapManipulation + ", imgAns: " + imgAns +
						") got error: " + e);
				throw e;
			}
		}
		return imgAns;
	}

	public abstract boolean onTemporaryAction(ImgAns imgAns);

	public abstract void onImageBlocked(ImgAns imgAns);

	@Override
	public String toString() {
		return TAG + "{" + name + "}";
	}

	// -------------------------- INNER CLASSES --------------------------

	public static class BitmapManipulation {
		/**
		 * Carries the bitmap as it is converted along the chain; bitmapConfig and isScaled let
		 * later prepare calls skip conversions already done.
		 */
		Bitmap bitmap;
		Bitmap.Config bitmapConfig;
		boolean isScaled;

		@Override
		public String toString() {
			return "BitmapManipulation{" +
					"bitmap=" + ((bitmap == null) ? "null" : "(" + bitmap.getHeight() + "," + bitmap.getWidth() + ")") +
					", bitmapConfig=" + bitmapConfig +
					", isScaled=" + isScaled +
					'}';
		}
	}


	public static class ImgAns {
		public SkinDetectorType skinDetector;
		/**
		 * model - the name of the last model that scored the image
		 */
		String model;
		/**
		 * With these defaults the chain stops at its first classifier unless that classifier sets
		 * blocking to false; 5 is also the score ModelClassify assigns when confidence falls
		 * short.
		 */
		public boolean blocking = true;
		public int imageScore = 5;
		public int imgThreshold;
		public int skinPercentage;
		/**
		 * foundConfidence - the confidence of the model
		 */
		public float foundConfidence;
		/**
		 * requestedConfidence - the confidence level required by the model definition
		 */
		double requestedConfidence;

		public ImgAns(int imgThreshold, int skinPercentage) {
			this.imgThreshold = imgThreshold;
			this.skinPercentage = skinPercentage;
		}

		@Override
		public String toString() {
			return "ImgAns{" +
					"model='" + model + '\'' +
					", imageScore=" + imageScore +
					", skinDetector=" + skinDetector +
					", skinPercentage=" + skinPercentage +
					", imgThreshold=" + imgThreshold +
					", foundConfidence=" + foundConfidence +
					", requestedConfidence=" + requestedConfidence +
					'}';
		}

		public enum SkinDetectorType {SCREENSHOT_TAKER, PRE_MODEL}
	}


	public interface Classifiable {
		/**
		 * getImageScore calls prepare and then score on each classifier in order, and score
		 * receives whatever bitmap prepare left in the shared holder.
		 */
		void prepare(BitmapManipulation bitmapManipulation);

		void score(Bitmap resizedBitmap, ImgAns commonRet);

		void download(Runnable onSuccess);

		boolean isReady();

		boolean isTemporaryAction();

		boolean needsDownload();

		void close();
	}

	public abstract static class AbstractClassifier implements Classifiable {
		final String className;
		int threshold;

		public AbstractClassifier(int threshold) {
			this.threshold = threshold;
			// Holds the runtime subclass name, for example SkinDetector, for toString.
			className = getClass().getSimpleName();
		}

		/**
		 * Everything except prepare and score is delegated to ClassifierDefaults with this
		 * instance.
		 */
		@Override
		public boolean isTemporaryAction() {
			return ClassifierDefaults.isTemporaryAction(this);
		}

		@Override
		public boolean needsDownload() {
			return ClassifierDefaults.needsDownload(this);
		}

		@Override
		public void close() {
			ClassifierDefaults.close(this);
		}

		@Override
		public void download(Runnable onSuccess) {
			ClassifierDefaults.download(this, onSuccess);
		}

		@Override
		public boolean isReady() {
			return ClassifierDefaults.isReady(this);
		}

		@Override
		public String toString() {
			return className + "{" + "threshold=" + threshold + '}';
		}
	}


	private class ModelClassify implements Classifiable {
		ModelManagement.Model model;
		double levelConfidence;
		boolean toDoTemporaryAction;

		public ModelClassify(String modelName, double levelConfidence, boolean toDoTemporaryAction) throws ModelManagement.ModelMissedException {
			// getModel may throw ModelMissedException, which the ImageClassifier constructor logs
			// and rethrows.
			this.model = modelManagement.getModel(modelName);
			this.levelConfidence = levelConfidence;
			this.toDoTemporaryAction = toDoTemporaryAction;
		}

		@Override
		public boolean isTemporaryAction() {
			return toDoTemporaryAction;
		}

		@Override
		public void prepare(BitmapManipulation manipulation) {
			// The RGB_565 copy and the 224x224 resize are each done at most once per image,
			// because the shared flags make every later model in the chain skip them.
			if (manipulation.bitmapConfig != Bitmap.Config.RGB_565) {
				manipulation.bitmap = manipulation.bitmap.copy(Bitmap.Config.RGB_565, true);
				manipulation.bitmapConfig = Bitmap.Config.RGB_565;
			}
			if (!manipulation.isScaled) {
				manipulation.bitmap = Bitmap.createScaledBitmap(manipulation.bitmap, 224, 224, true);
				manipulation.isScaled = true;
			}
		}

		@Override
		public boolean needsDownload() {
			return true;
		}

		@Override
		public void close() {
			modelManagement.closeModel(getModelName());
		}

		/**
		 * Takes the model scores and sets the image score and whether to block,
		 * using the requested confidence and the classifier's image threshold
		 *
		 * @param bitmap   bitmap
		 * @param commonRet common return data
		 */
		@Override
		public void score(Bitmap bitmap, ImgAns commonRet) {
			// Index 1 of the scores is the confidence and index 0 the score, truncated to int.
			final float[] scores = model.classify(bitmap);
			commonRet.requestedConfidence = levelConfidence;
			commonRet.foundConfidence = scores[1];
			commonRet.model = model.name;
			if (scores[1] < levelConfidence)
				commonRet.imageScore = 5;
			else
				commonRet.imageScore = (int) scores[0];
			// Uses the outer ImageClassifier's current imgThreshold, not the copy in ImgAns.
			// Example: with levelConfidence 0.6 and scores {7.8, 0.9}, imageScore is 7, which
			// blocks at imgThreshold 6. With scores {7.8, 0.4}, it falls back to 5, which blocks
			// only below 5.
			commonRet.blocking = commonRet.imageScore > ImageClassifier.this.imgThreshold;
		}

		@Override
		public void download(Runnable onSuccess) {
			model.download(onSuccess);
		}

		@Override
		public boolean isReady() {
			return model.isReady();
		}

		public String getModelName() {
			return model.name;
		}

		@Override
		public String toString() {
			return "ModelClassify{" +
					"model=" + model.name +
					", levelConfidence=" + levelConfidence +
					", popBlockScreenTemporary=" + toDoTemporaryAction +
					'}';
		}
	}

// -------------------------- VARIABLES --------------------------

	ModelManagement modelManagement;
	private boolean allReady, hasPreModel;
	private final LinkedList<Classifiable> classifiers;
	private final BitmapManipulation bitmapManipulation;
}
