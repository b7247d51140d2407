/*
 * Signs in to a health portal inside a hidden WebView with the username and password passed in the
 * intent, downloads the user's record, and stores it encrypted under the user's files directory.
 * Loading a blank page starts a chain: each finished page injects a base script, whose load
 * callback injects the portal script, whose load callback calls scrape with the credentials and
 * current step. The page script reports back through process: progress strings update the dialog,
 * and a done message picks PDF or XML and triggers get_data. get_data decodes the Base64 result on
 * a worker thread, logs out, and saveFile encrypts it, stamps a profile copy and finishes the
 * activity with a result.
 */
package com.valdanix.ibb.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.Util;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.common.BaseActivity;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class MyHealtheVet extends BaseActivity {
    private static final String TAG = MyHealtheVet.class.getSimpleName();
    private String userid;
    private String mUsername;
    private String mPassword;
    /**
     * Step the page script last reported; it is sent back as s= on each scrape call so a reload
     * resumes there instead of starting over.
     */
    private String mStep = "0";
    int mFormat;
    /**
     * mDone is set once a done message arrives and makes later scrape calls return early, since
     * every page load re-runs the injection chain.
     */
    boolean mDone, mDownloaded;
    private Api api;
    private String mJS;
    private WebView webView;
    private String mPortalJSFile;
    /**
     * Base URL for both injected scripts; the file name is appended to it.
     */
    static String mBaseJsLocation = "https://portal-scripts.example/";
    /**
     * Set by the progress dialog's cancel listener; the injection and page callbacks check it and
     * close the activity.
     */
    private boolean cancel;
    private boolean isCancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        userid = getIntent().getStringExtra("userid");
        api = ((TheApplication) getApplication()).getApi();
        mUsername = getIntent().getStringExtra("key_va_username");
        mPassword = getIntent().getStringExtra("key_va_password");

        setContentView(R.layout.my_healthe_vet);
        // The WebView is built in code and kept invisible; this code never adds it to the content
        // view, so it only does background work.
        webView = new WebView(this);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // Page scripts reach JSInterface as the global android_handler, which is how script load
        // and progress events get back to Java.
        webView.addJavascriptInterface(new JSInterface(),
                "android_handler");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        } catch (Exception e) {
            Log.d(TAG, "Exception e" + e.getMessage());
        }
        mDone = false;
        mDownloaded = false;
        mPortalJSFile = "MyHealtheVet_v2.js";
        showProgress(new CancelListener() {
            @Override
            public void onProgressCancelled() {
                cancel = true;
                cancelProgress();
            }
        });
        // Loading an empty document fires onPageFinished, which starts the injection chain.
        webView.loadData("<html></html>", "text/html", "utf-8");
    }

        /**
         * Asks the page's get_data() for the record; the callback value is the JSON-serialised
         * script result, decoded as Base64 into the file bytes.
         */
        public void get_data() {

        Log.d(TAG, "getData Thread=" + Thread.currentThread().getName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript("get_data();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.w(TAG, "scrape call:" + value);

                            try{
                                String sData = "Saving...";
                                updateProgress(sData);
                                // Decoding and saving run on a new thread so encryption and file
                                // writes stay off the UI thread.
                                Thread t = new Thread(new Runnable() {
                                    public void run() {
                                        byte[] bytes = Base64.decode(value, Base64.DEFAULT);
                                        mDownloaded = true;
                                        // Logout runs before the save; the navigation it causes
                                        // re-runs the injection chain, but scrape returns early
                                        // because mDone is already set.
                                        logout();
                                        saveFile(bytes);

                                    }
                                });
                                t.start();
                            }catch(Exception ex)
                            {

                                logout();
                                Log.w(TAG, "E:" + ex.getMessage());

                                                    }

                        }
                    });
                }
            });
        }

    /**
     * Signs out by clicking the first link inside the portal's login button span, on the UI thread
     * as evaluateJavascript requires.
     */
    public void logout(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                String sPdfJavaScript = "var parentDOM = document.getElementById(\"mhv-login-button-span\");\n        \n        var test=parentDOM.getElementsByTagName(\"a\");\n        console.log(test);\n        test[0].click();";
                webView.evaluateJavascript(sPdfJavaScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.w(TAG, "scrape call:" + value);

                    }
                });
            }
        });

    }

    void debug(String tag, String txt)
    {
        println(Log.WARN, tag, txt);
    }

    /**
     * Log.println returns a written count; the loop keeps logging the part of msg after that count
     * until the summed counts reach the message length. Null tag or message logs nothing.
     */
    private void println(int priority, String tag, String msg) {
        if (tag == null)
            return;
        if (msg == null)
            return;
        int len = msg.length();
        int written = Log.println(priority, tag, msg );
        while(written <len)
        {
            try
            {
                written = written + Log.println(priority, tag, msg.substring(written + 1)) ;
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Called from onPageFinished, already on the UI thread. The script tag's onload reports
     * 'android_base.js' back to onLoadComplete.
     */
    void injectBaseJS()
    {
        if (cancel){
            finish();
            return;
        }
        webView.loadUrl("javascript:(function() { " +
                " var script = document.createElement('script'), ret, loaded = 0; " +
                " script.type = 'text/javascript'; " +
                " script.src = '" + mBaseJsLocation + "android_base.js" + "'; " +
                " script.onload = function() { android_handler.onLoadComplete('android_base.js'); }; document.getElementsByTagName('head')[0].appendChild(script);  })()");
    }

    /**
     * Called from onLoadComplete on a WebView worker thread, so loadUrl is posted to the UI
     * thread.
     */
    void injectPortalJS()
    {
        if (cancel){
            finish();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:(function() { " +
                        " var script = document.createElement('script'), ret, loaded = 0; " +
                        " script.type = 'text/javascript'; " +
                        " script.src = '" + mBaseJsLocation + mPortalJSFile + "'; " +
                        " script.onload = function() { android_handler.onLoadComplete('" + mPortalJSFile + "'); }; document.getElementsByTagName('head')[0].appendChild(script);  })()");
            }
        });
    }

    /**
     * Alerts are only logged; returning true stops the WebView from showing its own dialog.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            debug("@@@", "js alert: " + message);
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }
    }

    public class JSInterface {

        @JavascriptInterface
        public void onLoadComplete(String fileName) {
            Log.w(TAG, " onloadcomplete:" + fileName);
            // Sequences the loads: the base script triggers the portal script, and the portal
            // script triggers scrape.
            if ("android_base.js".equals(fileName))
                injectPortalJS();
            else if (mPortalJSFile.equals(fileName))
                scrape();

        }

        @JavascriptInterface
        public void debugJS(String msg) {
        }

        public void fromJS(Object arg) {
        }

        @JavascriptInterface
        public void fromJS(String arg) {
        }

        /**
         * Receives status strings from the page script. A done message ends the scrape; anything
         * else is a progress message.
         */
        @JavascriptInterface
        public void process(String val)
        {
            if (val == null)
                return;
            // The format picks the saved extension: 0 gives .pdf, 1 gives .xml. A done message
            // naming neither keeps the earlier value, 0 by default.
            if (val.startsWith("done-pdf")){
                mFormat = 0;
            }
            else if (val.startsWith("done-xml")){
                mFormat = 1;
            }

            if ( val.startsWith("done")){
                Log.w("######","called done");
                mDone = true;
                get_data();
            }
            else
            {
                // progress messages carry the step at index 2, the total at index 4 and the text from index 6
                val.substring(0,1);
                // Only single characters are read, so steps and totals must be one digit. For
                // "p:2/5:Logging in", step is "2", total "5", and the dialog shows "2, Logging
                // in".
                mStep = val.substring(2,3);
                String total = val.substring(4,5);
                try{
                    int percent = (Integer.parseInt(mStep)/ Integer.parseInt(total)) ;
                    String sData = mStep + ", " + val.substring(6);
                    updateProgress(sData);
                }
                catch (Exception e)
                {

                }


            }
        }

    }

    /**
     * Passes the URL-encoded credentials and current step to the portal script's scrape(), which
     * runs the login and download steps.
     */
    public void scrape() {
    		
        if (mDone || isCancelled)// skip once finished or cancelled
            return;
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // only the portal, or the blank page this screen starts on, is handed the credentials
                String host = Uri.parse(String.valueOf(webView.getUrl())).getHost();
                if (host != null && !host.equals("www.myhealth.va.gov")) return;
                // URLEncoder escapes '&' and '=' in the username or password so they cannot split
                // the un/pw/s fields.
                String command = " scrape(\"un=" + URLEncoder.encode(mUsername) + "&pw=" + URLEncoder.encode(mPassword) + "&s=" + mStep + "\")";
                webView.evaluateJavascript(command, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.w(TAG, "scrape call:" + value);

                    }
                });
            }
        });


    }

    private class MyWebViewClient extends WebViewClient {
        int count = 1;

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Log.w(TAG, "error:"+description);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {

        	super.onPageStarted(view, url, favicon);
            if (cancel){
                finish();
                return;
            }
        	Log.w(TAG, "page started:" + url);

            CookieManager cookieManager = CookieManager.getInstance();
        }

        /**
         * Runs the injection chain for every finished page, including the blank start page and
         * pages reached after login or logout.
         */
        @Override
        public void onPageFinished(WebView view, java.lang.String url) {
            super.onPageFinished(view, url);
            if (cancel)
                finish();


            debug(TAG, "page finished: "+url);
            injectBaseJS();
       }

    }

    /**
     * Runs on the worker thread from get_data. The record is encrypted with the API's AES
     * encrypter to va_original.enc under userid/my_records.
     */
    public void saveFile(byte[] aData) {
        try {
            mDone = true;

            // The name comes from HMContext.VA_ST and mFormat.
            String fileName = HMContext.VA_ST + ((mFormat==0) ? ".pdf" : ".xml" ) ;

            //create a directory under userid and save downloaded file under this
            File directory = new File(getFilesDir(), userid + "/my_records");
            if (!directory.exists())
                directory.mkdir();

            File fEnc = new File(getFilesDir(), userid + "/my_records/va_original.enc");
            DataStore.encrypt(api.getAesEncrypter(), aData, fEnc);

            //copy the profile settings under the VA name
            File fProFile = new File(getFilesDir().getAbsolutePath() + "/" + userid + "/" + HMContext.PROFILE + ".prof");
            // When a profile file exists, it is copied under the VA_ST name. The copy is then
            // loaded, given the current epoch millis as SCRAPE_DATE and "0" as DOCTOR_VERSION, and
            // saved encrypted again.
            if (fProFile.exists()) {
                //write the copy
                File fCopy = new File(getFilesDir().getAbsolutePath() + "/" + userid + "/" + HMContext.VA_ST + ".prof");

                Util.copy(fProFile.toString(), fCopy.toString());
                //now also update latest date and version in the copied file
                java.util.HashMap<String, String> profileData = DataStore.loadSettings(api.getAesEncrypter(), MyHealtheVet.this, userid, HMContext.VA_ST);
                profileData.put(HMContext.SCRAPE_DATE, System.currentTimeMillis() + "");
                profileData.put(HMContext.DOCTOR_VERSION, "0");
                DataStore.saveSettings(api.getAesEncrypter(), userid, MyHealtheVet.this, profileData, HMContext.VA_ST);

            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"---------FINISH");
                    // Activity calls go to the UI thread because this method runs on a worker
                    // thread.
                    setResult(RESULT_OK);

                    finish();

                }
            });
        } catch(final Exception e){
            Log.w(TAG, "error writing to file:");
            e.printStackTrace();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Intent data = new Intent();
                    data.putExtra("key_exception_message", e.getMessage());
                    // A failure returns result code 200 with the exception message under
                    // key_exception_message instead of RESULT_OK.
                    setResult(200, data);
                    finish();
                }
            });
        }
        //cancel
        cancelProgress();
    }
}
