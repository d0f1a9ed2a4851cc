package com.rentezo.psslite.activities;

import android.os.Bundle;
import android.view.View;

import com.rentezo.psslite.R;
import com.rentezo.vps.activities.DefaultActivity;

/**
 * The full version screen: what the full version adds, and a button to its market page.
 */
public class PropagandaActivity extends DefaultActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.propaganda);
	}

	/**
	 * Opens the full version's page, from the FullVersionURL string, with whatever app handles
	 * that URL.
	 */
	public void onClickFeature(View v) {
		goWebpage(getString(R.string.FullVersionURL));
	}
}
