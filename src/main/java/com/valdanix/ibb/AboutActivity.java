package com.valdanix.ibb;

import android.os.Bundle;

import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.iBlueButton.R;

/**
 * Shows the About page, opened from the profiles screen.
 */
public class AboutActivity extends MedlineWebView {

	@Override
	public void onCreate(Bundle savedinstancestate) {
		// MedlineWebView loads and titles whatever page the intent names, so this page is named there.
		getIntent().putExtra(HMContext.PORTAL_RESOURCE_URL, BuildConfig.ABOUT_URL);
		getIntent().putExtra(HMContext.PORTAL_RESOURCE_TITLE, getString(R.string.about_title));
		// The extras are set before super.onCreate because that is where they are read.
		super.onCreate(savedinstancestate);
	}
}
