/*
 * Runs immunization edits, deletions and additions on a background thread, then reports back on
 * the main thread. Each public method wraps the caller's listener in a forwarding LocalListener,
 * builds one AsyncTask subclass and starts it with execute(), which AsyncTask expects to be called
 * from the main thread. In doInBackground the task picks a provider data manager from
 * immunization.getType(), hands it the objects, then calls that manager's store with the Api's AES
 * encrypter. Once the background step returns, onPostExecute calls onSuccess on the main thread.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.epic.EpicImmunization;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseImmunization;
import com.valdanix.ibb.hp.HpImmunization;
import com.valdanix.ibb.models.CareSourceImmunization;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicareImmunization;
import com.valdanix.ibb.models.TricareImmunization;
import com.valdanix.ibb.models.UnitedHealthcareImmunization;
import com.valdanix.ibb.models.VaImmunization;

public class ImmunizationsAsyncTasks {
    private static final String TAG = ImmunizationsAsyncTasks.class.getSimpleName();

    /**
     * Both objects must be the same provider subclass that immunization.getType() names, because
     * the task casts each of them to that subclass. The listener must not be null, since it is
     * called on the main thread after the background work returns.
     */
    public void saveImmunization(Api api, Immunization immunization, Immunization clonedImmunization, LocalListener listener) {
        // The anonymous wrapper only forwards both callbacks. It captures the effectively final
        // listener parameter, so the task holds the wrapper rather than the caller's listener.
        new SaveImmunizationAsyncTask(api, immunization, clonedImmunization, new LocalListener() {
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
     * clonedImmunization is only read on the Medicare branch. The self-entered branch deletes
     * using immunization alone.
     */
    public void deleteImmunization(Api api, Immunization immunization, Immunization clonedImmunization, LocalListener listener) {
        new DeleteImmunizationAsyncTask(api, immunization, clonedImmunization, new LocalListener() {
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
     * No clone is needed for an add. The task chooses the target manager from the new object's
     * type alone.
     */
    public void addImmunization(Api api, Immunization immunization, LocalListener listener) {
        new AddImmunizationAsyncTask(api, immunization, new LocalListener() {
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
     * Callback pair shared by the three tasks. Within this class the tasks call onSuccess from
     * onPostExecute on the main thread.
     */
    public interface LocalListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Static nested class, so it keeps no reference to an enclosing ImmunizationsAsyncTasks
     * instance. Everything it needs is passed in through the constructor and kept in the four
     * fields. Like any AsyncTask, an instance can be executed only once.
     */
    private static class SaveImmunizationAsyncTask extends AsyncTask<Void, Void, Void> {
        private LocalListener listener;
        private Immunization immunization;
        private Immunization clonedImmunization;
        private Api api;

        private SaveImmunizationAsyncTask(Api api, Immunization immunization, Immunization clonedImmunization,
                                          LocalListener listener) {
            this.listener = listener;
            this.immunization = immunization;
            this.clonedImmunization = clonedImmunization;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The branches are separate if statements, each comparing against a different
            // ModelType, so for one type value at most one runs. A type with no branch here writes
            // nothing, yet the task still returns and reports success.
            if (immunization.getType() == Api.ModelType.MEDICARE) {
                // Both casts must succeed. If either object is not a MedicareImmunization, a
                // ClassCastException is thrown before the manager is touched.
                MedicareImmunization med1 = (MedicareImmunization) immunization;
                MedicareImmunization med2 = (MedicareImmunization) clonedImmunization;
                // Every branch passes the clone first and the edited object second, and calls
                // store only after saveImmunization has returned.
                api.getDataManager().getMedicareManager().saveImmunization(
                        med2,
                        med1
                );
                // The store signature differs by manager. Medicare, VA, HealthPartners,
                // self-entered and Tricare take only the encrypter. VA Lighthouse, CareSource and
                // UnitedHealthcare also take a null second argument, and Epic takes the Api first.
                api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            }
            if (immunization.getType() == Api.ModelType.VA) {
                VaImmunization med1 = (VaImmunization) immunization;
                VaImmunization med2 = (VaImmunization) clonedImmunization;
                api.getDataManager().getVaDataManager().saveImmunization(
                        med2,
                        med1
                );
                api.getDataManager().getVaDataManager().store(api.getAesEncrypter());
            }
            if (immunization.getType() == Api.ModelType.VA_LIGHTHOUSE) {
                VaLighthouseImmunization med1 = (VaLighthouseImmunization) immunization;
                VaLighthouseImmunization med2 = (VaLighthouseImmunization) clonedImmunization;
                api.getDataManager().getVaLighthouseDataManager().saveImmunization(
                        med2,
                        med1
                );
                api.getDataManager().getVaLighthouseDataManager().store(api.getAesEncrypter(), null);
            }
            if (immunization.getType() == Api.ModelType.CARE_SOURCE) {
                CareSourceImmunization med1 = (CareSourceImmunization) immunization;
                CareSourceImmunization med2 = (CareSourceImmunization) clonedImmunization;
                api.getDataManager().getCareSourceDataManager().saveImmunization(
                        med2,
                        med1
                );
                api.getDataManager().getCareSourceDataManager().store(api.getAesEncrypter(), null);
            }
            if (immunization.getType() == Api.ModelType.HEALTH_PARTNERS) {
                HpImmunization med1 = (HpImmunization) immunization;
                HpImmunization med2 = (HpImmunization) clonedImmunization;
                api.getDataManager().getHpDataManager().saveImmunization(
                        med2,
                        med1
                );
                api.getDataManager().getHpDataManager().store(api.getAesEncrypter());
            }
            if (immunization.getType() == Api.ModelType.EPIC) {
                EpicImmunization med1 = (EpicImmunization) immunization;
                EpicImmunization med2 = (EpicImmunization) clonedImmunization;
                api.getDataManager().getEpicManager().saveImmunization(
                        med2,
                        med1);
                api.getDataManager().getEpicManager().store(api, api.getAesEncrypter(), null);
            }
            // Self-entered entries are passed as plain Immunization objects with no cast, so any
            // subclass with this type is accepted.
            if (immunization.getType() == Api.ModelType.SELF_ENTERED) {
                api.getDataManager().getSelfEnteredManager().saveImmunization(
                        clonedImmunization,
                        immunization);
                api.getDataManager().getSelfEnteredManager().store(api.getAesEncrypter());
            }
            if (immunization.getType() == Api.ModelType.TRICARE) {
                TricareImmunization med1 = (TricareImmunization) immunization;
                TricareImmunization med2 = (TricareImmunization) clonedImmunization;
                api.getDataManager().getTricareDataManager().saveImmunization(
                        med2,
                        med1
                );
                api.getDataManager().getTricareDataManager().store(api.getAesEncrypter());
            }
            if (immunization.getType() == Api.ModelType.UNITED_HEALTHCARE) {
                UnitedHealthcareImmunization med1 = (UnitedHealthcareImmunization) immunization;
                UnitedHealthcareImmunization med2 = (UnitedHealthcareImmunization) clonedImmunization;
                api.getDataManager().getUnitedHealthcareDataManager().saveImmunization(
                        med2,
                        med1
                );
                api.getDataManager().getUnitedHealthcareDataManager().store(api.getAesEncrypter(), null);
            }

            // The Void result carries nothing; onPostExecute receives null.
            return null;
        }
    }

    /**
     * Same field layout and callback flow as the save task, but only two types have a delete path
     * in doInBackground.
     */
    private static class DeleteImmunizationAsyncTask extends AsyncTask<Void, Void, Void> {
        private LocalListener listener;
        private Immunization immunization;
        private Immunization clonedImmunization;
        private Api api;

        private DeleteImmunizationAsyncTask(Api api, Immunization immunization, Immunization clonedImmunization,
                                            LocalListener listener) {
            this.listener = listener;
            this.immunization = immunization;
            this.clonedImmunization = clonedImmunization;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Self-entered and Medicare immunizations have their own branch. Any other type
            // deletes nothing and still reports success.
            if (immunization.getType() == Api.ModelType.SELF_ENTERED) {
                api.getDataManager().getSelfEnteredManager().deleteImmunization(immunization);
                api.getDataManager().getSelfEnteredManager().store(api.getAesEncrypter());
            } else if (immunization.getType() == Api.ModelType.MEDICARE) {
                // Unlike the self-entered branch, the Medicare manager receives both objects,
                // clone first and edited second.
                MedicareImmunization med1 = (MedicareImmunization) immunization;
                MedicareImmunization med2 = (MedicareImmunization) clonedImmunization;
                api.getDataManager().getMedicareManager().deleteImmunization(med2, med1);
                api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            }
            return null;
        }
    }

    /**
     * Holds only the new immunization, since an add has no previous state to pass along.
     */
    private static class AddImmunizationAsyncTask extends AsyncTask<Void, Void, Void> {
        private LocalListener listener;
        private Immunization immunization;
        private Api api;

        private AddImmunizationAsyncTask(Api api, Immunization immunization,
                                         LocalListener listener) {
            this.listener = listener;
            this.immunization = immunization;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (immunization.getType() == Api.ModelType.SELF_ENTERED) {
                api.getDataManager().getSelfEnteredManager().addImmunization(immunization);
                api.getDataManager().getSelfEnteredManager().store(api.getAesEncrypter());
            } else {
                // Every type other than SELF_ENTERED is added to the Medicare manager, not only
                // MEDICARE. The object is passed uncast, so no ClassCastException can arise on
                // this path.
                api.getDataManager().getMedicareManager().addImmunization(immunization);
                api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            }
            return null;
        }
    }
}
