/*
 * Saves an edited imaging study off the main thread. The task passes the clone and the edited
 * study to the Medicare manager's saveImagingStudy and then stores that manager with the Api's AES
 * encrypter. Once the background step returns, onPostExecute calls onSuccess on the caller's
 * listener.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.ImagingStudy;

/**
 * This class include all async operations related
 * with Imaging Studies
 *
 *
 */

public class ImagingStudiesAsyncTasks {
    private static final String TAG = ImagingStudiesAsyncTasks.class.getSimpleName();

    /**
     * Starts the save task. The anonymous listener forwards both callbacks to the caller's
     * listener.
     */
    public void saveImagingStudy(Api api, ImagingStudy imagingStudy, ImagingStudy clonedImagingStudy, final LocalListener listener){
        new SaveImagingStudyAsyncTask(api,imagingStudy,clonedImagingStudy, new LocalListener() {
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


    private static class SaveImagingStudyAsyncTask extends AsyncTask<Void, Void, Void> {

        private Api api;
        private LocalListener listener;
        private ImagingStudy imagingStudy, clonedImagingStudy;

        private SaveImagingStudyAsyncTask(Api api, ImagingStudy imagingStudy, ImagingStudy clonedImagingStudy, LocalListener listener) {
            this.listener = listener;
            this.imagingStudy = imagingStudy;
            this.clonedImagingStudy = clonedImagingStudy;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The in-memory edit comes first so that the following store persists it in encrypted
            // form.
            api.getDataManager().getMedicareManager().saveImagingStudy(clonedImagingStudy, imagingStudy);
            api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            return null;
        }
    }

    public interface LocalListener{
        void onSuccess();
        void onFailure();
    }
}
