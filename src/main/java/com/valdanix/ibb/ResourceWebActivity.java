/*
 * Displays a CDA document from a local file as HTML in a WebView. The PORTAL_RESOURCE_URL extra is
 * opened as a file path, transformed with the cda.xsl stylesheet from the app's assets through a
 * JAXP Transformer, and the resulting HTML string is loaded with loadData. The header, navigation
 * buttons and inner WebViewClient act as a simple browser: links in the rendered page load inside
 * the same view, and the header shows "Loading.." until each page finishes.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ResourceWebActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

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

	/**
	 * Reads assets/cda.xsl fully into a string. Returns null if opening or reading fails, because
	 * both exceptions are caught.
	 */
	private String getCdaStylesheet()
	{
		try {
			InputStream is = getResources().getAssets().open("cda.xsl");
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int readBytes = 0;

			try {
				// read returns -1 at end of stream, which ends the loop.
				while ((readBytes = is.read(buffer, 0, 1024)) >= 0) {
					content.write(buffer, 0, readBytes);
				}
				is.close();
				// ByteArrayOutputStream.toString decodes with the platform default charset.
				String xslString = content.toString();
				Log.v ("Log", "xsl ==> "+xslString);
				return xslString;
			} catch (IOException e) {
				e.printStackTrace();
			}


		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedinstancestate) {
		
		super.onCreate(savedinstancestate);
		
		setContentView(R.layout.resource_web);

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


		ImageView ib = (ImageView) findViewById(R.id.back);
		ib.setOnClickListener(this);
		ib = (ImageView) findViewById(R.id.refresh);
		ib.setOnClickListener(this);
		ib = (ImageView) findViewById(R.id.forward);
		ib.setOnClickListener(this);

		webSetting.setAllowFileAccessFromFileURLs(false);
		webSetting.setAllowUniversalAccessFromFileURLs(false);
		wv.setBackgroundColor(0);
		webSetting.setSupportZoom(true);

		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

		
		// Concatenating "" makes a missing extra log as the text "null".
		Log.w("data", getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_URL) +"");
		if (getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_URL) != null) {
			String url =getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_URL);
			
			try{
				// render the CDA document file through the bundled stylesheet
	            InputStream is = new FileInputStream  (new File(url));
	            // The file is the source document and the asset string is the stylesheet;
	            // newTransformer compiles the stylesheet for this single transform.
	            StreamSource streamSource = new StreamSource(is);
	            InputStream is1 = new ByteArrayInputStream( getCdaStylesheet().getBytes());
	            StreamSource streamSource1 = new StreamSource(is1);

	            StringWriter writer = new StringWriter();
	            StreamResult sr = new StreamResult (writer);

	            TransformerFactory fac = TransformerFactory.newInstance();
	            Transformer     t = fac.newTransformer(streamSource1);
	            t.transform(streamSource, sr);
	            String output = writer.toString();
	            is.close();
	            is1.close();

				// The HTML is handed over as data, not as an address, so the WebView never loads
				// the source file itself.
				wv.loadData(output,"text/html", "UTF-8");
			}catch(Exception e)
			{
				//ignored exception
			}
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

			title.setText(getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_TITLE));
		}
	}

	@Override
	public void onClick(View v) {

		// Refresh reloads the current entry; back and forward do nothing at the ends of the
		// history.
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
		// Focuses the WebView on touch without consuming the event.
		wv.requestFocus();

		return false;
	}
	}
