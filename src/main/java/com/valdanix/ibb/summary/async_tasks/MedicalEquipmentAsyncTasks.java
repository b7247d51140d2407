/*
 * Saves an edited medical equipment entry on a background thread through the Medicare data
 * manager, then reports success on the main thread. saveMedicalEquipment wraps the caller's
 * listener and executes the task. The task passes the clone and the edited entry to the manager
 * and stores with the AES encrypter; onPostExecute then calls onSuccess.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.MedicalEquipment;

public class MedicalEquipmentAsyncTasks {
    private static final String TAG = MedicalEquipmentAsyncTasks.class.getSimpleName();

    public void saveMedicalEquipment(Api api,
                                     MedicalEquipment medicalEquipment, MedicalEquipment clonedMedicalEquipment,
                                     LocalListener listener) {
        new SaveMedicalEquipmentAsyncTask(api, medicalEquipment, clonedMedicalEquipment, new LocalListener() {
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

    private static class SaveMedicalEquipmentAsyncTask extends AsyncTask<Void, Void, Void> {
        private LocalListener listener;
        private MedicalEquipment medicalEquipment;
        private MedicalEquipment clonedMedicalEquipment;
        private Api api;

        private SaveMedicalEquipmentAsyncTask(Api api, MedicalEquipment medicalEquipment, MedicalEquipment clonedMedicalEquipment,
                                              LocalListener listener) {
            this.listener = listener;
            this.medicalEquipment = medicalEquipment;
            this.clonedMedicalEquipment = clonedMedicalEquipment;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // There is no type check: every entry goes to the Medicare manager, clone first and
            // edited entry second. store follows only after the save returns.
            api.getDataManager().getMedicareManager().saveMedicalEquipment(
                    clonedMedicalEquipment,
                    medicalEquipment
            );
            api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            return null;
        }
    }
}
