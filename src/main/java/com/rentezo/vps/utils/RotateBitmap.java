package com.rentezo.vps.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the angle that it is shown at.
 */
public class RotateBitmap {

	private final Bitmap mBitmap;
	private final int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		mRotation = rotation;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public boolean isOrientationChanged() {
		// True for 90 and 270, also -90: a quarter turn swaps width and height.
		return (mRotation / 90) % 2 != 0;
	}

	public int getWidth() {
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	public int getHeight() {
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}

	/**
	 * Turns the bitmap about its centre and puts its top left corner back at 0, 0.
	 */
	public Matrix getRotateMatrix() {
		Matrix m = new Matrix();
		m.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
		m.postRotate(mRotation);
		// Example: 400×300 turned 90: centred at 0, 0, then moved by 150, 200, half the turned
		// size.
		m.postTranslate(getWidth() / 2f, getHeight() / 2f);
		return m;
	}

	/**
	 * Returns a copy of the bitmap turned by the angle; the source is recycled.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		// createBitmap may return the source itself; that one must not be recycled.
		if (turned != bitmap) {
			bitmap.recycle();
		}
		return turned;
	}
}
