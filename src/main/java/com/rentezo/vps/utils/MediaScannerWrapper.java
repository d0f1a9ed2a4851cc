package com.rentezo.vps.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Adds a saved file to the gallery: connects to the media scanner, has it scan the file, then
 * disconnects.
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection mConnection;
	private final String mPath;
	private final String mMimeType;

	public MediaScannerWrapper(Context context, String path, String mimeType) {
		mConnection = new MediaScannerConnection(context, this);
		mPath = path;
		mMimeType = mimeType;
	}

	public void scan() {
		mConnection.connect();
	}

	/**
	 * scanFile only once connected; before that the connection cannot take it.
	 */
	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, mMimeType);
	}

	/**
	 * One file per wrapper, so the connection closes after its scan.
	 */
	public void onScanCompleted(String path, Uri uri) {
		mConnection.disconnect();
	}
}
