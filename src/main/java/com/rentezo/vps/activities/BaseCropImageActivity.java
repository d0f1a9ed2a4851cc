package com.rentezo.vps.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.rentezo.vps.views.CropImageView;
import com.rentezo.vps.views.HighlightView;

import java.io.File;

/**
 * Base of the crop screen: opens the picker that the "type" extra asks for and keeps what was
 * picked across a re-creation of the screen.
 */
public class BaseCropImageActivity extends DefaultActivity {

	public enum type {
		CAMERA, GALLERY
	}

	// the folder that the edited picture is saved in
	protected final String PATH_TO_SAVE_RESULT = Environment.getExternalStorageDirectory() + File.separator + "Pictures"
			+ File.separator + "PSSLite" + File.separator;

	protected Bitmap mBitmap;
	protected int mImageAngle;
	protected String mImageName;
	protected String mImagePath;
	protected CropImageView mImageView;
	protected HighlightView mCrop;
	protected Matrix mImageMatrix = new Matrix();
	protected Uri chosenImageUri;
	protected File mCameraFile;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// bundle is null on a first start; after a re-creation it brings back what the camera or
		// gallery had been given.
		if (bundle != null) {
			chosenImageUri = bundle.getParcelable("chosenImageUri");
			String cameraFile = bundle.getString("cameraFile");
			mCameraFile = cameraFile == null ? null : new File(cameraFile);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("chosenImageUri", chosenImageUri);
		// Stored as a path; null when no capture was started.
		outState.putString("cameraFile", mCameraFile == null ? null : mCameraFile.getPath());
	}

	/**
	 * Opens the picker when forced or when nothing is chosen yet: the gallery (request 100) or
	 * the camera (request 200), which writes to mCameraFile through chosenImageUri, a gallery
	 * entry made for the capture beforehand.
	 */
	public void runRequiredPicker(boolean force) {
		// With a picture already chosen, a re-created screen keeps it unless force asks for a new
		// one.
		if (!force && chosenImageUri != null) {
			return;
		}
		// Anything but CAMERA, a missing extra included, opens the gallery.
		if (getIntent().getSerializableExtra("type") == type.CAMERA) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// The gallery entry is made first, so the camera writes straight into it.
			chosenImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			mCameraFile = new File(getRealPathFromURI(chosenImageUri));
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, chosenImageUri), 200);
		} else {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 100);
		}
	}

	/**
	 * The file path of a picked image: MediaStore's data column of a content URI, or the path
	 * of a file URI.
	 */
	public String getRealPathFromURI(Uri uri) {
		// A file URI is already a path; only content URIs are looked up.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// No row gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public void releaseMemory() {
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled one;
		// mBitmap is then null, so a second call does nothing.
		if (mImageView != null) {
			mImageView.clear();
		}
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}
}
