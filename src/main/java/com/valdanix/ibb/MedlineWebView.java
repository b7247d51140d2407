/*
 * Shows one web page in an embedded WebView, with the header text and the address taken from the
 * launching Intent's PORTAL_RESOURCE_TITLE and PORTAL_RESOURCE_URL extras. onCreate wires the
 * back, forward and refresh controls to onClick, configures the WebView and starts the load. The
 * inner WebViewClient then keeps followed links inside this view, shows "Loading.." while a page
 * loads, and puts the Intent title back when the page finishes.
 */
package com.valdanix.ibb;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.common.BaseActivity;

public class MedlineWebView extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Header text, shared with the inner client, which overwrites it on every page start and
	 * finish.
	 */
	TextView title;
	WebView wv;

	 
	 
	@Override
	protected void onStart ()
	{
		super.onStart ();
		 
	}

	@Override
	protected void onStop ()
	{
		super.onStop ();
		 
	}

	@Override
	public void onCreate(Bundle savedinstancestate) {

		super.onCreate(savedinstancestate);

		setContentView(R.layout.medline_web_view);

		title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_TITLE));

		ImageButton b = (ImageButton) findViewById(R.id.forward);
		b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.back);
		b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.refresh);
		b.setOnClickListener(this);

		wv = (WebView) findViewById(R.id.web);

		wv.setWebViewClient(new MyWebViewClient());

		WebSettings webSetting = wv.getSettings();
		webSetting.setAllowFileAccess(true);

		// The same three ids are looked up again as ImageView; setOnClickListener replaces the
		// listener set above, so each control still reports once to onClick.
		ImageView ib = (ImageView) findViewById(R.id.back);
		ib.setOnClickListener(this);
		ib = (ImageView) findViewById(R.id.refresh);
		ib.setOnClickListener(this);
		ib = (ImageView) findViewById(R.id.forward);
		ib.setOnClickListener(this);

		// File URLs may be opened (setAllowFileAccess above), but scripts running in them may not
		// read other files or other origins.
		webSetting.setAllowFileAccessFromFileURLs(false);
		webSetting.setAllowUniversalAccessFromFileURLs(false);
		wv.setBackgroundColor(0);
		webSetting.setSupportZoom(true);

		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

		// With no URL extra, only the title is shown and nothing is loaded.
		if (getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_URL) != null) {
			String url =getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_URL);
			wv.loadUrl(url);
		}

	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			title.setText("Loading..");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("@@@", ("finish loading page....:"+ url));
			title.setText("");
			// Restores the Intent title; if the extra is absent, setText(null) leaves the header
			// empty.
			title.setText(getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_TITLE));
		}
	}

	@Override
	public void onClick(View v) {

		// Back and forward are guarded by canGoBack/canGoForward, so a press at either end of the
		// history does nothing.
		switch (v.getId()) {
		case R.id.refresh:
			wv.reload();
			break;
		case R.id.back:
			if (wv.canGoBack()) {
				wv.goBack();
			}
			break;
		case R.id.forward:
			if (wv.canGoForward()) {
				wv.goForward();
			}
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gives the WebView focus on touch; returning false leaves the event for normal handling.
		wv.requestFocus();

		return false;
	}
}
