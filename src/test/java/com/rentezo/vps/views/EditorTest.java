/*
 * Runs every test once for each editor class listed by editors(). Before each test, a fresh 256 x
 * 256 picture is handed over through BitmapStorage. openEditor sets the deform radius to 0.3
 * through the static seekbar, builds the chosen editor, and takes the EditableImageView as the
 * renderer's first child. touch() maps picture coordinates through the view matrix so gestures
 * land on known pixels. Because red equals x, shownX reads which source x the rendered picture
 * shows at a point, so any deformation can be measured in pixels.
 */
package com.rentezo.vps.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.rentezo.psslite.R;
import com.rentezo.psslite.activities.EditableImageActivity;
import com.rentezo.psslite.activities.EditableImageBufferActivity;
import com.rentezo.psslite.activities.HomeActivity;
import com.rentezo.psslite.activities.PropagandaActivity;
import com.rentezo.vps.utils.BitmapStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * What both editors do, as the crop screen hands them the picture: a 256 x 256 picture whose
 * red is its x and green its y, deformed at its centre.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EditorTest {

	/**
	 * The picture's centre; every deform gesture here is made at (C, C).
	 */
	private static final int C = 128;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> editors() {
		// "{0}" names each run after its editor class.
		return Arrays.asList(new Object[][] { { EditableImageActivity.class }, { EditableImageBufferActivity.class } });
	}

	private final Class<? extends EditableImageActivity> mEditorClass;
	private ActivityController<? extends EditableImageActivity> mController;
	private EditableImageActivity mEditor;
	private EditableImageView mView;
	/**
	 * The save target without an extension. Saving adds ".png".
	 */
	private final String mPath = RuntimeEnvironment.getApplication().getCacheDir() + "/Pictures/edited";

	public EditorTest(Class<? extends EditableImageActivity> editorClass) {
		mEditorClass = editorClass;
	}

	@Before
	public void openEditor() {
		Bitmap picture = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) {
				// Red holds x and green holds y, so any pixel's colour records where it came from.
				picture.setPixel(x, y, Color.rgb(x, y, 0));
			}
		}
		// The editor takes its picture and path from BitmapStorage when created, so they must be
		// set before it is built.
		BitmapStorage.set(picture, mPath);
		// The radius is static and outlives each editor, so every test resets it to 0.3 first.
		EditableImageView.seekbar(0.3f);
		mController = Robolectric.buildActivity(mEditorClass).setup();
		idle();
		mEditor = mController.get();
		// The editable view is the renderer's first child.
		mView = (EditableImageView) ((ViewGroup) mEditor.findViewById(R.id.renderer)).getChildAt(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		mEditor.onClickAction(mEditor.findViewById(id));
	}

	/** Touches the picture at x, y, then moves to x + dx, y. */
	private void touch(float x, float y, float dx) {
		// Both points are given in picture coordinates and mapped into view coordinates in place.
		float[] p = { x, y, x + dx, y };
		mView.viewMatrix().mapPoints(p);
		long t = SystemClock.uptimeMillis();
		mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
		mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p[2], p[3], 0));
	}

	/** The x that the edited picture shows at x, y. */
	private int shownX(int x, int y) {
		// Reads the red of the rendered pixel, which equals the source x that ended up at (x, y),
		// give or take rounding.
		return Color.red(mView.renderBitmap().getPixel(x, y));
	}

	@Test
	public void growShrinkAndDragDeformWithinTheRadiusOnly() {
		click(R.id.grow);
		touch(C, C, 0);
		assertTrue(mView.isModified());
		// Grow pushes points away from the finger, so the spot at C + 30 shows source x between C
		// and C + 28. At C + 100, outside the radius, the picture is unchanged to within 1.
		int grown = shownX(C + 30, C);
		assertTrue("points move away from the finger", grown > C && grown < C + 28);
		assertEquals(C + 100, shownX(C + 100, C), 1);

		click(R.id.reset);
		assertFalse(mView.isModified());
		// After reset the picture shows each x where it came from again.
		assertEquals(C + 30, shownX(C + 30, C), 1);

		click(R.id.shrink);
		touch(C, C, 0);
		// Shrink pulls points in, so at C + 30 the picture shows content from beyond C + 32.
		assertTrue("points move towards the finger", shownX(C + 30, C) > C + 32);
		assertEquals(C + 100, shownX(C + 100, C), 1);

		click(R.id.reset);
		click(R.id.drag);
		touch(C, C, 20);
		// Dragging 20 pixels right carries the centre along, so C + 20 shows source x below C + 8.
		// Far to the left, at C - 100, nothing moves.
		assertTrue("points move along the finger", shownX(C + 20, C) < C + 8);
		assertEquals(C - 100, shownX(C - 100, C), 1);
	}

	@Test
	public void zoomMovesTheViewOnly() {
		click(R.id.zoom);
		// mapRadius(1) is the view's scale, which the zoom drag must leave as it is while moving
		// the origin.
		float before = mView.viewMatrix().mapRadius(1);
		float[] start = { 0, 0 };
		mView.viewMatrix().mapPoints(start);
		touch(C, C, 40);
		float[] moved = { 0, 0 };
		mView.viewMatrix().mapPoints(moved);
		assertTrue(moved[0] > start[0]);
		assertEquals(before, mView.viewMatrix().mapRadius(1), 0.001);
		// Zooming changes only the view, so the picture is left unmodified and undeformed.
		assertFalse(mView.isModified());
		assertEquals(C + 30, shownX(C + 30, C), 1);
	}

	@Test
	public void seekbarSetsTheRadius() {
		((SeekBar) mEditor.findViewById(R.id.seekbar)).setProgress(10);
		// Progress 10 gives a radius of 0.1, so the radius is the progress divided by 100.
		assertEquals(0.1f, EditableImageView.getRadius(), 0.001);
		click(R.id.grow);
		touch(C, C, 0);
		// With the smaller radius, C + 30 lies outside it and is unchanged, while C + 10 inside it
		// is pushed out.
		assertEquals(C + 30, shownX(C + 30, C), 1);
		assertTrue(shownX(C + 10, C) < C + 10);
	}

	@Test
	public void actionBarMinimizesAndMaximizes() {
		View bar = mEditor.findViewById(R.id.bar_action);
		View min = mEditor.findViewById(R.id.bar_action_min);
		// Clicking maximize on the full bar hides that bar and shows the small one. The small
		// bar's own maximize button reverses this.
		click(R.id.maximize);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.VISIBLE, min.getVisibility());
		mEditor.onClickAction(min.findViewById(R.id.maximize));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.GONE, min.getVisibility());
	}

	@Test
	public void helpAndFullVersionOpenTheirPages() {
		click(R.id.help);
		// Help opens HelpURL, and the full-version action opens PropagandaActivity.
		assertEquals(mEditor.getString(R.string.HelpURL), shadowOf(mEditor).getNextStartedActivity().getDataString());
		click(R.id.action_fullversion);
		assertEquals(PropagandaActivity.class.getName(), shadowOf(mEditor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void turningTheDeviceKeepsTheEditAndLaysTheBarsOutAgain() {
		click(R.id.grow);
		touch(C, C, 0);
		// The radius is changed before turning so the test can tell the bars were laid out again
		// from the current static value.
		EditableImageView.seekbar(0.42f);
		Configuration landscape = new Configuration(mEditor.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		mController.configurationChange(landscape);
		idle();
		// The same instance takes the change without being recreated, so the view and its edit
		// survive.
		assertSame(mEditor, mController.get());
		assertTrue(mView.isModified());
		assertEquals(42, ((SeekBar) mEditor.findViewById(R.id.seekbar)).getProgress());
		// After the new layout, sTopBar holds the deform bar's measured height.
		assertEquals(mEditor.findViewById(R.id.bar_deform).getHeight(), EditableImageView.sTopBar);
	}

	@Test
	public void cancelAndBackAskBeforeDiscardingAnEdit() {
		click(R.id.grow);
		touch(C, C, 0);
		// An edited picture makes cancel ask with SureDiscard. Back asks the same way.
		click(R.id.cancel);
		AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mEditor.getString(R.string.SureDiscard), shadowOf(discard).getMessage().toString());
		discard.dismiss();
		mEditor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		discard = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(discard.isShowing());
		// Confirming the discard starts HomeActivity and finishes the editor.
		discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(HomeActivity.class.getName(), shadowOf(mEditor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mEditor.isFinishing());

		// A freshly built editor has no edit, and cancel finishes it.
		openEditor();
		click(R.id.cancel);
		assertTrue(mEditor.isFinishing());
	}

	/** Whether the media scanner took the saved file (Robolectric's media provider does not scan it). */
	private boolean scanned() {
		// The save is confirmed when a media scanner log line names the saved file.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MediaScannerConnection")) {
			if (log.msg.contains(mPath + ".png")) {
				return true;
			}
		}
		return false;
	}

	private Bitmap save(int item) throws Exception {
		// Storage must be mounted for the save to go ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.id.grow);
		touch(C, C, 0);
		// Both saving and emailing start from the editor's context menu.
		mEditor.onContextItemSelected(new RoboMenuItem(item));
		// the picture is written away from the UI thread, which then has the media scanner add it
		// to the gallery
		for (int i = 0; i < 500 && !scanned(); i++) {
			// Up to 500 rounds of 10 ms, about five seconds, each followed by an idle so the UI
			// thread can run the scan request.
			Thread.sleep(10);
			idle();
		}
		assertTrue(scanned());
		// Decodes the written file so callers can compare its pixels.
		return BitmapFactory.decodeFile(mPath + ".png");
	}

	@Test
	public void saveToAlbumWritesTheEditedPictureAndAddsItToTheGallery() throws Exception {
		Bitmap saved = save(R.id.image_save_to_album);
		assertEquals(256, saved.getWidth());
		// The saved pixel at C + 30 matches the rendered one and is grown, so the file holds the
		// edited picture at full 256 size.
		assertEquals(Color.red(mView.renderBitmap().getPixel(C + 30, C)), Color.red(saved.getPixel(C + 30, C)));
		assertTrue(Color.red(saved.getPixel(C + 30, C)) < C + 28);
		assertEquals(mEditor.getString(R.string.SavedToAlbum), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sendByEmailAttachesTheSavedPicture() throws Exception {
		assertNotNull(save(R.id.image_send_by_email));
		// Email goes through a chooser whose EXTRA_INTENT is the send intent. That intent carries
		// the saved file as EXTRA_STREAM.
		Intent chooser = shadowOf(mEditor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(mPath + ".png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void saveWithoutStorageSaysNoSdcard() {
		// With storage removed, save shows the NoSdcard dialog instead of writing anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.save);
		assertEquals(mEditor.getString(R.string.NoSdcard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
