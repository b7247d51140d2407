/*
 * Saves, deletes and adds medications on background threads, keeping the shared deduplicated
 * medication list and drug data in step. Each public method wraps the caller's listener and
 * executes one AsyncTask. The save task routes by medication type to a provider manager, updates
 * duplicate links, saves, stores with the AES encrypter, then writes the deduplicated list through
 * the drug API. Delete always uses the self-entered manager; add re-runs deduplication and writes
 * the drug list. Each task calls onSuccess in onPostExecute on the main thread.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseMedication;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.EpicMedication;
import com.valdanix.ibb.models.HumanaMedication;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.TricareMedication;
import com.valdanix.ibb.models.UnitedHealthcareMedication;
import com.valdanix.ibb.models.VaMedication;

import java.util.List;

public class MedicationsAsyncTasks {
    private static final String TAG = MedicationsAsyncTasks.class.getSimpleName();

    /**
     * When inUseFlagChanged is true, the task re-runs drug deduplication before saving, but only
     * if the device is online. deduplicatedMedication is handed to the provider's
     * updateDuplicatedMedsFor together with the Api's current medication list.
     */
    public void saveMedication(Api api,
                               Medication medication, DeduplicatedMedication deduplicatedMedication, Medication clonedMedication,
                               boolean inUseFlagChanged, LocalListener listener) {
        new SaveMedicationAsyncTask(api, medication, deduplicatedMedication, clonedMedication, inUseFlagChanged, new LocalListener() {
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
     * Whatever the medication's type, the task deletes it through the self-entered manager and
     * removes deduplicatedMedication from the data manager's deduplicated list.
     */
    public void deleteMedication(Api api, Medication medication, DeduplicatedMedication deduplicatedMedication, LocalListener listener) {
        new DeleteMedicationAsyncTask(api, medication, deduplicatedMedication, new LocalListener() {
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
     * The task adds through the self-entered or Medicare manager, then re-runs deduplication and
     * writes the drug list.
     */
    public void addMedication(Api api, Medication medication, LocalListener listener) {
        new AddMedicationAsyncTask(api, medication, new LocalListener() {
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
     * Used by the save and delete tasks, and called only from their background threads. It reads
     * the deduplicated list from the data manager and writes it through the drug API. Any
     * exception is logged at debug level with its message and swallowed, so a failed write does
     * not stop the calling task, and onSuccess still follows.
     */
    private static void saveDeduplicatedMedications(Api api) {
        List<DeduplicatedMedication> deduplicatedMedications = api.getDataManager().getDeduplicatedMedications();
        try {
            api.getDrugApi().saveEncryptedDeduplicatedMedications(deduplicatedMedications);
        } catch (Exception e) {
            Log.d(TAG, "doInBackground: " + e.getMessage());
        }
    }

    public interface LocalListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Holds the edited medication, its clone, the related deduplicated entry and the flag. These
     * fields are all fixed at construction for a single execute.
     */
    private static class SaveMedicationAsyncTask extends AsyncTask<Void, Void, Void> {
        private LocalListener listener;
        private Medication medication;
        private DeduplicatedMedication deduplicatedMedication;
        private Api api;
        private Medication clonedMedication;
        private boolean inUseFlagChanged;

        private SaveMedicationAsyncTask(Api api, Medication medication, DeduplicatedMedication deduplicatedMedication,
                                        Medication clonedMedication, boolean inUseFlagChanged, LocalListener listener) {
            this.listener = listener;
            this.medication = medication;
            this.deduplicatedMedication = deduplicatedMedication;
            this.api = api;
            this.clonedMedication = clonedMedication;
            this.inUseFlagChanged = inUseFlagChanged;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Deduplication runs before any provider update. With the flag true but no connection,
            // this step is skipped and the rest of the save still happens.
            if (inUseFlagChanged && api.getNetworkUtils().isOnline()) {
                api.getDrugApi().deduplicateMedications();
            }
            // The checks are independent ifs, one per ModelType. A type without a branch skips
            // both the provider save and the deduplicated list write, yet success is still
            // reported.
            if (medication.getType() == Api.ModelType.MEDICARE) {
                MedicareMedication med1 = (MedicareMedication) medication;
                MedicareMedication med2 = (MedicareMedication) clonedMedication;
                // Each branch follows the same four steps in order. It calls
                // updateDuplicatedMedsFor with the full medication list, then saveMedication with
                // clone then edited, then store, then saveDeduplicatedMedications, so the shared
                // list is written after the provider data.
                api.getDataManager().getMedicareManager().updateDuplicatedMedsFor(
                        api.getMedications(),
                        med1,
                        deduplicatedMedication
                );
                api.getDataManager().getMedicareManager().saveMedication(
                        med2,
                        med1
                );
                api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
                saveDeduplicatedMedications(api);
            }
            if (medication.getType() == Api.ModelType.SELF_ENTERED) {
                // Self-entered medications are passed without a cast, so no ClassCastException is
                // possible in this branch.
                api.getDataManager().getSelfEnteredManager().updateDuplicatedMedsFor(
                        api.getMedications(),
                        medication,
                        deduplicatedMedication);
                api.getDataManager().getSelfEnteredManager().saveMedication(
                        clonedMedication,
                        medication);
                api.getDataManager().getSelfEnteredManager().store(api.getAesEncrypter());
                saveDeduplicatedMedications(api);
            }
            if (medication.getType() == Api.ModelType.TRICARE) {
                // Both objects must be TricareMedication; a mismatch throws before the manager is
                // called, and onSuccess is skipped.
                TricareMedication med1 = (TricareMedication) medication;
                TricareMedication med2 = (TricareMedication) clonedMedication;
                api.getDataManager().getTricareDataManager().updateDuplicatedMedsFor(
                        api.getMedications(),
                        med1,
                        deduplicatedMedication);
                api.getDataManager().getTricareDataManager().saveMedication(
                        med2,
                        med1);
                api.getDataManager().getTricareDataManager().store(api.getAesEncrypter());
                saveDeduplicatedMedications(api);
            }
            if (medication.getType() == Api.ModelType.VA) {
                VaMedication med1 = (VaMedication) medication;
                VaMedication med2 = (VaMedication) clonedMedication;
                api.getDataManager().getVaDataManager().updateDuplicatedMedsFor(
                        api.getMedications(),
                        med1,
                        deduplicatedMedication);
                api.getDataManager().getVaDataManager().saveMedication(
                        med2,
                        med1);
                api.getDataManager().getVaDataManager().store(api.getAesEncrypter());
                saveDeduplicatedMedications(api);
            }
            if (medication.getType() == Api.ModelType.EPIC) {
                EpicMedication med1 = (EpicMedication) medication;
                EpicMedication med2 = (EpicMedication) clonedMedication;
                api.getDataManager().getEpicManager().updateDuplicatedMedsFor(
                        api.getMedications(),
                        med1,
                        deduplicatedMedication);
                api.getDataManager().getEpicManager().saveMedication(
                        med2,
                        med1);
                // Epic's store takes the Api, the encrypter and a null third argument. Humana,
                // UnitedHealthcare and VA Lighthouse below pass null as their second argument.
                api.getDataManager().getEpicManager().store(api, api.getAesEncrypter(), null);
                saveDeduplicatedMedications(api);
            }
            if (medication.getType() == Api.ModelType.HUMANA) {
                HumanaMedication med1 = (HumanaMedication) medication;
                HumanaMedication med2 = (HumanaMedication) clonedMedication;
                api.getDataManager().getHumanaManager().updateDuplicatedMedsFor(
                        api.getMedications(),
                        med1,
                        deduplicatedMedication);
                api.getDataManager().getHumanaManager().saveMedication(
                        med2,
                        med1);
                api.getDataManager().getHumanaManager().store(api.getAesEncrypter(), null);
                saveDeduplicatedMedications(api);
            }
            if (medication.getType() == Api.ModelType.UNITED_HEALTHCARE) {
                UnitedHealthcareMedication med1 = (UnitedHealthcareMedication) medication;
                UnitedHealthcareMedication med2 = (UnitedHealthcareMedication) clonedMedication;
                api.getDataManager().getUnitedHealthcareDataManager().updateDuplicatedMedsFor(
                        api.getMedications(),
                        med1,
                        deduplicatedMedication);
                api.getDataManager().getUnitedHealthcareDataManager().saveMedication(
                        med2,
                        med1);
                api.getDataManager().getUnitedHealthcareDataManager().store(api.getAesEncrypter(), null);
                saveDeduplicatedMedications(api);
            }
            if (medication.getType() == Api.ModelType.VA_LIGHTHOUSE) {
                VaLighthouseMedication med1 = (VaLighthouseMedication) medication;
                VaLighthouseMedication med2 = (VaLighthouseMedication) clonedMedication;
                api.getDataManager().getVaLighthouseDataManager().updateDuplicatedMedsFor(
                        api.getMedications(),
                        med1,
                        deduplicatedMedication);
                api.getDataManager().getVaLighthouseDataManager().saveMedication(
                        med2,
                        med1);
                api.getDataManager().getVaLighthouseDataManager().store(api.getAesEncrypter(), null);
                saveDeduplicatedMedications(api);
            }

            return null;
        }
    }

    /**
     * Needs no clone, since deletion only names the medication and its deduplicated entry.
     */
    private static class DeleteMedicationAsyncTask extends AsyncTask<Void, Void, Void> {
        private LocalListener listener;
        private Medication medication;
        private DeduplicatedMedication deduplicatedMedication;
        private Api api;

        private DeleteMedicationAsyncTask(Api api, Medication medication, DeduplicatedMedication deduplicatedMedication,
                                          LocalListener listener) {
            this.listener = listener;
            this.medication = medication;
            this.deduplicatedMedication = deduplicatedMedication;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The entry is removed from the list that getDeduplicatedMedications returns.
            // saveDeduplicatedMedications calls that getter again later, so the removal is written
            // only if the getter returns the same list each time. A null or absent entry leaves
            // the list unchanged.
            api.getDataManager().getDeduplicatedMedications().remove(deduplicatedMedication);
            // No type check: the delete always goes to the self-entered manager.
            api.getDataManager().getSelfEnteredManager().deleteMedication(medication);
            api.getDataManager().getSelfEnteredManager().store(api.getAesEncrypter());
            // The deduplicated list is written after the self-entered store has run.
            saveDeduplicatedMedications(api);
            return null;
        }
    }

    private static class AddMedicationAsyncTask extends AsyncTask<Void, Void, Void> {
        private LocalListener listener;
        private Medication medication;
        private Api api;

        private AddMedicationAsyncTask(Api api, Medication medication,
                                       LocalListener listener) {
            this.listener = listener;
            this.medication = medication;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (medication.getType() == Api.ModelType.SELF_ENTERED) {
                api.getDataManager().getSelfEnteredManager().addMedication(medication);
                api.getDataManager().getSelfEnteredManager().store(api.getAesEncrypter());
            } else {
                // Every type other than SELF_ENTERED goes to the Medicare manager, uncast.
                api.getDataManager().getMedicareManager().addMedication(medication);
                api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            }
            // Deduplication runs after every add with no online check. It sits outside the try, so
            // an exception from it ends the task before the drug list write and before onSuccess.
            api.getDrugApi().deduplicateMedications();

            // Only the drug list write is guarded. Its failure is logged at debug level, and the
            // task still reports success.
            try {
                api.getDrugApi().saveDrugsList(api.getDataManager().getDrugList());
            } catch (Exception e) {
                Log.d(TAG, "doInBackground: " + e.getMessage());
            }
            return null;
        }
    }
}
