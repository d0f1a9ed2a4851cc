/*
 * Hosts the deformation editor: an EditableImageView, a GLSurfaceView built over the bitmap that
 * cropping left in BitmapStorage. The grow, shrink, drag and zoom buttons pass modes 0 to 3 to
 * EditableImageView's static mode setter. The seek bar sets the brush radius as progress divided
 * by 100. Bar sizes go to the view in onWindowFocusChanged and in onOrientationChanged. The save
 * button opens a context menu that saves to the album or also starts the email picker. Pause and
 * resume are forwarded to the GL view, onDestroy destroys it and resets BitmapStorage, and leaving
 * always goes through HomeActivity.
 */
package com.rentezo.psslite.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.rentezo.psslite.PSSLiteApp;
import com.rentezo.psslite.R;
import com.rentezo.vps.PSSLibApp;
import com.rentezo.vps.activities.BaseEditableImageActivity;
import com.rentezo.vps.utils.BitmapStorage;
import com.rentezo.vps.utils.MediaScannerWrapper;
import com.rentezo.vps.views.EditableImageView;

public class EditableImageActivity extends BaseEditableImageActivity {

	/**
	 * The most recently clicked action view; mButtonRetColor restores its background.
	 */
	protected View mButtonSelected;
	protected ImageView mDrag;
	protected MediaScannerWrapper mFilewrapper;
	protected ImageView mGrow;
	protected LinearLayout mLayoutBarAction;
	protected LinearLayout mLayoutBarActionMin;
	protected LinearLayout mLayoutBarDeform;
	protected SeekBar mSeekBar;
	protected OnSeekBarChangeListener mSeekbarListener;
	protected ImageView mShrink;
	protected GLSurfaceView mView;
	protected ImageView mZoom;

	/**
	 * Runs 200 ms after a tap to clear the black highlight. On Honeycomb and later the bar is
	 * invalidated as well.
	 */
	protected Runnable mButtonRetColor = new Runnable() {
		@Override
		public void run() {
			mButtonSelected.setBackgroundColor(mTransparentColor);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mLayoutBarAction.invalidate();
			}
		}
	};

	/**
	 * Asks for confirmation only when the image has been modified. Confirming calls this class's
	 * onBackPressed, which opens HomeActivity.
	 */
	public void finishWorks() {
		if (((EditableImageView) mView).isModified()) {
			standardConfirmDialog(getString(R.string.Discard), getString(R.string.SureDiscard), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
					finish();
				}
			});
		} else {
			finish();
		}
	}

	public void modeReset() {
		mDrag.setBackgroundColor(mTransparentColor);
		mGrow.setBackgroundColor(mTransparentColor);
		mShrink.setBackgroundColor(mTransparentColor);
		mZoom.setBackgroundColor(mTransparentColor);
	}

	public void modeSelected(final View v) {
		v.setBackgroundColor(Color.BLACK);

		// 0 grow, 1 shrink, 2 drag, 3 zoom
		int mode = 0;
		// Any other id keeps the default mode 0, grow.
		switch (v.getId()) {
			case R.id.grow:
				mode = 0;
				break;
			case R.id.shrink:
				mode = 1;
				break;
			case R.id.drag:
				mode = 2;
				break;
			case R.id.zoom:
				mode = 3;
				break;
		}

		EditableImageView.mode(mode);
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	public void onClickAction(View v) {
		// Only views without a tag get the 200 ms flash; tagged views such as maximize skip it.
		if (v.getTag() == null) {
			mButtonSelected = v;
			v.setBackgroundColor(Color.BLACK);
			v.postDelayed(mButtonRetColor, 200);
		}

		switch (v.getId()) {
			case R.id.cancel:
				finishWorks();
				break;
			case R.id.maximize:
				// A tag of "true" shows the full action bar and hides the minimised one, and the
				// visible bar's size is passed to the view.
				if (v.getTag().equals("true")) {
					mLayoutBarAction.setVisibility(View.VISIBLE);
					mLayoutBarActionMin.setVisibility(View.GONE);
					EditableImageView.actionBar(mLayoutBarAction.getWidth(), mLayoutBarAction.getHeight());
				} else {
					mLayoutBarAction.setVisibility(View.GONE);
					mLayoutBarActionMin.setVisibility(View.VISIBLE);
					EditableImageView.actionBar(mLayoutBarActionMin.getWidth(), mLayoutBarActionMin.getHeight());
				}
				break;
			case R.id.save:
				// The menu itself is inflated in onCreateContextMenu, because onCreate registered
				// the save button for context menus.
				if (isMountedSdCard()) {
					v.showContextMenu();
				} else {
					standardAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
				}
				break;
			case R.id.help:
				goWebpage(getString(R.string.HelpURL));
				break;
			case R.id.grow:
			case R.id.shrink:
			case R.id.drag:
			case R.id.zoom:
				modeReset();
				modeSelected(v);
				break;
			case R.id.reset:
				((EditableImageView) mView).resetCanvas();
				return;
			case R.id.action_fullversion:
				startActivity(new Intent(this, PropagandaActivity.class));
				break;
		}

		mButtonSelected = v;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean goodTry = true;
		switch (item.getItemId()) {
			case R.id.image_save_to_album:
				if (!isMountedSdCard()) {
					standardAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
				} else {
					// The runnable is handed to saveImageAction. It adds the file to the gallery,
					// then dismisses the progress dialog and confirms only while the activity is
					// not finishing, logging any failure.
					saveImageAction(new Runnable() {
						@Override
						public void run() {
							addToGallery();
							try {
								if (!isFinishing()) {
									mDialogSaving.dismiss();
									standardAlertDialog(getString(R.string.SaveToAlbum), getString(R.string.SavedToAlbum), null);
								}
							} catch (Exception e) {
								Log.e(PSSLibApp.LOG_TAG, "error", e);
							}
						}
					});
				}
				break;
			case R.id.image_send_by_email:
				if (!isMountedSdCard()) {
					standardAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
				} else {
					saveImageAction(new Runnable() {
						@Override
						public void run() {
							// For email, the dialog is dismissed first, then the file is added to
							// the gallery and the email picker opens.
							mDialogSaving.dismiss();
							addToGallery();
							runEmailPicker();
						}
					});
				}
				break;
			default:
				goodTry = super.onContextItemSelected(item);
				break;
		}
		return goodTry;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_savescreen, menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean goodTry = true;
		switch (keyCode) {
			// Back runs finishWorks and skips super.onKeyDown entirely, returning false. All other
			// keys go to super.
			case KeyEvent.KEYCODE_BACK:
				finishWorks();
				goodTry = false;
				break;
		}
		if (goodTry) {
			return super.onKeyDown(keyCode, event);
		}
		return goodTry;
	}

	public void onOrientationChanged() {
		// Posted so it runs after the new layout has measured the bars. The listener is detached
		// while the progress is set, so a radius of 0.35 shows as 35 without feeding the value
		// back to EditableImageView.seekbar.
		mSeekBar.post(new Runnable() {
			@Override
			public void run() {
				EditableImageView.distortionsBar(mLayoutBarDeform.getWidth(), mLayoutBarDeform.getHeight());
				EditableImageView.actionBar(mLayoutBarAction.getWidth(), mLayoutBarAction.getHeight());
				mSeekBar.setOnSeekBarChangeListener(null);
				mSeekBar.setProgress((int) (EditableImageView.getRadius() * 100));
				mSeekBar.setOnSeekBarChangeListener(mSeekbarListener);
			}
		});
	}

	/**
	 * Passes the current sizes of the deform and action bars to the view.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			EditableImageView.distortionsBar(mLayoutBarDeform.getWidth(), mLayoutBarDeform.getHeight());
			EditableImageView.actionBar(mLayoutBarAction.getWidth(), mLayoutBarAction.getHeight());
		} catch (Exception e) {
			// If the bars cannot be measured, the user sees an alert and the activity finishes on
			// OK.
			standardAlertDialog(getString(R.string.Alert), getString(R.string.TechnicalError), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}

	protected void initSeekbarListener() {
		mSeekbarListener = new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Maps progress to a radius, so 35 becomes 0.35.
				float radius = progress / 100.0f;
				EditableImageView.seekbar(radius);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		try {
			setContentView(R.layout.image);

			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
			// mSeekbarListener is still null at this point. It is created later in
			// initSeekbarListener and attached in onOrientationChanged, which the base runs once
			// the editor is shown.
			mSeekBar.setOnSeekBarChangeListener(mSeekbarListener);

			mLayoutBarDeform = (LinearLayout) findViewById(R.id.bar_deform);
			mLayoutBarAction = (LinearLayout) findViewById(R.id.bar_action);
			mLayoutBarActionMin = (LinearLayout) findViewById(R.id.bar_action_min);

			mGrow = (ImageView) findViewById(R.id.grow);
			mDrag = (ImageView) findViewById(R.id.drag);
			mShrink = (ImageView) findViewById(R.id.shrink);
			mZoom = (ImageView) findViewById(R.id.zoom);

			// The same default alpha is applied to all three bar backgrounds.
			mLayoutBarDeform.getBackground().setAlpha(ALPHA_DEFAULT);
			mLayoutBarAction.getBackground().setAlpha(ALPHA_DEFAULT);
			mLayoutBarActionMin.getBackground().setAlpha(ALPHA_DEFAULT);

			// Drag, mode 2, is the initial mode and is shown highlighted.
			modeSelected(mDrag);

			initSeekbarListener();

			// Reads the bitmap that CropImageActivity stored.
			mView = new EditableImageView(this, BitmapStorage.get(), true);

			LinearLayout renderer = (LinearLayout) findViewById(R.id.renderer);
			renderer.addView(mView);
			registerForContextMenu(findViewById(R.id.save));
		} catch (Exception e) {
			// Any setup failure logs the error and returns to HomeActivity.
			Log.e(PSSLiteApp.LOG_TAG, "error", e);
			onBackPressed();
		}

	}

	/**
	 * Runs only the superclass's onCreate, without this class's layout and view setup.
	 */
	protected void onCreateDefault(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	protected void onDestroy() {
		// The GL view is destroyed before the shared bitmap is reset.
		if (mView != null) {
			((EditableImageView) mView).onDestroy();
		}
		BitmapStorage.reset();

		super.onDestroy();
	}

	/**
	 * Runs only the superclass's onDestroy, bypassing this class's cleanup.
	 */
	protected void onDestroyDefault() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// GLSurfaceView expects its host to forward onPause and onResume so its rendering thread
		// can stop and restart.
		if (mView != null) {
			mView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			if (mView != null) {
				mView.onResume();
			}
		} catch (Exception e) {
			// A failed resume sends the user back to HomeActivity.
			e.printStackTrace();
			onBackPressed();
			finish();
		}
	}
}
