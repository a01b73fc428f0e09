/*
 * A pre-model that estimates the skin-toned share of a bitmap from one pixel in each 4x4 block,
 * and sets blocking to false only when that share passes its threshold.
 */
package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import android.graphics.Bitmap;
import android.os.Build;

public class SkinDetector extends ImageClassifier.AbstractClassifier {
// ------------------------------ FIELDS ------------------------------

	private static final boolean hardwareConfigSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

// --------------------------- CONSTRUCTORS ---------------------------

	public SkinDetector(int threshold) {
		super(threshold);
	}

// -------------------------- OTHER METHODS --------------------------

	@Override
	public void prepare(ImageClassifier.BitmapManipulation manipulation) {
		if (hardwareConfigSupported) {
			// The bitmapConfig update lets a following ModelClassify.prepare skip its own RGB_565
			// conversion.
			if (manipulation.bitmapConfig == Bitmap.Config.HARDWARE) {
				manipulation.bitmap = manipulation.bitmap.copy(Bitmap.Config.RGB_565, true);
				manipulation.bitmapConfig = Bitmap.Config.RGB_565;
			}
		}
	}

	@Override
	public void score(Bitmap oriBitmap, ImageClassifier.ImgAns commonRet) {
		Bitmap bm = oriBitmap.copy(Bitmap.Config.ARGB_8888, true);
		commonRet.skinDetector = ImageClassifier.ImgAns.SkinDetectorType.PRE_MODEL;
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pixelCount = w * h;
		int[] pixels = new int[pixelCount];
		bm.getPixels(pixels, 0, w, 0, 0, w, h);
		int countSkinPixels = 0;
		// One pixel in 16 is sampled, so the factor 1600 is 16 times 100 and threshold acts as a
		// percentage. For a 224x224 bitmap (50176 pixels) and threshold 30, maxSkin is 940, and
		// 941 skin samples report 1600 × 941 / 50176 = 30.
		int maxSkin = (int) ((double) pixelCount * threshold / 1600);
		int step = 4;

		// sample every 4th pixel of every 4th row and count skin-toned pixels
		for (int y = 0; y < h; y += step) {
			int index = w * y;
			for (int x = 0; x < w; x += step) {
				int p = pixels[index];
				index += step;
				int r = p >> 16 & 255;
				int g = p >> 8 & 255;
				int b = p & 255;
				// Red must exceed green, and green must be at least blue. The green-blue gap must
				// be under five sixths of the red-blue gap, and the red-blue gap must be over
				// 40/255 of red.
				if ((r > g) && (g >= b) && (60 * (g - b) < 50 * (r - b)) && (40 * r < 255 * (r - b))) {
					countSkinPixels++;
					if (countSkinPixels > maxSkin) {
						commonRet.skinPercentage = 1600 * countSkinPixels / pixelCount;
						commonRet.blocking = false;
						return;
					}
				}
			}
		}
		// Below the limit, blocking stays at ImgAns's initial true, so the chain stops after this
		// classifier.
		commonRet.skinPercentage = 1600 * countSkinPixels / pixelCount;
	}
}
