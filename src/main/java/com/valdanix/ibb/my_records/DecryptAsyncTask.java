package com.valdanix.ibb.my_records;

import android.os.AsyncTask;
import android.util.Log;

import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.Api;

import java.io.File;

/**
 * Decrypts one encrypted record file into the app's cache folder off the UI thread and hands the
 * path of the plain copy to the listener on the UI thread.
 */
public class DecryptAsyncTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = DecryptAsyncTask.class.getSimpleName();

    private final Api api;
    private final File encryptedFile;
    private final Listener listener;

    public interface Listener {
        void onDecrypted(String path);
    }

    public DecryptAsyncTask(Api api, File encryptedFile, Listener listener) {
        this.api = api;
        this.encryptedFile = encryptedFile;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The plain copy keeps the record's name with .enc replaced by .xml, and is overwritten on
        // each view.
        String name = encryptedFile.getName().replaceAll("\\.enc$", "") + ".xml";
        // For example "summary.enc" becomes "summary.xml"; a name not ending in .enc only gains
        // the suffix, so "notes" becomes "notes.xml".
        File output = new File(api.getAppContext().getCacheDir(), name);
        try {
            DataStore.decrypt(api.getAesEncrypter(), encryptedFile, output);
            return output.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "decrypting " + encryptedFile.getName() + " failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // Without a decrypted copy there is nothing to show, so the listener is not called.
        if (path != null) {
            listener.onDecrypted(path);
        }
    }
}
