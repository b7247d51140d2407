/*
 * Saves an edited hospital or rehab stay off the main thread. The task hands the clone and the
 * edited Hospitalization to the Medicare manager's saveHospitalization and then stores the manager
 * with the Api's AES encrypter. After the background step returns, the caller's listener is told
 * of success on the main thread through a forwarding listener.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.Hospitalization;

/**
 * This class include all async operations related
 * with Hospital and Rehab
 *
 *
 */

public class HospitalAndRehabAsyncTasks {
    private static final String TAG = HospitalAndRehabAsyncTasks.class.getSimpleName();

    /**
     * Starts the save task. The wrapping listener relays both callbacks unchanged to the caller.
     */
    public void saveHospitalAndRehab(Api api, Hospitalization hospitalization, Hospitalization clonedHospitalization, final LocalListener listener){
        new SaveHospitalAndRehabAsyncTask(api,hospitalization,clonedHospitalization, new LocalListener() {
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


    private static class SaveHospitalAndRehabAsyncTask extends AsyncTask<Void, Void, Void> {

        private Api api;
        private LocalListener listener;
        private Hospitalization hospitalization, clonedHospitalization;

        private SaveHospitalAndRehabAsyncTask(Api api, Hospitalization hospitalization, Hospitalization clonedHospitalization, LocalListener listener) {
            this.listener = listener;
            this.hospitalization = hospitalization;
            this.clonedHospitalization = clonedHospitalization;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The manager is updated before store, so the encrypted write includes this
            // hospitalization change.
            api.getDataManager().getMedicareManager().saveHospitalization(clonedHospitalization, hospitalization);
            api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            return null;
        }
    }


    public interface  LocalListener{
        void onSuccess();
        void onFailure();
    }

}
