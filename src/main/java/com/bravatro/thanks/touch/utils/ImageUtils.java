/*
 * Loads a photo at reduced size and turns it upright. One pass reads only the bounds to choose a
 * power-of-two sample size, a second pass decodes with that size, and the file's EXIF orientation
 * then decides a rotation. The bounds pass consumes its stream, so the decode needs a fresh one.
 */
package com.bravatro.thanks.touch.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	/**
	 * Reads only the image bounds from in (which is used up) and returns the largest power of two
	 * that keeps both sides at least reqWidth by reqHeight, e.g. 4000x3000 for 1280x1280 gives 2.
	 */
	public static int calculateInSampleSizeFromInputStream(InputStream in, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);

		int inSampleSize = 1;
		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		// Comparing halved sides means the result never shrinks a side below the request; bounds
		// under twice the request leave 1.
		while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap decodeBitmapFromInputStream(InputStream in, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// BitmapFactory divides each side by the sample size, so 2 decodes a quarter of the
		// pixels.
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeStream(in, null, options);
	}

	/**
	 * Turns bitmap upright by the EXIF orientation of the file at path; without one it is returned
	 * as it is.
	 */
	public static Bitmap rotatePhotoFromExifInfo(String path, Bitmap bitmap) throws IOException {
		ExifInterface exif = new ExifInterface(path);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return rotate(bitmap, 90);
		case ExifInterface.ORIENTATION_ROTATE_180:
			return rotate(bitmap, 180);
		case ExifInterface.ORIENTATION_ROTATE_270:
			return rotate(bitmap, 270);
		// Every other value, including the mirrored orientations, leaves the bitmap untouched.
		default:
			return bitmap;
		}
	}

	/**
	 * A new bitmap turned clockwise by degrees.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// For 90 and 270 the result's width and height are swapped; filtering smooths the
		// resampled pixels, and the source bitmap is left as it is.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
