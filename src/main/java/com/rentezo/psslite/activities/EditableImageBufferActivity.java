/*
 * Hosts the image-deformation editor: it builds an EditableImageBufferView around the bitmap in
 * BitmapStorage and wires the screen's buttons, context menu and radius seekbar to it. Mode,
 * radius and toolbar sizes are sent through static calls on EditableImageBufferView, not through
 * the mView instance. Because of that, onCreate can select the drag mode before the view exists.
 * Toolbar sizes are resent on focus and orientation changes so the view knows how much of the
 * screen the bars cover. Leaving the editor asks for confirmation only when the view reports
 * changes, and onDestroy resets the shared BitmapStorage.
 */
package com.rentezo.psslite.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.rentezo.psslite.PSSLiteApp;
import com.rentezo.psslite.R;
import com.rentezo.vps.utils.BitmapStorage;
import com.rentezo.vps.views.EditableImageBufferView;

public class EditableImageBufferActivity extends EditableImageActivity {
    
    /**
     * Leaves at once when the view has no changes; otherwise leaving happens only if the user
     * confirms the discard dialog, which then calls onBackPressed followed by finish.
     */
    @Override
    public void finishWorks() {
        if (((EditableImageBufferView) mView).isModified()) {
            standardConfirmDialog(getString(R.string.Discard), getString(R.string.SureDiscard),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                            finish();
                        }
                    }
            );
        } else {
            finish();
        }
    
    }
    
    /*
     * Selects the correct mode
     */
    @Override
    public void modeSelected(View v) {
        // Highlights the pressed button and maps its id to a mode number: grow 0, shrink 1, drag
        // 2, zoom 3. Any other id keeps the default 0, the same as grow.
        v.setBackgroundColor(Color.BLACK);
        int mode = 0;
        switch (v.getId()) {
            case R.id.grow: {
                mode = 0;
                break;
            }
            case R.id.shrink: {
                mode = 1;
                break;
            }
            case R.id.drag: {
                mode = 2;
                break;
            }
            case R.id.zoom: {
                mode = 3;
                break;
            }
        }
        EditableImageBufferView.mode(mode);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The SD card is checked again here because the card can be removed after the menu opens.
        // Each action passes saveImageActionBuffer a Runnable to run once the image is saved.
        // Saving to the album adds the image to the gallery, closes the progress dialog, then
        // confirms. Sending by email closes the dialog first, then adds the image to the gallery
        // and opens the email picker. Every item, known or not, returns true, so the menu event
        // counts as handled.
        switch (item.getItemId()) {
            case R.id.image_save_to_album: {
                //check for sdcard
                if (!isMountedSdCard()) {
                    standardAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
                    return true;
                }
                //save
                saveImageActionBuffer(new Runnable() {
                    @Override
                    public void run() {
                        //add to gallery
                        addToGallery();
                        //dismiss
                        mDialogSaving.dismiss();
                        //show saved message
                        standardAlertDialog(getString(R.string.SaveToAlbum), getString(R.string.SavedToAlbum), null);
                    }
                });
                break;
            }
            case R.id.image_send_by_email: {
                //check for sdcard
                if (!isMountedSdCard()) {
                    standardAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
                    return true;
                }
                //save
                saveImageActionBuffer(new Runnable() {
                    @Override
                    public void run() {
                        //dismiss progress
                        mDialogSaving.dismiss();
                        //add to gallery
                        addToGallery();
                        //send by email
                        runEmailPicker();
                    }
                });
                break;
            }
        }
        return true;
    }
    
    @Override
    protected void onDestroy() {
        // Frees the view's resources and resets BitmapStorage, the store onCreate took the bitmap
        // from, then ends with the base's onDestroyDefault rather than its onDestroy.
        if (mView != null) {
            ((EditableImageBufferView) mView).onDestroy();
        }
        BitmapStorage.reset();
        super.onDestroyDefault();
    }
    
    /*
     * Handles the editor button events
     */
    @Override
    public void onClickAction(View v) {
        //highlight the pressed button briefly
        if (v.getTag() == null) {
            // Only buttons without a tag get the short black highlight; mButtonRetColor runs 200
            // ms later on the button kept in mButtonSelected.
            mButtonSelected = v;
            v.setBackgroundColor(Color.BLACK);
            v.postDelayed(mButtonRetColor, 200);
        }
        //listen to events
        switch (v.getId()) {
            // The string tag "true" shows the full action bar and hides the minimized one; any
            // other tag does the reverse. The size of the bar that is now visible is then passed
            // to the view.
            case R.id.maximize: {
                if (v.getTag().equals("true")) {
                    mLayoutBarAction.setVisibility(View.VISIBLE);
                    mLayoutBarActionMin.setVisibility(View.GONE);
                    EditableImageBufferView.actionBar(mLayoutBarAction.getWidth(), mLayoutBarAction.getHeight());
                } else {
                    mLayoutBarAction.setVisibility(View.GONE);
                    mLayoutBarActionMin.setVisibility(View.VISIBLE);
                    EditableImageBufferView.actionBar(mLayoutBarActionMin.getWidth(), mLayoutBarActionMin.getHeight());
                }
                break;
            }
            case R.id.save: {
                // The save menu opens only with a mounted SD card; the save button is the view
                // registered for the context menu in onCreate.
                if (isMountedSdCard()) {
                    v.showContextMenu();
                } else {
                    //check for sdcard
                    standardAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
                }
                break;
            }
            case R.id.action_fullversion: {
                startActivity(new Intent(this, PropagandaActivity.class));
                break;
            }
            case R.id.cancel: {
                finishWorks();
                break;
            }
            case R.id.help: {
                goWebpage(getString(R.string.HelpURL));
                break;
            }
            case R.id.reset: {
                ((EditableImageBufferView) mView).resetCanvas();
                // Returning here skips the final mButtonSelected assignment, so reset never
                // becomes the selected button.
                return; //do not set focus
            }
            case R.id.drag:
            case R.id.zoom:
            case R.id.grow:
            case R.id.shrink: {
                // modeReset clears the previous mode button before modeSelected blackens the new
                // one and sets its mode.
                modeReset();
                modeSelected(v);
                break;
            }
        }
        // Reached for every handled id except reset, and also for ids no case matches.
        mButtonSelected = v;
    }
    
    /*
     * (non-Javadoc)
     * @see com.rentezo.psslite.activities.EditableImageActivity#onOrientationChanged()
     */
    @Override
    public void onOrientationChanged() {
        // Posting to the seekbar's queue delays the work until after the pending layout pass, so
        // the bars report their new sizes. The seekbar is then set back from the view's radius,
        // the inverse of the listener: a radius of 0.357 becomes (int) 35.7 = 35.
        mSeekBar.post(new Runnable() {
            @Override
            public void run() {
                EditableImageBufferView.distortionsBar(mLayoutBarDeform.getWidth(), mLayoutBarDeform.getHeight());
                EditableImageBufferView.actionBar(mLayoutBarAction.getWidth(), mLayoutBarAction.getHeight());
                //update seekbar without launching events
                mSeekBar.setOnSeekBarChangeListener(null);
                mSeekBar.setProgress((int) (EditableImageBufferView.getRadius() * 100f));
                mSeekBar.setOnSeekBarChangeListener(mSeekbarListener);
            }
        });
    }
    
    /*
     * (non-Javadoc)
     * @see com.rentezo.psslite.activities.EditableImageActivity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every gain and loss of focus. Any exception while sending the bar sizes shows a
        // technical-error dialog whose button closes the editor.
        try {
            EditableImageBufferView.distortionsBar(mLayoutBarDeform.getWidth(), mLayoutBarDeform.getHeight());
            EditableImageBufferView.actionBar(mLayoutBarAction.getWidth(), mLayoutBarAction.getHeight());
        } catch (Exception e) {
            //oops something is wrong
            standardAlertDialog(getString(R.string.Alert), getString(R.string.TechnicalError), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.rentezo.psslite.activities.EditableImageActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls the base's onCreateDefault instead of its onCreate, so the layout and setup done
        // below are what this screen uses.
        super.onCreateDefault(savedInstanceState);
        try {
            setContentView(R.layout.image);
            
            //find components
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
            // mSeekbarListener is still null at this point, because initSeekbarListener runs later
            // in this method; onOrientationChanged, which the base runs once the editor is shown,
            // registers it.
            mSeekBar.setOnSeekBarChangeListener(mSeekbarListener);
            
            //save references to layout
            mLayoutBarDeform = (LinearLayout) findViewById(R.id.bar_deform);
            mLayoutBarAction = (LinearLayout) findViewById(R.id.bar_action);
            mLayoutBarActionMin = (LinearLayout) findViewById(R.id.bar_action_min);
            
            //save references to filter views
            mGrow = (ImageView) findViewById(R.id.grow);
            mDrag = (ImageView) findViewById(R.id.drag);
            mShrink = (ImageView) findViewById(R.id.shrink);
            mZoom = (ImageView) findViewById(R.id.zoom);
            
            //colors transparency
            mLayoutBarDeform.getBackground().setAlpha(ALPHA_DEFAULT);
            mLayoutBarAction.getBackground().setAlpha(ALPHA_DEFAULT);
            mLayoutBarActionMin.getBackground().setAlpha(ALPHA_DEFAULT);
            
            //create seekbar listener
            initSeekbarListener();
            
            //activate first deformation
            modeSelected(mDrag);
            
            //create EditableImageBufferView
            mView = new EditableImageBufferView(this, BitmapStorage.get(), true);
            
            //add to activity
            LinearLayout renderer = (LinearLayout) findViewById(R.id.renderer);
            // The view is built from the bitmap currently held in BitmapStorage; the true argument
            // is passed through as given.
            renderer.addView(mView);
            
            //registering the editor view itself for the context menu does not work,
            //so the save button is registered instead
            registerForContextMenu(findViewById(R.id.save));
        } catch (Exception e) {
            // Errors are logged and the screen is left, rather than kept open partly built.
            Log.e(PSSLiteApp.LOG_TAG, "error", e);
            // Any failure while building the screen is logged and leaves the screen.
            onBackPressed();
        }
    }
    
    /*
     * Seekbar listener for the effect radius
     */
    @Override
    protected void initSeekbarListener() {
        // Only progress changes matter; the start and stop of a touch are ignored.
        mSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //doesn't really matter
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // doesn't really matter
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //set radius
                float radius = progress / 100f;
                // Progress is read as hundredths of the radius, so 75 gives 0.75. The seekbar's
                // maximum comes from the layout, which sets the top radius.
                EditableImageBufferView.seekbar(radius);
            }
        };
    }
    
}
