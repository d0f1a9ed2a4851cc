/*
 * Checks the crop screen under Robolectric. It opens with a gallery or camera type and starts the
 * matching picker for a result. It loads the returned image turned by its EXIF orientation, lays a
 * centred crop over it, and on crop or select-all puts the turned result in BitmapStorage and
 * starts the editor. Helpers write real JPEG files. open() builds a screen and returns the picker
 * request that the screen started. answer() feeds that request a result and idles the main looper
 * so the image load completes. Each open() replaces mController and mCrop, so later clicks and
 * asserts act on the most recently opened screen.
 */
package com.rentezo.vps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.rentezo.psslite.R;
import com.rentezo.psslite.activities.CropImageActivity;
import com.rentezo.psslite.activities.EditableImageActivity;
import com.rentezo.vps.utils.BitmapStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * What the crop screen does, through CropImageActivity as the start screen opens it, with images
 * that the tests make. The display is Robolectric's, 320 x 470.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

	/**
	 * Set by open(). mCrop is also replaced after recreate(), because the old instance is gone.
	 */
	private ActivityController<CropImageActivity> mController;
	private CropImageActivity mCrop;

	private static File image(String name, int width, int height) throws Exception {
		// The app cache is used so no external storage is needed. No orientation tag is written,
		// so the image loads unturned.
		return writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), width, height, null);
	}

	private static File writeImage(File file, int width, int height, String orientation) throws Exception {
		// The target may be a path resolved from a media store entry, whose folder may not exist
		// yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank bitmap is saved as JPEG at quality 90. Only its width and height matter to
			// the tests.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The EXIF tag is written after the JPEG so the loader turns the image. In the EXIF
		// standard, "6" means turned 90 degrees clockwise.
		if (orientation != null) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return file;
	}

	private IntentForResult open(BaseCropImageActivity.type type) {
		// The type extra is the enum itself, carried as a Serializable.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).putExtra("type", type);
		mController = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
		mCrop = mController.get();
		// setup() runs creation, which starts the picker for a result. The returned request holds
		// its code and intent.
		return shadowOf(mCrop).getNextStartedActivityForResult();
	}

	private void answer(IntentForResult picker, int result, Intent data) {
		// Delivers the result to the screen's onActivityResult under that intent's request code.
		shadowOf(mCrop).receiveResult(picker.intent, result, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pickFromGallery(File file) {
		IntentForResult picker = open(BaseCropImageActivity.type.GALLERY);
		answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private void click(int id) {
		mCrop.onClickFeature(mCrop.findViewById(id));
	}

	@Test
	public void galleryImageLoadsTurnedByExifWithTheCentredScreenShapedCrop() throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_1.jpg");
		// Makes a media store entry so getRealPathFromURI can resolve it to a file path. The image
		// is written there after the picker opens.
		Uri entry = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		IntentForResult picker = open(BaseCropImageActivity.type.GALLERY);
		// 100 is the gallery request code; the camera uses 200.
		assertEquals(100, picker.requestCode);
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

		// A 200 x 100 image tagged "6" loads turned, as 100 wide and 200 high.
		writeImage(new File(mCrop.getRealPathFromURI(entry)), 200, 100, "6");
		answer(picker, Activity.RESULT_OK, new Intent().setData(entry));
		assertEquals(100, mCrop.mBitmap.getWidth());
		assertEquals(200, mCrop.mBitmap.getHeight());
		// 100 wide, and 100 / (320 / 470) high, in the middle
		assertEquals(new Rect(0, 27, 100, 173), mCrop.mCrop.getCropRect());
	}

	@Test
	public void cameraImageLoadsAndACancelledCaptureRemovesItsEntry() throws Exception {
		IntentForResult camera = open(BaseCropImageActivity.type.CAMERA);
		assertEquals(200, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture is sent to chosenImageUri, and mCameraFile is the file behind it, so the
		// screen can read the photo itself.
		assertEquals(mCrop.chosenImageUri, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		writeImage(mCrop.mCameraFile, 300, 200, null);
		// A camera OK carries no data, so the screen reads its own file, which is 300 wide here.
		answer(camera, Activity.RESULT_OK, null);
		assertEquals(300, mCrop.mBitmap.getWidth());

		// A fresh screen makes a new capture entry. When that capture is cancelled, the entry is
		// deleted and the screen finishes.
		camera = open(BaseCropImageActivity.type.CAMERA);
		Uri entry = mCrop.chosenImageUri;
		answer(camera, Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(mCrop.getContentResolver()).getDeletedUris().contains(entry));
		assertTrue(mCrop.isFinishing());
	}

	@Test
	public void cropHandsTheEvenSizedTurnedCropToTheEditor() throws Exception {
		// The crop is 99 high and 67 wide, centred: left = (200 - 67) / 2 = 66.5, truncated to 66,
		// and right = 66 + 67 = 133.
		pickFromGallery(image("odd.jpg", 200, 99));
		// 99 high, and (int) (99 * 320 / 470) = 67 wide
		assertEquals(new Rect(66, 0, 133, 99), mCrop.mCrop.getCropRect());
		click(R.id.action_transform_cw);
		click(R.id.action_transform_cw);
		click(R.id.action_transform_ccw);
		// Two clockwise turns and one counter-clockwise turn leave 90 degrees in total.
		assertEquals(90, mCrop.mImageAngle);
		// The 67 x 99 crop turned 90 degrees is 99 x 67. The editor gets each side rounded up to
		// even: 100 x 68.
		click(R.id.action_crop);

		assertEquals(100, BitmapStorage.get().getWidth());
		assertEquals(68, BitmapStorage.get().getHeight());
		// The stored path ends in the picked file's name without its extension.
		assertTrue(BitmapStorage.getPath().endsWith(File.separator + "odd"));
		assertEquals(EditableImageActivity.class.getName(), shadowOf(mCrop).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mCrop.isFinishing());
	}

	@Test
	public void selectAllHandsTheWholeTurnedImage() throws Exception {
		pickFromGallery(image("all.jpg", 200, 99));
		// A counter-clockwise turn makes 200 x 99 into 99 x 200. Select-all ignores the crop and
		// hands over the whole turned image.
		click(R.id.action_transform_ccw);
		click(R.id.action_selectall);
		assertEquals(99, BitmapStorage.get().getWidth());
		assertEquals(200, BitmapStorage.get().getHeight());
		assertEquals(EditableImageActivity.class.getName(), shadowOf(mCrop).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRecreatedScreenLoadsThePickedImageAgain() throws Exception {
		pickFromGallery(image("r.jpg", 120, 80));
		// Recreating destroys and rebuilds the screen. The new instance loads the picked image
		// again and does not open the picker a second time.
		mCrop = mController.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(120, mCrop.mBitmap.getWidth());
		assertNull(shadowOf(mCrop).getNextStartedActivityForResult());
	}

	@Test
	public void cancelLeaves() throws Exception {
		pickFromGallery(image("c.jpg", 50, 50));
		click(R.id.action_cancel);
		assertTrue(mCrop.isFinishing());
	}

	@Test
	public void anUnreadableImageGivesTheToastAndThePickerAgain() throws Exception {
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
		// An empty file named .jpg cannot be decoded as an image.
		new FileOutputStream(text).close();
		pickFromGallery(text);
		assertEquals(mCrop.getString(R.string.UnableToLoadAnImage), ShadowToast.getTextOfLatestToast());
		// After the toast, the gallery picker is opened again under request code 100.
		assertEquals(100, shadowOf(mCrop).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void aCancelledPickerClosesTheScreen() {
		// Each open() builds a new screen, so each of the three cases is checked on its own
		// instance.
		answer(open(BaseCropImageActivity.type.GALLERY), Activity.RESULT_CANCELED, null);
		assertTrue(mCrop.isFinishing());
		// a cancel that carries an intent, and a gallery OK without one
		answer(open(BaseCropImageActivity.type.GALLERY), Activity.RESULT_CANCELED, new Intent());
		assertTrue(mCrop.isFinishing());
		answer(open(BaseCropImageActivity.type.GALLERY), Activity.RESULT_OK, null);
		assertTrue(mCrop.isFinishing());
	}

	/**
	 * All three events share one time stamp and move in a single step, from (x, y) to (x + dx, y +
	 * dy).
	 */
	private void drag(float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		mCrop.mImageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mCrop.mImageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		mCrop.mImageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test
	public void touchMovesTheCropInsideTheImageAndResizesItByItsEdges() throws Exception {
		pickFromGallery(image("t.jpg", 200, 100));
		// The crop on a 200 x 100 image is 100 high and (int) (100 * 320 / 470) = 68 wide, from 66
		// to 134. Mapping it through the image matrix gives its place on screen, and scale
		// converts image pixels to screen pixels.
		RectF screen = new RectF(mCrop.mCrop.getCropRect());
		mCrop.mImageView.getImageMatrix().mapRect(screen);
		float scale = screen.width() / 68;

		// moved by the inside, as far as the right side of the image
		drag(screen.centerX(), screen.centerY(), 30 * scale, 0);
		// Pressing inside the crop moves it by 30 image pixels, from 66..134 to 96..164.
		assertEquals(new Rect(96, 0, 164, 100), mCrop.mCrop.getCropRect());
		// The press point is the crop's new centre. A far drag is clamped at the image's right and
		// bottom edges, leaving 132..200 at full height.
		drag(screen.centerX() + 30 * scale, screen.centerY(), 1000, 1000);
		assertEquals(new Rect(132, 0, 200, 100), mCrop.mCrop.getCropRect());

		// its left edge taken 40 pixels of the image to the left
		drag(screen.left + 64 * scale, screen.centerY(), -40 * scale, 0);
		assertEquals(new Rect(92, 0, 200, 100), mCrop.mCrop.getCropRect());
	}
}
