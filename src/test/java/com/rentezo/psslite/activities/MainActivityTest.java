/*
 * Checks the start screen under Robolectric: the picker buttons, the company and disclaimer
 * dialogs, the about and full-version links, the storage check before the crop screen, the
 * interstitial timing, the rate prompt and the back key. Most tests build the screen with start()
 * through the shared controller. They drive it by clicking its views and read back, through
 * Robolectric shadows, the intent it started or the dialog it showed. The interstitial and rate
 * tests write times and counts into the "apprater" preferences, then pause and resume the same
 * controller so the screen checks them again.
 */
package com.rentezo.psslite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.rentezo.psslite.R;
import com.rentezo.vps.activities.BaseCropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the start screen does, through MainActivity as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * One hour as 3,600,000 milliseconds, used to back-date the times stored in the preferences.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	/**
	 * JUnit makes a new test instance per test, so each test gets its own controller. The rate and
	 * interstitial tests pause and resume this controller after start() has set it up.
	 */
	private final ActivityController<MainActivity> mController = Robolectric.buildActivity(MainActivity.class);

	private MainActivity start() {
		mController.setup();
		// Runs whatever setup posted to the main thread before a test reads the screen or its
		// preferences.
		shadowOf(Looper.getMainLooper()).idle();
		return mController.get();
	}

	private SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE. This is the file where the tests read and back-date
		// advert_date, launch_count, date_firstlaunch and dontshowagain.
		return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}

	private static String message(AlertDialog dialog) {
		// The dialog's message as text, so it can be compared with a string resource.
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void opensWithThePickersAndDisablesTheCameraPickerWithoutACamera() {
		MainActivity main = start();
		assertTrue(main.findViewById(R.id.gallery_picker).isEnabled());
		// No camera feature has been declared yet, so the camera picker starts disabled.
		assertFalse(main.findViewById(R.id.camera_picker).isEnabled());

		// The first screen has already set up its pickers, so after the feature is turned on a
		// second screen is built to see the camera picker enabled.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		MainActivity withCamera = Robolectric.setupActivity(MainActivity.class);
		assertTrue(withCamera.findViewById(R.id.camera_picker).isEnabled());
	}

	@Test
	public void companyAndDisclaimerDialogsCloseWithDone() {
		MainActivity main = start();
		// Paired by index: the menu entry at each index must open a dialog showing the text at the
		// same index.
		int[] menus = { R.id.menu_company, R.id.menu_dislaimer };
		int[] texts = { R.string.CompanyText, R.string.DisclaimerText };
		for (int i = 0; i < menus.length; i++) {
			main.findViewById(menus[i]).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(texts[i]), message(dialog));
			// Done is the negative button. Idling lets the dismissal run before isShowing is
			// checked.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void aboutOpensTheAboutPage() {
		MainActivity main = start();
		main.findViewById(R.id.menu_url).performClick();
		// getNextStartedActivity removes the intent it returns, so each started activity is read
		// only once.
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(main.getString(R.string.AboutURL), web.getDataString());
	}

	@Test
	public void pickersOpenTheCropScreenWithTheirTypeOnlyWithStorage() {
		// The feature is set before start() so the camera picker is enabled for the second click
		// below.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		MainActivity main = start();
		// Storage is set after the screen is built, so the screen checks it when a picker is
		// clicked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main.findViewById(R.id.gallery_picker).performClick();
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(BaseCropImageActivity.type.GALLERY, crop.getSerializableExtra("type"));
		main.findViewById(R.id.camera_picker).performClick();
		// Each picker starts the crop screen with its own type extra, GALLERY or CAMERA.
		assertEquals(BaseCropImageActivity.type.CAMERA, shadowOf(main).getNextStartedActivity().getSerializableExtra("type"));

		// With storage removed, the gallery click starts nothing and shows the NoSdcard dialog
		// instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main.findViewById(R.id.gallery_picker).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.NoSdcard), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void fullVersionScreenOpensItsMarketPage() {
		MainActivity main = start();
		main.findViewById(R.id.full_version).performClick();
		Intent full = shadowOf(main).getNextStartedActivity();
		// The intent the start screen fired is used to build the full-version screen, so the path
		// is followed as the user would take it.
		PropagandaActivity propaganda = Robolectric.buildActivity(PropagandaActivity.class, full).setup().get();
		propaganda.findViewById(R.id.full_version).performClick();
		assertEquals(propaganda.getString(R.string.FullVersionURL), shadowOf(propaganda).getNextStartedActivity().getDataString());
	}

	@Test
	public void interstitialShowsAtMostOnceInSixHours() {
		MainActivity main = start();
		// Start-up stores the time under advert_date. Right after that, isShowAdvertisement is
		// false.
		long shown = prefs().getLong("advert_date", 0);
		assertTrue(System.currentTimeMillis() - shown < HOUR);
		assertFalse(main.isShowAdvertisement());

		// a resume within six hours shows none
		prefs().edit().putLong("advert_date", System.currentTimeMillis() - 5 * HOUR).commit();
		// Pausing and resuming makes the screen check the stamp again. At five hours old it is
		// left alone, so it still reads more than four hours back.
		mController.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - prefs().getLong("advert_date", 0) > 4 * HOUR);

		prefs().edit().putLong("advert_date", System.currentTimeMillis() - 6 * HOUR).commit();
		// With the stamp at 6 * HOUR = 21,600,000 ms ago, at least six hours have passed when it
		// is read, and an advert is due.
		assertTrue(main.isShowAdvertisement());
	}

	@Test
	public void ratePromptComesNowAndThenUntilNoThanks() {
		start();
		// A first launch with empty preferences shows no rate prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Ten launches, with the first one four days back, is enough for the prompt to appear on
		// the next resume.
		prefs().edit().putLong("launch_count", 10).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * HOUR).commit();
		mController.pause().resume();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.RateText), message(rate));
		// No Thanks is the negative button, and it stores dontshowagain as true.
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs().getBoolean("dontshowagain", false));

		// Clearing the latest dialog means a null below can only come from no prompt being shown.
		ShadowAlertDialog.reset();
		// The count is set back to 10, so only dontshowagain can keep the prompt away on this
		// resume.
		prefs().edit().putLong("launch_count", 10).commit();
		mController.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backSendsTheAppToTheBackground() {
		MainActivity main = start();
		main.onBackPressed();
		// Back moves the task to the background instead of finishing the screen.
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}
}
