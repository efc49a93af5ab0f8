package com.calnovia.toucher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Builds preference keys that are scoped to a class, so that two components can keep flags of the
 * same name apart, and decodes the picked toucher image.
 */
public class Utilities {

	public static String getKey(Class<?> owner, String key) {
		return owner.getName() + key;
	}

	/**
	 * Like BitmapFactory.decodeFile, but a large photo is decoded at a power-of-two fraction that
	 * keeps both sides at 600 or more, as its full size can run out of memory and the image is
	 * shown at 600x600 at most. For example, 4000x3000 decodes at a quarter, 1000x750.
	 */
	public static Bitmap decodeFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= 600
				&& options.outHeight / (options.inSampleSize * 2) >= 600) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}
}
