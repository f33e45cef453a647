package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;

/**
 * Bitmap and file helpers shared by the editors.
 */
public class Utils {

	/**
	 * Decodes the file to a bitmap that fits within the bounds, keeping its aspect ratio. An image
	 * already within them keeps its full size. Returns null when the file can't be decoded.
	 */
	public static Bitmap getThumbnailFromPath(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		// The scale is capped at 1, so small images are never enlarged. Example: 4000x3000 into
		// 1000x1000 gives scale 0.25 and a target of 1000x750.
		float scale = Math.min(1.0f, Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight));
		// The floor of 1 keeps a very thin image from rounding to a zero size.
		int width = Math.max(1, Math.round(options.outWidth * scale));
		int height = Math.max(1, Math.round(options.outHeight * scale));

		// Decodes at the largest power-of-two reduction that still covers the target size, then
		// scales the rest of the way.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Example: for a 4000x3000 image and a 1000x750 target, the halving stops at inSampleSize
		// 4. A sample size of 8 would give 500x375, which is below the target.
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// When the sampled decode already has the target size, no scaled copy is made.
		if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// The sampled bitmap is only an intermediate step; the scaled copy is what gets returned.
		bitmap.recycle();
		return scaled;
	}

	/**
	 * Maps an EXIF orientation to clockwise degrees for rotateBitmap. Flipped, transposed and
	 * unknown values give 0, which leaves the bitmap as it is.
	 */
	public static int exifToDegrees(int exifOrientation) {
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * Returns the bitmap turned clockwise by the given degrees. The source is recycled when a
	 * turned copy replaces it.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return the source itself, and recycling it then would destroy the
		// result.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * The path of a new file named by the current time, in folderName under the shared Pictures
	 * directory, which is created when missing.
	 */
	public static String getFullFileName(Context context, String folderName, String extension) {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
		// An existing folder is left as it is. If the folder can't be made, the failure shows only
		// when the file is written.
		folder.mkdirs();
		return new File(folder, System.currentTimeMillis() + "." + extension).getPath();
	}
}
