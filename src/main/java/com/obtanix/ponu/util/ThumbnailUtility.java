package com.obtanix.ponu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ThumbnailUtility {

	/**
	 * Decodes the image file at path, sampled down by a power of two until it fits within width x
	 * height. Returns null when the file is missing or is not an image.
	 */
	public static Bitmap shrinkBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = 1;
		while (options.outWidth / options.inSampleSize > width
				|| options.outHeight / options.inSampleSize > height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
