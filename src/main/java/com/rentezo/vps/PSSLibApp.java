package com.rentezo.vps;

import android.app.Application;

/**
 * The library's application; the app's own extends it.
 */
public class PSSLibApp extends Application {

	/**
	 * Tag of every log line that Util.handleException writes.
	 */
	public static final String LOG_TAG = "PSS";

}
