/*
 * Fetches a manager's data off the main thread and passes it to a listener on the main thread in
 * onPostExecute; a null manager or null data gives an empty map instead.
 */
package com.valdanix.ibb.summary;

import android.os.AsyncTask;

import com.valdanix.ibb.MedicalManager;

import java.util.HashMap;
import java.util.Map;

public class MedicalManagerAsyncTask extends AsyncTask<String, Void, Map<String, Map<String, Object>>> {

    // input data
    private MedicalManager manager;
    private SimpleListener listener;

    // return type here should match return type of doInBackground and params to onPostExecute
    @Override
    protected Map<String, Map<String, Object>> doInBackground(String... strings) {
        if (manager != null && manager.getData() != null) {
            return manager.getData();
        } else {
            return new HashMap<String, Map<String, Object>>();
        }
    }

    @Override
    protected void onPostExecute(Map<String, Map<String, Object>> results) {
        // The listener is called without a null check, so it must be non-null when the task is
        // executed.
        listener.onSuccess(results);
    }

    public MedicalManagerAsyncTask(MedicalManager manager, SimpleListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    public interface SimpleListener {
        void onSuccess(final Map<String, Map<String, Object>> results);
    }

}
