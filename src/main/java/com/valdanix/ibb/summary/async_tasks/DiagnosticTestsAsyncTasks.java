/*
 * Saves an edited diagnostic test off the main thread. saveDiagnosticTest starts a task whose
 * background step gives the clone and the edited test to the Medicare manager and stores that
 * manager with the Api's AES encrypter. After that, the caller's listener receives onSuccess on
 * the main thread.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.DiagnosticTest;

/**
 * This class include all async operations related
 * with Diagnostic Tests
 *
 *
 */

public class DiagnosticTestsAsyncTasks {
    private static final String TAG = DiagnosticTestsAsyncTasks.class.getSimpleName();

    /**
     * The anonymous listener forwards both callbacks unchanged to the caller's listener.
     */
    public void saveDiagnosticTest(Api api, DiagnosticTest diagnosticTest, DiagnosticTest clonedDiagnosticTest, final LocalListener listener){
        new SaveDiagnosticTestAsyncTask(api,diagnosticTest,clonedDiagnosticTest, new LocalListener() {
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


    /**
     * Holds the Api, listener and both test objects until the background step runs.
     */
    private static class SaveDiagnosticTestAsyncTask extends AsyncTask<Void, Void, Void> {

        private Api api;
        private LocalListener listener;
        private DiagnosticTest diagnosticTest, clonedDiagnosticTest;

        private SaveDiagnosticTestAsyncTask(Api api, DiagnosticTest diagnosticTest, DiagnosticTest clonedDiagnosticTest, LocalListener listener) {
            this.listener = listener;
            this.diagnosticTest = diagnosticTest;
            this.clonedDiagnosticTest = clonedDiagnosticTest;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The in-memory update comes before store, so the encrypted copy that is written
            // includes the edit.
            api.getDataManager().getMedicareManager().saveDiagnosticTests(clonedDiagnosticTest, diagnosticTest);
            api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            return null;
        }
    }


    public interface LocalListener{
        void onSuccess();
        void onFailure();
    }

}
