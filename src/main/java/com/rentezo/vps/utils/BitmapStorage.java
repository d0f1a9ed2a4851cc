package com.rentezo.vps.utils;

import android.graphics.Bitmap;

/**
 * Hands the cropped picture, and the path that the edited one is saved under, from the crop
 * screen to the editor.
 */
public class BitmapStorage {

	/**
	 * One slot for the whole process: each set replaces both values.
	 */
	private static Bitmap sBitmap;
	private static String sPath;

	public static void set(Bitmap bitmap, String path) {
		sBitmap = bitmap;
		sPath = path;
	}

	public static Bitmap get() {
		return sBitmap;
	}

	public static String getPath() {
		return sPath;
	}

	/**
	 * Drops both references.
	 */
	public static void reset() {
		set(null, null);
	}
}
