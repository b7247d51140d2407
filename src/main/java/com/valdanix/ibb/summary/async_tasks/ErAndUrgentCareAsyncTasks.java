/*
 * Saves an edited ER or urgent-care visit off the main thread. The task passes the clone and the
 * edited visit to the Medicare manager's saveErVisits, then stores that manager with the Api's AES
 * encrypter. After that, the caller's listener receives onSuccess on the main thread.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.ErVisit;

/**
 * This class include all async operations related
 * with ER and Urgent Care
 *
 *
 */

public class ErAndUrgentCareAsyncTasks {
    private static final String TAG = ErAndUrgentCareAsyncTasks.class.getSimpleName();

    /**
     * The wrapping listener only forwards both callbacks to the caller's listener.
     */
    public void saveErAndUrgentCare(Api api, ErVisit erVisit, ErVisit clonedErVisit, final LocalListener listener){
        new SaveErAndUrgentCareAsyncTasks(api,erVisit,clonedErVisit, new LocalListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }
            @Override
            public void onFailure() {
                listener.onFailure();
            }
        }).execute();
    }


    private static class SaveErAndUrgentCareAsyncTasks extends AsyncTask<Void, Void, Void> {

        private Api api;
        private LocalListener listener;
        private ErVisit erVisit, clonedErVisit;

        private SaveErAndUrgentCareAsyncTasks(Api api, ErVisit erVisit, ErVisit clonedErVisit, LocalListener listener) {
            this.listener = listener;
            this.erVisit = erVisit;
            this.clonedErVisit = clonedErVisit;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The visit is updated in memory first and only then stored, so the persisted manager
            // contains the change.
            api.getDataManager().getMedicareManager().saveErVisits(clonedErVisit, erVisit);
            api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            return null;
        }
    }

    public interface LocalListener{
        void onSuccess();
        void onFailure();
    }

}
