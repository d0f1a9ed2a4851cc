/*
 * Stand-in for the ad service's SDK (README, "stubs/"): no ad is fetched or shown.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. loadAd answers later, on the main thread, through the listener that is set
 * by then; show() shows nothing.
 */
public class InterstitialAd implements Ad {

	private AdListener mListener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	/**
	 * Always reports an ad; the SDK can report failure.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onReceiveAd(InterstitialAd.this);
				}
			}
		});
	}

	public void show() {
	}
}
