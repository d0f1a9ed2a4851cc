package com.rentezo.vps.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.rentezo.vps.R;
import com.rentezo.vps.utils.BitmapStorage;
import com.rentezo.vps.utils.MediaScannerWrapper;
import com.rentezo.vps.utils.Util;
import com.rentezo.vps.views.EditableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the editors: saves the edited picture, adds it to the gallery and sends it by email.
 */
public abstract class BaseEditableImageActivity extends DefaultActivity {

	public static final int ALPHA_DEFAULT = 200;
	protected int mTransparentColor = Color.TRANSPARENT;
	protected ProgressDialog mDialogSaving;
	private File mSavedFile;

	/**
	 * Lays the bars out again: called once the editor is shown and on each configuration change.
	 */
	public abstract void onOrientationChanged();

	@Override
	protected void onPostCreate(Bundle bundle) {
		// onPostCreate runs after the subclass's onCreate, so the views that the bars are laid out
		// from already exist.
		super.onPostCreate(bundle);
		onOrientationChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onOrientationChanged();
	}

	/**
	 * Writes the edited picture of the editor's view, at its own size, as a PNG file under the
	 * path that BitmapStorage holds, away from the UI thread; then runs done on the UI thread.
	 */
	public void saveImageAction(final Runnable done) {
		ViewGroup renderer = (ViewGroup) findViewById(R.id.renderer);
		// Rendered here on the UI thread; the thread only writes the finished bitmap.
		final Bitmap edited = ((EditableImageView) renderer.getChildAt(0)).renderBitmap();
		// The file is fixed now, so addToGallery and runEmailPicker, which need a save first, find
		// it.
		mSavedFile = new File(BitmapStorage.getPath() + ".png");
		mDialogSaving = ProgressDialog.show(this, null, getString(R.string.Saving), true);
		new Thread(new Runnable() {
			public void run() {
				try {
					// A failed mkdirs shows up as the exception of FileOutputStream.
					mSavedFile.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(mSavedFile);
					try {
						// PNG is lossless, so the quality 100 is ignored.
						edited.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
					// The saving dialog is still showing when done runs.
					runOnUiThread(done);
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Util.handleException(BaseEditableImageActivity.this, e);
							mDialogSaving.dismiss();
							standardAlertDialog(getString(R.string.Alert), getString(R.string.TechnicalError), null);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The buffer editor's view renders its picture the same way.
	 */
	public void saveImageActionBuffer(Runnable done) {
		saveImageAction(done);
	}

	public void addToGallery() {
		new MediaScannerWrapper(this, mSavedFile.getPath(), "image/png").scan();
	}

	public void runEmailPicker() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mSavedFile));
		startActivity(Intent.createChooser(send, getString(R.string.SendByEmail)));
	}
}
