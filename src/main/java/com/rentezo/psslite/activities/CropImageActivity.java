/*
 * Lets the user pick an image and crop it before editing. onCreate calls runRequiredPicker, and
 * the picker result arrives in onActivityResult. Request 100 takes the image URI from the returned
 * intent, and request 200 relies on mCameraFile. loadImage then decodes a downsampled bitmap,
 * applies the EXIF rotation and places a centred crop highlight over it. The user can rotate in
 * 90-degree steps, crop to the highlight or keep the whole image. Either way the result goes into
 * BitmapStorage under PATH_TO_SAVE_RESULT plus mImageName, and the editing activity is started.
 * The inherited fields mBitmap, mImageAngle, mImageView and mCrop carry state between these steps.
 */
package com.rentezo.psslite.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentezo.psslite.PSSLiteApp;
import com.rentezo.psslite.R;
import com.rentezo.vps.activities.BaseCropImageActivity;
import com.rentezo.vps.utils.BitmapStorage;
import com.rentezo.vps.utils.RotateBitmap;
import com.rentezo.vps.utils.Util;
import com.rentezo.vps.views.CropImageView;
import com.rentezo.vps.views.HighlightView;

import java.io.File;

public class CropImageActivity extends BaseCropImageActivity {

	private static final String TAG = CropImageActivity.class.getSimpleName();

	/**
	 * Uses the whole bitmap, rotated by the current angle, and moves on to the
	 * editing screen.
	 */
	public void cropAllBitmap() {
		// By this point the EXIF rotation is already part of mBitmap, so mImageAngle holds only
		// the user's own 90-degree turns. That sum can be negative or beyond 360, for example 450
		// after five clockwise taps.
		if (mImageAngle != 0) {
			mBitmap = RotateBitmap.rotate(mBitmap, mImageAngle);
		}
		// mImageName has already lost its extension in loadImage, so "IMG_1.jpg" is stored under
		// PATH_TO_SAVE_RESULT + "IMG_1".
		String newPath = PATH_TO_SAVE_RESULT + mImageName;
		BitmapStorage.set(mBitmap, newPath);

		if (mImageView != null) {
			mImageView.clear();
		}
		// Drops this activity's references to the bitmap and view before the editor, which reads
		// the bitmap from BitmapStorage, takes over.
		mBitmap = null;
		mImageView = null;

		// API 8 and above open EditableImageActivity, and older devices open
		// EditableImageBufferActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			startActivity(new Intent(this, EditableImageActivity.class));
		} else {
			startActivity(new Intent(this, EditableImageBufferActivity.class));
		}
		finish();
	}

	public void cropBitmap() {
		// The rect is the source region for drawBitmap on mBitmap, so it is read as pixel
		// coordinates in the unrotated bitmap.
		Rect r = mCrop.getCropRect();

		int width = r.width();
		int height = r.height();

		// round the width and height up to even values
		if ((width % 2) > 0) {
			// Example: a 301x200 selection becomes a 302x200 destination, so the source is
			// stretched by one pixel along that axis.
			width++;
		}
		if ((height % 2) > 0) {
			height++;
		}

		try {
			Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(croppedImage);
			Rect dstRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(mBitmap, r, dstRect, null);
			mImageView.clear();
			// The selection has already been copied into croppedImage, so the full-size source can
			// be freed before the rotation allocates more memory.
			mBitmap.recycle();

			// rotate the image when needed, before sending mBitmap to the next
			// state
			if (mImageAngle != 0) {
				// Rotation is applied to the cropped result rather than the source, which keeps
				// the crop rect in the unrotated coordinates it was taken from.
				croppedImage = RotateBitmap.rotate(croppedImage, mImageAngle);
			}
			String newPath = PATH_TO_SAVE_RESULT + mImageName;
			BitmapStorage.set(croppedImage, newPath);

			mImageView = null;
			mBitmap = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				startActivity(new Intent(this, EditableImageActivity.class));
			} else {
				startActivity(new Intent(this, EditableImageBufferActivity.class));
			}
			finish();

		} catch (OutOfMemoryError e) {
			Util.handleException(this, e);
			standardAlertDialog(getString(R.string.Alert), getString(R.string.OutOfMemoryError), null);
		} catch (Exception e) {
			Util.handleException(this, e);
			standardAlertDialog(getString(R.string.Alert), getString(R.string.TechnicalError), null);
		}
	}

	public void onClickFeature(final View v) {
		switch (v.getId()) {

			case R.id.action_transform_cw:
				// Only the on-screen RotateBitmap shows the turn; mBitmap stays unrotated until
				// cropBitmap or cropAllBitmap applies mImageAngle. The highlight matrices are
				// rebuilt so the crop box follows the rotated image.
				mImageAngle += 90;

				mImageView.setImageRotateBitmapResetBase(new RotateBitmap(mBitmap, mImageAngle), false);
				mImageView.updateHighlightMatrixes();

				// Grey flash for 400 ms as tap feedback, reset on the view's own queue.
				v.setBackgroundColor(Color.GRAY);
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
				}, 400);

				break;
			case R.id.action_transform_ccw:
				mImageAngle -= 90;

				mImageView.setImageRotateBitmapResetBase(new RotateBitmap(mBitmap, mImageAngle), false);
				mImageView.updateHighlightMatrixes();

				v.setBackgroundColor(Color.GRAY);
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
				}, 400);

				break;
			case R.id.action_crop:
				cropBitmap();
				break;
			case R.id.action_selectall:
				cropAllBitmap();
				break;
			// Navigates back first and then calls releaseMemory.
			case R.id.action_cancel:
				onBackPressed();
				releaseMemory();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Any result that is not OK is a cancel, and so is a gallery result with no intent.
		if (Activity.RESULT_OK != resultCode || (100 == requestCode && null == imageReturnedIntent)) {

			// User canceled
			onBackPressed();

			// For request 200 the entry at chosenImageUri is deleted, and any failure while
			// deleting is ignored.
			if (200 == requestCode) {
				try {
					getContentResolver().delete(chosenImageUri, null, null);
				} catch (Exception e) {
					// just ignore it
				}
			}

			finish();
		} else {
			// Request 200 needs no data here because loadImage uses mCameraFile whenever it is
			// set.
			switch (requestCode) {
				case 100:
					chosenImageUri = imageReturnedIntent.getData();
					break;
				case 200:
					// we already have
					// mCameraFile
					break;
			}

			loadImage();
		}
	}

	/****
	 * Loads the chosen image, scaled to the display, and sets up the crop
	 * highlight over it.
	 */
	private void loadImage() {
		setContentView(R.layout.image_crop);

		try {
			// A camera file takes precedence over the chosen URI, and an unresolvable URI is sent
			// to the generic catch below.
			if (null == mCameraFile) {
				mImagePath = getRealPathFromURI(chosenImageUri);
				if (mImagePath == null) throw new Exception("There is no path uri");
			} else {
				mImagePath = mCameraFile.getAbsolutePath();
			}

			ExifInterface exif = new ExifInterface(mImagePath);

			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing tag yields 0, and like any value other than the three rotations it leaves
			// mImageAngle unchanged.
			int exifVal = orientation == null ? 0 : Integer.parseInt(orientation);
			switch (exifVal) {
				case ExifInterface.ORIENTATION_ROTATE_270: // PORTRAIT
					mImageAngle = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90: // PORTRAIT
					mImageAngle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					mImageAngle = 180;
					break;
			}

			mImageName = new File(mImagePath).getName();
			// Cuts at the last dot only, so "photo.v2.jpg" becomes "photo.v2".
			int ind = mImageName.lastIndexOf(".");
			if (ind != -1) {
				mImageName = mImageName.substring(0, ind);
			}

			// ---------------------------
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			// Reads only the dimensions, without allocating pixels, so the sample size can be
			// chosen before the real decode.
			bounds.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(mImagePath, bounds);
			final int imageWidth = bounds.outWidth;
			final int imageHeight = bounds.outHeight;
			final int max = Math.max(imageWidth, imageHeight);

			final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			final int displayWidth = display.getWidth();
			final int displayHeight = display.getHeight();
			int maxDisplay = Math.max(displayWidth, displayHeight);

			final BitmapFactory.Options bitOpt = new BitmapFactory.Options();
			bitOpt.inScaled = false;
			bitOpt.inTempStorage = new byte[16 * 1024];
			bitOpt.inJustDecodeBounds = false;
			bitOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitOpt.inSampleSize = 1;

			// Example: a 4000x3000 image on an 800x480 display gives ratios 5 and 7, so it is
			// decoded with sample size 7.
			final int widthRatio = (int) Math.ceil(imageWidth / (float) displayWidth);
			final int heightRatio = (int) Math.ceil(imageHeight / (float) displayHeight);
			int maxRatio = Math.max(widthRatio, heightRatio);

			if (maxRatio > 1) {
				bitOpt.inSampleSize = maxRatio;
			}

			Log.v(PSSLiteApp.LOG_TAG, "bitmap sample size " + bitOpt.inSampleSize);

			try {
				mBitmap = BitmapFactory.decodeFile(mImagePath, bitOpt);
			} catch (OutOfMemoryError e) {
				Log.e(PSSLiteApp.LOG_TAG, "error", e);

				// Only one retry is made. A second OutOfMemoryError reaches the outer catch.
				bitOpt.inSampleSize++;

				Log.v(PSSLiteApp.LOG_TAG, "try again with increased sample size " + bitOpt.inSampleSize);

				mBitmap = BitmapFactory.decodeFile(mImagePath, bitOpt);
			}

			// rotate the bitmap according to its EXIF orientation
			if (mImageAngle != 0) {
				mBitmap = RotateBitmap.rotate(mBitmap, mImageAngle);
				// The EXIF rotation is now part of the pixels, so the angle restarts at 0 and
				// later holds only the user's turns.
				mImageAngle = 0;
			}
			mImageView = (CropImageView) findViewById(R.id.image);
			mImageView.setImageBitmapResetBase(mBitmap, true);

			HighlightView hv = new HighlightView(mImageView);
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			float proportions = (float) width / height;
			Rect imageRect = new Rect(0, 0, width, height);

			float screenProportions = (float) displayWidth / displayHeight;

			int cropWidth;
			int cropHeight;
			// The crop box takes the display's aspect ratio at the largest size that fits,
			// centred. Example: a 1000x500 bitmap on an 800x480 display (ratio 1.667) gives
			// 833x500 at x=83, y=0.
			if (proportions > screenProportions) {
				cropHeight = height;
				cropWidth = (int) (cropHeight * screenProportions);
			} else {
				cropWidth = width;
				cropHeight = (int) (cropWidth / screenProportions);
			}

			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;

			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			hv.setup(mImageMatrix, imageRect, cropRect, false, false);
			mImageView.add(hv);
			// Takes the first highlight in the view's list as the active crop; on the newly
			// inflated layout that is hv.
			mCrop = mImageView.mHighlightViews.get(0);
			mCrop.setFocus(true);
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			Util.handleException(this, oom);
			onBackPressed();
			Toast.makeText(this, getString(R.string.TechnicalError) + " " + oom.getClass().getName(), 5000).show();
		} catch (Throwable e) {
			Log.e(PSSLiteApp.LOG_TAG, "loading bitmap error", e);
			chosenImageUri = null;
			runRequiredPicker(true);
			Toast.makeText(this, R.string.UnableToLoadAnImage, 5000).show();
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Log.e(TAG, "Create");

		// On recreation with a saved bundle and an already chosen URI, the image is reloaded;
		// runRequiredPicker is still called afterwards.
		if (bundle != null && chosenImageUri != null) {
			loadImage();
		}

		runRequiredPicker(false);
	}

}
