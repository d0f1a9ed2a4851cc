package com.rentezo.vps.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Adds a saved file to the gallery through the media scanner.
 */
public class MediaScannerWrapper {

	private final Context mContext;
	private final String mPath;
	private final String mMimeType;

	public MediaScannerWrapper(Context context, String path, String mimeType) {
		mContext = context;
		mPath = path;
		mMimeType = mimeType;
	}

	public void scan() {
		MediaScannerConnection.scanFile(mContext, new String[] { mPath }, new String[] { mMimeType }, null);
	}
}
