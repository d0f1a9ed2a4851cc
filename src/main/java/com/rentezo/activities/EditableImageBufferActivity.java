/*
 * Builds the image-editing screen around an EditableImageBufferView that draws the buffer returned
 * by ImageBuffer.getBuffer(), and wires toolbar buttons, a seek bar and a save context menu to it.
 * onCreate must run first. It finds the bars and buttons, selects drag mode, then creates the
 * buffer view and adds it to the renderer layout. Taps go through onClickAction. Depending on the
 * button, it switches the view's static deformation mode, resets the canvas, swaps the full and
 * minimized action bars, or starts save, cancel, help or upgrade actions. Bar sizes are pushed to
 * the view's static setters, and onDestroy releases both the view and the buffer.
 */
package com.rentezo.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.rentezo.PSSApp;
import com.rentezo.psslite.R;
import com.rentezo.vps.PSSLibApp;
import com.rentezo.vps.buffer.ImageBuffer;
import com.rentezo.vps.activities.BaseEditableImageActivity;
import com.rentezo.vps.views.EditableImageBufferView;

public class EditableImageBufferActivity extends EditableImageActivity
{
	@Override
	public void cancelEditing()
	{
		// Confirmation is asked only when the view reports a modification; an unmodified image
		// closes the activity directly.
		EditableImageBufferView bufferView = (EditableImageBufferView) this.bufferView;
		// verification de la modification de la photo
		if (bufferView.isModified())
			showConfirmDialog(getString(R.string.Discard),
					getString(R.string.SureDiscard),
					new DiscardListener(this));
		else
			finish();
	}

	@Override
	protected void createSeekListener()
	{
		seekListener = new SeekListener(this);
	}

	@Override
	public void modeSelected(View v)
	{
		// modification de l'affichage des boutons de redimensionnement
		v.setBackgroundColor(Color.BLACK);

		// definition du mode d'utilisation par rapport au bouton associe
		int mode = 0;
		// Maps the tapped button to a numeric mode: shrink gives 1, drag 2 and zoom 3. Any other
		// id, grow included, leaves 0. For example, tapping zoom passes 3 to the view.
		switch (v.getId())
		{
		case R.id.shrink:
			mode = 1;
			break;
		case R.id.drag:
			mode = 2;
			break;
		case R.id.zoom:
			mode = 3;
			break;
		default:
			break;
		}
		// reglage du mode de difformation sur le renderer
		EditableImageBufferView.mode(mode);
	}

	@Override
	public void onClickAction(View v)
	{
		// modification de la couleur du bouton
		if (v.getTag() == null)
		{
			// Only views without a tag get the black flash; resetBackground is posted to run 200
			// ms later.
			lastView = v;
			v.setBackgroundColor(Color.BLACK);
			v.postDelayed(resetBackground, 200);
		}
		// type de vue sur laquelle on souhaite agit
		switch (v.getId())
		{
		case R.id.drag:
		case R.id.grow:
		case R.id.shrink:
		case R.id.zoom:
			// Clearing the mode buttons before modeSelected paints the tapped one black keeps a
			// single mode highlighted.
			resetModeButtons();
			modeSelected(v);
			break;
		case R.id.reset:
			// Reset returns early, so the final lastView assignment is skipped for this button.
			EditableImageBufferView bufferView = (EditableImageBufferView) this.bufferView;
			bufferView.resetCanvas();
			// la derniere vue n'est pas mise a jour apres une reinitialisation
			return;
		// The tag string "true" chooses which bar becomes visible. The view is then given that
		// bar's width and height so its layout can account for it.
		case R.id.maximize:
			// affichage de la barre minimisee
			if (v.getTag().equals("true"))
			{
				actionBar.setVisibility(View.VISIBLE);
				actionBarMin.setVisibility(View.GONE);
				// redimensionnement du EditableImageBufferView
				EditableImageBufferView.actionBar(actionBar.getWidth(),
						actionBar.getHeight());
			}
			// affichage de la barre de modification classique
			else
			{
				actionBar.setVisibility(View.GONE);
				actionBarMin.setVisibility(View.VISIBLE);
				// redimensionnement du EditableImageBufferView
				EditableImageBufferView.actionBar(actionBarMin.getWidth(),
						actionBarMin.getHeight());
			}
			break;
		case R.id.cancel:
			cancelEditing();
			break;
		case R.id.save:
			// The save menu opens only when isSdcardAvailable returns true; otherwise an alert is
			// shown instead.
			if (isSdcardAvailable())
				v.showContextMenu();
			else showAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
			break;
		case R.id.help:
			openUrl(getString(R.string.HelpURL));
			break;
		case R.id.action_fullversion:
			startActivity(new Intent(this, PropagandaActivity.class));
			break;
		}
		lastView = v;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.image_save_to_album:
			// The card is checked again when an item is picked, not only when the menu opened.
			if (isSdcardAvailable())
				saveImage(new SaveToAlbumListener(this));
			else showAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
			break;
		case R.id.image_send_by_email:
			if (isSdcardAvailable())
				saveImage(new SendEmailListener(this));
			else showAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
			break;
		}
		// Returns true for every item, unhandled ids included, so the selection always counts as
		// consumed.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any failure while building the screen is logged and finishes the activity.
		try
		{
			// changement de vue
			this.setContentView(R.layout.image);
			// creation des vues a manipuler
			seekBar = (SeekBar) findViewById(R.id.seekbar);
			seekBar.setOnSeekBarChangeListener(seekListener);
			deformBar = (LinearLayout) findViewById(R.id.bar_deform);
			actionBar = (LinearLayout) findViewById(R.id.bar_action);
			actionBarMin = (LinearLayout) findViewById(R.id.bar_action_min);
			growButton = (ImageView) findViewById(R.id.grow);
			dragButton = (ImageView) findViewById(R.id.drag);
			shrinkButton = (ImageView) findViewById(R.id.shrink);
			zoomButton = (ImageView) findViewById(R.id.zoom);
			// alpha
			deformBar.getBackground().setAlpha(BaseEditableImageActivity.BAR_ALPHA);
			actionBar.getBackground().setAlpha(BaseEditableImageActivity.BAR_ALPHA);
			actionBarMin.getBackground().setAlpha(BaseEditableImageActivity.BAR_ALPHA);
			// creation
			createSeekListener();

			// modification du mode
			modeSelected(dragButton);
			// creation du buffer view
			bufferView = new EditableImageBufferView(this, ImageBuffer.getBuffer(), true);
			// ajout a la vue
			((LinearLayout) this.findViewById(R.id.renderer)).addView(bufferView);

			// Contextual Menu
			registerForContextMenu(findViewById(R.id.save));
		}
		catch (Exception e)
		{
			Log.e(PSSLibApp.TAG, "error", e);
			finish();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		// bufferView stays null if onCreate failed before creating it; ImageBuffer.release still
		// runs in that case.
		if (bufferView != null)
		{
			((EditableImageBufferView) bufferView).onDestroy();
		}
		ImageBuffer.release();
		super.onDestroy();
	}

	@Override
	public void onOrientationChanged()
	{
		// Posting to the seek bar's queue runs OrientationRunnable later on the UI thread, after
		// messages already queued.
		seekBar.post(new OrientationRunnable(this));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PSSApp.getInstance().onActivityResumed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		try
		{
			// redimensionnement du EditableImageBufferView
			EditableImageBufferView.distortionsBar(deformBar.getWidth(), deformBar.getHeight());
			// Bar sizes are read on focus change, once the window has been laid out; any failure
			// shows a technical-error alert.
			EditableImageBufferView.actionBar(actionBar.getWidth(), actionBar.getHeight());
		}
		catch (Exception e)
		{
			showAlertDialog(getString(R.string.Alert), getString(R.string.TechnicalError),
					new ErrorDialogListener(this));
		}
	}

}
