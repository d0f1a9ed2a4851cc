package com.rentezo.vps.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;

import com.rentezo.vps.R;

/**
 * Base of every screen: storage check, standard dialogs, web pages and the rate prompt.
 */
public class DefaultActivity extends Activity {

	// the rate prompt comes after this many starts and days, and again after as many starts
	protected static final int RATE_AFTER_LAUNCHES = 7;
	protected static final long RATE_AFTER_DAYS = 3;

	public boolean isMountedSdCard() {
		// A card mounted read-only does not count.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public void standardAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
		standardAlertDialog(title, message, true, listener);
	}

	public void standardAlertDialog(String title, String message, boolean cancelable, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, listener).show();
	}

	/**
	 * Asks the question; the listener runs on yes only.
	 */
	public void standardConfirmDialog(String title, String message, DialogInterface.OnClickListener yesListener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.yes, yesListener)
				.setNegativeButton(android.R.string.no, null).show();
	}

	public void goWebpage(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Counts the starts and now and then asks to rate the app on its market page, until the user
	 * rates it or says no thanks. The state stays in the "apprater" preferences.
	 */
	public void marketRater() {
		final SharedPreferences prefs = getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// After "rate now" or "no thanks" the prompt never comes back.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		long launches = prefs.getLong("launch_count", 0) + 1;
		long now = System.currentTimeMillis();
		// The first call stores now as the first start; later calls keep it.
		long first = prefs.getLong("date_firstlaunch", now);
		editor.putLong("date_firstlaunch", first);
		// Example: the count includes this start, so the prompt comes at the seventh start if that
		// is at least three days after the first, else at the first start after that.
		if (launches >= RATE_AFTER_LAUNCHES && now >= first + RATE_AFTER_DAYS * DateUtils.DAY_IN_MILLIS) {
			// Counting starts over, so "later" brings the prompt back after seven more starts.
			launches = 0;
			new AlertDialog.Builder(this).setTitle(R.string.RateTitle).setMessage(R.string.RateText)
					.setPositiveButton(R.string.RateNow, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean("dontshowagain", true).commit();
							goWebpage("market://details?id=" + getPackageName());
						}
					})
					.setNeutralButton(R.string.RateLater, null)
					.setNegativeButton(R.string.RateNever, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean("dontshowagain", true).commit();
						}
					}).show();
		}
		// This start's count and the first start's date are written together.
		editor.putLong("launch_count", launches).commit();
	}
}
