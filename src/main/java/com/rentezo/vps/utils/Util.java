package com.rentezo.vps.utils;

import android.content.Context;
import android.util.Log;

import com.rentezo.vps.PSSLibApp;

public class Util {

	/**
	 * Logs an error that the screen has caught and goes on from.
	 */
	public static void handleException(Context context, Throwable e) {
		// Logged at error level with the screen's class name; the caller goes on.
		Log.e(PSSLibApp.LOG_TAG, context.getClass().getSimpleName() + " caught an error", e);
	}
}
