/*
 * Displays an XML document, read from a file path passed in the launching intent, as HTML in a
 * WebView by transforming it with an XSL stylesheet from the app's assets. onCreate sets the title
 * from the intent, wires the back, forward and refresh buttons to onClick, configures the WebView,
 * then runs the transformation and loads the resulting HTML. The inner client keeps links inside
 * the same WebView and shows a loading message in the title until each page finishes.
 */
package com.valdanix.ibb.web_views;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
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

public class TricareVaWebView extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Keeps every followed link inside this WebView and swaps the title text while pages load.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true tells the WebView the load was already handled by the loadUrl call
			// above.
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			title.setText("Loading..");
		}

		@Override
		public void onPageFinished(WebView view, java.lang.String url) {

			Log.d("@@@","finish loading page....:"+url);
			title.setText("");
			// Restores the same intent title that onCreate sets, replacing the loading text.
			title.setText(getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_TITLE));
		}

	}

	TextView title;

	WebView wv;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Copies the cda.xsl asset into a string in 1024-byte chunks; read returns -1 at end of
	 * stream, which ends the loop. The result is null if opening or reading fails.
	 */
	private String getCdaStylesheet() {
		try {
			InputStream inputStream  = getResources().getAssets().open("cda.xsl");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();


			int i;
			String resultStr = null;
			try {
				byte[] buffer = new byte[1024];
				while ((i = inputStream.read(buffer, 0, buffer.length)) >= 0) {
					outputStream.write(buffer, 0, i);
				}

				inputStream.close();
				// Decodes the collected bytes with the platform default charset.
				resultStr = outputStream.toString();
				Log.v("Log", "xsl ==> " + resultStr);

			} catch (IOException e) {
				e.printStackTrace();
			}

			return resultStr;
		} catch (Exception e) {

		}
		return null;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.resource_web);
		title = findViewById(R.id.title);
		title.setText(getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_TITLE));

		ImageButton b = (ImageButton)findViewById(R.id.forward);
		b.setOnClickListener(this);
		b = (ImageButton)findViewById(R.id.back);
		b.setOnClickListener(this);
		b = (ImageButton)findViewById(R.id.refresh);
		b.setOnClickListener(this);

		wv = findViewById(R.id.web);
		wv.setWebViewClient(new MyWebViewClient());

		wv.getSettings().setAllowFileAccess(true);

		ImageView ib = findViewById(R.id.back);
		ib.setOnClickListener(this);
		ib = findViewById(R.id.refresh);
		ib.setOnClickListener(this);
		ib = findViewById(R.id.forward);
		ib.setOnClickListener(this);


		// These settings let file-based content reach other files and origins.
		wv.getSettings().setAllowFileAccessFromFileURLs(true);
		wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
		wv.setBackgroundColor(0);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


		Log.w("data", getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_URL)+"");

		// The transformation runs only when a path extra is present; otherwise the WebView stays
		// blank.
		if(getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_URL) != null){

			String path = getIntent().getStringExtra(HMContext.PORTAL_RESOURCE_URL);
			try {
				File document = new File(path);
				FileInputStream documentStream = new FileInputStream(document);
				// Setup the XML document source
				StreamSource documentSource = new StreamSource(documentStream);

				// Setup the XSL document source
					InputStream styleS = new ByteArrayInputStream(getCdaStylesheet().getBytes());
					StreamSource styleSource = new StreamSource(styleS);


					StringWriter writer = new StringWriter();
					StreamResult outputTarget = new StreamResult(writer);


					// Generate the transformer and run the transformation
					TransformerFactory transformerFactory
							= TransformerFactory.newInstance();


					// Compiles the stylesheet once and writes the transformed HTML into the
					// StringWriter.
					Transformer transformer = transformerFactory.newTransformer(styleSource);
					transformer.transform(documentSource, outputTarget);
					String html = writer.toString();
					documentStream.close();
					styleS.close();
					// A null base URL loads the HTML as plain data with no originating page.
					wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				}

			 catch (Exception e) {
			}

		}
	}



	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
				if(wv.canGoBack()){
					wv.goBack();

					// Reloads after stepping back so the previous page is fetched again.
					wv.reload();
				}
		} else if (id == R.id.forward) {
				if(wv.canGoForward()){
					wv.goForward();
				}
		} else if (id == R.id.refresh) {
				wv.reload();
		}
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		wv.requestFocus();
		// Returning false leaves the touch to the view's normal handling after focus moves to the
		// WebView.
		return false;
	}

}
