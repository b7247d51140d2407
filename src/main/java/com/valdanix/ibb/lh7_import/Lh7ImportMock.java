/*
 * Imports mock TRICARE or VA records from an XML file whose path comes in the intent extra
 * key_data. onCreate picks the type and title from the path; the import button clears the static
 * cancel flag, shows a cancellable progress dialog and starts BackgroundTask. The task parses the
 * file off the main thread with the matching parser, which polls the cancel flag. It then saves
 * the last-download date, writes an encrypted copy into the user's my_records folder and deletes
 * the plain file. A "done" result closes the screen; any other result, including a cancel, shows a
 * toast.
 */
package com.valdanix.ibb.lh7_import;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.xmlparser.TricareXmlParser;
import com.valdanix.ibb.xmlparser.VaXmlParser;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Lh7ImportMock extends BaseActivity {
    private static final String TAG = "Lh7ImportMock";
    private Api api;
    private boolean entryPrivate;
    private String title;
    private String xmlFile;
    private Type type;
    /**
     * Static; reset each time a new import starts.
     */
    private static volatile Boolean cancelled = false;
    private ProgressDialog progress;
    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Chosen in onCreate from the file path and passed to the task to pick a parser.
     */
    private enum Type { TRICARE, VA}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ((TheApplication)getApplication()).getApi();
        setContentView(R.layout.lh7_import_mock);
        final TextView titleTv = findViewById(R.id.title);
        xmlFile = getIntent().getStringExtra("key_data");
        // A path containing neither marker leaves type and title null. The title view is then
        // empty, and the task skips both parsers and reports "done".
        if(xmlFile.contains("va_mock")) {
            type = Type.VA;
            title = api.getAppContext().getString(R.string.lh7_va_mock_import_title);
        }
        else if(xmlFile.contains("tol_mock")) {
            type = Type.TRICARE;
            title = api.getAppContext().getString(R.string.lh7_tricare_mock_import_title);
        }
        titleTv.setText(title);
        setOnClickListener();
    }

    private void setOnClickListener() {
        findViewById(R.id.import_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = false;
                showProgress(getString(R.string.importing), new CancelListener() {
                    @Override
                    public void onProgressCancelled() {
                        // The parsers read this flag between sections; the task reads it again
                        // once parsing is done.
                        cancelled = true;
                        cancelProgress();
                    }
                });
                // Called right after the dialog is shown, so the flag is already false when the
                // task starts.
                loadData();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero animations make leaving this screen instant.
        overridePendingTransition(0,0);
    }

    private void loadData() {
        new BackgroundTask(api,  xmlFile, cancelled, type, new Api.SimpleListener() {
            @Override
            public void onSuccess() {
                try {
                    // The task already deletes the file after encrypting it. This also removes it
                    // when no parser ran.
                    File xmlFileF = new File(xmlFile);
                    if (xmlFileF.exists()) {
                        xmlFileF.delete();
                    }
                }
                catch (Exception e) {
                    Log.d(TAG, "e." + e.getMessage());
                }
                cancelProgress();
                finish();
            }

            @Override
            public void onFailure(ApiError apiError) {
                cancelProgress();
                // A cancelled import arrives here too, with the message "cancelled", and the
                // screen stays open for another try.
                Toast.makeText(Lh7ImportMock.this, apiError.getMessage(), Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Being a static class, it keeps no implicit activity reference. It reads the cancel flag
     * through Lh7ImportMock's static field.
     */
    private static class BackgroundTask extends AsyncTask<Void, Void, String> {

        private Api api;
        private Type type;
        private String xmlFile;
        private Boolean cancelled;
        private Api.SimpleListener simpleListener;

        public BackgroundTask(Api api, String xmlFile, Boolean cancelled, Type type, Api.SimpleListener simpleListener) {
            this.api = api;
            this.type = type;
            this.xmlFile = xmlFile;
            this.cancelled = cancelled;
            this.simpleListener = simpleListener;
        }
        @Override
        protected String doInBackground(Void... params) {
            // The per-user records folder must exist before an encrypted copy is written into it.
            // mkdir creates only the last path level, so the user folder itself must already
            // exist.
            File file = new File(api.getFilesDir(), api.getUserid() + "/my_records");
            if(!file.exists()) {
                file.mkdir();
            }
            try
            {
                // parse the mock records, then keep an encrypted copy and drop the plain xml
                File xmlFileF = new File(xmlFile);
                if(type == Type.TRICARE) {
                    // The lambda reads the static field on each call, so the parser sees a cancel
                    // made while it is running.
                    new TricareXmlParser(api).parse(xmlFileF, () -> Lh7ImportMock.cancelled);
                    // Checked again after the parse, so a cancel that came after its last check
                    // still skips the date save and encryption.
                    if (Lh7ImportMock.cancelled) {
                        return "cancelled";
                    }
                    api.getSharedPreferencesUtils().saveTricareLastDownloadedDate(DateTime.now());
                    File tricareFile = new File(api.getFilesDir(), api.getUserid() + "/my_records/tricare_records.enc2");
                    // The encrypted file has a fixed name per source, so each import overwrites
                    // the previous copy.
                    DataStore.encrypt(api.getAesEncrypter(), xmlFileF, tricareFile);
                    xmlFileF.delete();
                }
                else if (type == Type.VA) {
                    new VaXmlParser(api).parse(xmlFileF, () -> Lh7ImportMock.cancelled);
                    if (Lh7ImportMock.cancelled) {
                        return "cancelled";
                    }
                    api.getSharedPreferencesUtils().saveVaLastDownloadedDate(DateTime.now());
                    File vaFile = new File(api.getFilesDir(), api.getUserid() + "/my_records/va_records.enc2");
                    DataStore.encrypt(api.getAesEncrypter(), xmlFileF, vaFile);
                    xmlFileF.delete();
                }
                return "done";
            } catch (Exception e) {
                // An exception message is returned as the result and anything other than "done"
                // counts as failure.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Comparing in this order handles a null result, such as an exception without a
            // message, as a failure.
            if(!"done".equals(result)) {
                simpleListener.onFailure(new ApiError(ApiError.UNKNOWN, result));
                return;
            }
            simpleListener.onSuccess();
        }

        @Override
        protected void onCancelled() {

        }
    }
}
