/*
 * Serves as the start screen: it opens the crop screen with the camera or gallery as its source,
 * shows company and disclaimer dialogs, links to web pages, and asks for a rating on each resume.
 * On resume it may also load an interstitial ad, at most once every six hours. The time of the
 * last shown ad is kept in the "apprater" preferences. The ad appears only if it arrives while the
 * screen is still resumed, which mActive tracks between onResume and onPause. Back sends the task
 * to the background.
 */
package com.rentezo.psslite.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.rentezo.psslite.PSSLiteApp;
import com.rentezo.psslite.R;
import com.rentezo.vps.activities.BaseCropImageActivity;
import com.rentezo.vps.activities.DefaultActivity;
import com.rentezo.vps.utils.Util;

public class MainActivity extends DefaultActivity implements AdListener {
    protected FrameLayout mBanner;
    public static final int DIALOG_DISCLAIMER = 0;
    public static final int DIALOG_COMPANY = 1;
    /**
     * Holds the most recently requested interstitial; onReceiveAd compares against it so that
     * callbacks from older ads are ignored.
     */
    private InterstitialAd mInterstitial;
    private boolean mActive;

    public void onClickFeature(View v) {
        // The camera and gallery buttons both open CropImageActivity and differ only in the "type"
        // extra. Both need a mounted SD card; otherwise an alert is shown.
        switch (v.getId()) {
            case R.id.camera_picker: {
                //check for sdcard
                if (isMountedSdCard()) {
                    startActivity(new Intent(this, CropImageActivity.class).putExtra("type", BaseCropImageActivity.type.CAMERA));
                } else {
                    standardAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
                }
                break;
            }
            case R.id.full_version: {
                startActivity(new Intent(this, PropagandaActivity.class));
                break;
            }
            case R.id.gallery_picker: {
                //check for sdcard
                if (isMountedSdCard()) {
                    startActivity(new Intent(this, CropImageActivity.class).putExtra("type", BaseCropImageActivity.type.GALLERY));
                } else {
                    standardAlertDialog(getString(R.string.Alert), getString(R.string.NoSdcard), null);
                }
                break;
            }
        }
    }

    /**
     * Shows the disclaimer or the company info dialog
     */
    public void showInfo(int id) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Every variant gets a Done button that cancels the dialog. An id that matches no case
        // still shows a dialog, with no message.
        builder.setNegativeButton(getString(R.string.Done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        switch (id) {
            case DIALOG_COMPANY: {
                builder.setMessage(getString(R.string.CompanyText));
                break;
            }
            case DIALOG_DISCLAIMER: {
                // Chain together various setter methods to set the dialog characteristics
                builder.setMessage(getString(R.string.DisclaimerText));
                break;
            }
        }
        // Get the AlertDialog from create()
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Catches OutOfMemoryError, which is an Error and not an Exception, while the layout is
        // inflated. The alert's button then leaves the screen through onBackPressed.
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.main);
            //menu
            findViewById(R.id.menu_company).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showInfo(DIALOG_COMPANY);
                }
            });
            findViewById(R.id.menu_dislaimer).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showInfo(DIALOG_DISCLAIMER);
                }
            });
            findViewById(R.id.menu_url).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goWebpage(getString(R.string.AboutURL));
                }
            });
            //disable camera picker if no camera is available
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // Without a camera feature, the camera picker is disabled rather than hidden.
                findViewById(R.id.camera_picker).setEnabled(false);
            }
            //banner container
            mBanner = new FrameLayout(this);
        } catch (OutOfMemoryError e) {
            Util.handleException(this, e);
            standardAlertDialog(getString(R.string.Alert), getString(R.string.OutOfMemoryError), false,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        // mActive is set before showAdvert, so an ad that loads quickly can still be shown from
        // onReceiveAd.
        super.onResume();
        //rate
        marketRater();
        //ads
        mActive = true;
        if (isShowAdvertisement()) {
            showAdvert();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes onReceiveAd drop any ad that finishes loading while the screen
        // is paused.
        mActive = false;
    }

    /**
     * Builds a new interstitial on each call and only starts loading it; the ad is shown later, in
     * onReceiveAd.
     */
    private void showAdvert() {
        // Create the interstitial
        mInterstitial = new InterstitialAd(this, PSSLiteApp.ADMOB_ID);
        // Create ad request
        AdRequest adRequest = new AdRequest();
        // Begin loading the interstitial
        mInterstitial.loadAd(adRequest);
        // Set Ad Listener to use the callbacks below
        mInterstitial.setAdListener(this);
    }

    @Override
    public void onDismissScreen(Ad ad) {
        //not used
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
        //not used
    }

    @Override
    public void onLeaveApplication(Ad ad) {
        //not used
    }

    @Override
    public void onPresentScreen(Ad ad) {
        //not used
    }

    @Override
    public void onReceiveAd(Ad ad) {
        // markShowingAdvert runs only when an ad is actually shown, so a failed or dropped load
        // lets the next resume try again.
        if (mActive && ad == mInterstitial) {
            mInterstitial.show();
            markShowingAdvert();
        }
    }
    
    @Override
    public void onBackPressed() {
        //simulate HOME button press
        moveTaskToBack(true);
        //continue normal behaviour
        super.onBackPressed();
    }
    
    public boolean isShowAdvertisement() {
        final SharedPreferences prefs = getSharedPreferences("apprater", Context.MODE_PRIVATE);
        //six hours
        long time = 21600000L;
        if (!prefs.contains("advert_date")
                || prefs.getLong("advert_date", 0) + time <= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }
    
    public void markShowingAdvert() {
        SharedPreferences prefs = getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // commit writes the timestamp synchronously before returning.
        prefs.edit().putLong("advert_date", System.currentTimeMillis()).commit();
    }
    
}
