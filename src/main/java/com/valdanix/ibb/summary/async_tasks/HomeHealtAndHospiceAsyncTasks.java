/*
 * Saves an edited home health or hospice record off the main thread. A single task gives the clone
 * and the edited record to the Medicare manager's saveHomeHealthCare and then stores the manager
 * with the Api's AES encrypter. When the background step finishes, onPostExecute calls onSuccess
 * on the caller's listener through a forwarding listener.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.HomeHealthCare;

/**
 * This class include all async operations related
 * with Home Health and Hospice
 *
 *
 */

public class HomeHealtAndHospiceAsyncTasks {
    private static final String TAG = HomeHealtAndHospiceAsyncTasks.class.getSimpleName();

    /**
     * Starts the save task. The anonymous listener passes both callbacks straight through to the
     * caller.
     */
    public void saveHomeHealthAndHospice(Api api, HomeHealthCare homeHealthCare, HomeHealthCare clonedHomeHealthCare, final LocalListener listener){
        new SaveHomeHealthAndHospiceAsyncTask(api,homeHealthCare,clonedHomeHealthCare, new LocalListener() {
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


    private static class SaveHomeHealthAndHospiceAsyncTask extends AsyncTask<Void, Void, Void> {

        private Api api;
        private LocalListener listener;
        private HomeHealthCare homeHealthCare, clonedHomeHealthCare;

        private SaveHomeHealthAndHospiceAsyncTask(Api api, HomeHealthCare homeHealthCare, HomeHealthCare clonedHomeHealthCare, LocalListener listener) {
            this.listener = listener;
            this.homeHealthCare = homeHealthCare;
            this.clonedHomeHealthCare = clonedHomeHealthCare;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The clone is passed first and the edited record second. Storing afterward writes the
            // updated manager state in encrypted form.
            api.getDataManager().getMedicareManager().saveHomeHealthCare(clonedHomeHealthCare, homeHealthCare);
            api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            return null;
        }
    }


    public interface LocalListener{
        void onSuccess();
        void onFailure();
    }

}
