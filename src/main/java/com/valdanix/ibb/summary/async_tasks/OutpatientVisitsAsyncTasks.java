/*
 * Saves an edited outpatient visit on a background thread through the Medicare data manager, then
 * calls the listener's onSuccess on the main thread. saveOutpatientVisit wraps the caller's
 * listener and executes the task. The task passes clone and edited visit to the manager, then
 * stores with the AES encrypter.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.OutpatientVisit;

public class OutpatientVisitsAsyncTasks {
    private static final String TAG = OutpatientVisitsAsyncTasks.class.getSimpleName();

    public void saveOutpatientVisit(Api api,
                                    OutpatientVisit outpatientVisit, OutpatientVisit clonedOutpatientVisit,
                                    LocalListener listener) {
        new SaveOutpatientVisitAsyncTask(api, outpatientVisit, clonedOutpatientVisit, new LocalListener() {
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

    public interface LocalListener {
        void onSuccess();

        void onFailure();
    }

    private static class SaveOutpatientVisitAsyncTask extends AsyncTask<Void, Void, Void> {
        private LocalListener listener;
        private OutpatientVisit outpatientVisit;
        private OutpatientVisit clonedOutpatientVisit;
        private Api api;

        private SaveOutpatientVisitAsyncTask(Api api, OutpatientVisit outpatientVisit, OutpatientVisit clonedOutpatientVisit,
                                             LocalListener listener) {
            this.listener = listener;
            this.outpatientVisit = outpatientVisit;
            this.clonedOutpatientVisit = clonedOutpatientVisit;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Every visit goes to the Medicare manager regardless of source, clone first and
            // edited visit second. store runs only after the save returns.
            api.getDataManager().getMedicareManager().saveOutpatientVisits(
                    clonedOutpatientVisit, outpatientVisit);
            api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            return null;
        }
    }
}
