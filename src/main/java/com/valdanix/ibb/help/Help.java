package com.valdanix.ibb.help;

import android.os.Bundle;

import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.MedlineWebView;

/**
 * Shows the help page, opened from the summary's help menu item.
 */
public class Help extends MedlineWebView {

	@Override
	public void onCreate(Bundle savedinstancestate) {
		// MedlineWebView loads and titles whatever page the intent names, so this page is named there.
		getIntent().putExtra(HMContext.PORTAL_RESOURCE_URL, BuildConfig.help_with_account_setup);
		getIntent().putExtra(HMContext.PORTAL_RESOURCE_TITLE, getString(R.string.help_title));
		// Both extras go in before super.onCreate, so the intent already names the page and its
		// title when the base class runs.
		super.onCreate(savedinstancestate);
	}
}
