/*
 * Edits, deletes and adds health conditions off the main thread using Android AsyncTask. Each
 * change goes through the data managers reached from the Api, and each manager is then stored with
 * the Api's AES encrypter. Each public method wraps the caller's listener in a forwarding
 * LocalListener and starts one task. The task's doInBackground changes the in-memory manager state
 * and stores it, and onPostExecute then reports success on the main thread. Save and delete also
 * rewrite the shared deduplicated-conditions list through saveDeduplicatedConditions, while add
 * updates the shared conditions-procedures list and asks the conditions API to deduplicate.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.BaseCommonCondition;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseCondition;
import com.valdanix.ibb.models.CareSourceCondition;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.EpicCondition;
import com.valdanix.ibb.models.HumanaCondition;
import com.valdanix.ibb.models.MedicareCondition;
import com.valdanix.ibb.models.TricareCondition;
import com.valdanix.ibb.models.UnitedHealthcareCondition;
import com.valdanix.ibb.models.VaCondition;

import java.lang.reflect.Type;
import java.util.List;

/**
 * This class include all async operations related
 * with Conditions
 *
 *
 */

public class ConditionsAsyncTasks {
    /**
     * Log tag for the debug messages written when a persistence step throws and the exception is
     * caught.
     */
    private static final String TAG = ConditionsAsyncTasks.class.getSimpleName();

    /**
     * Starts a SaveConditionAsyncTask whose anonymous listener forwards both callbacks unchanged
     * to the caller's listener. The condition's type picks the source manager, so clonedCondition
     * must be of the same concrete class as condition.
     */
    public void saveCondition(Api api,Condition condition,DeduplicatedCondition deduplicatedCondition, Condition clonedCondition, final LocalListener listener){
        new SaveConditionAsyncTask(api,condition,deduplicatedCondition,clonedCondition, new LocalListener() {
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
     * Starts a DeleteConditionAsyncTask. Whatever the condition's type, the delete is routed only
     * to the self-entered manager.
     */
    public void deleteCondition(Api api,Condition condition,DeduplicatedCondition deduplicatedCondition, final LocalListener listener){
        new DeleteConditionAsyncTask(api,condition,deduplicatedCondition, new LocalListener() {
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
     * Starts an AddConditionAsyncTask. baseCommonCondition supplies the name, code, standard and
     * warnings of the conditions-procedures entry, and its standard must be non-null because
     * name() is called on it.
     */
    public void addCondition(Api api,Condition condition,BaseCommonCondition baseCommonCondition, final LocalListener listener){
        new AddConditionAsyncTask(api,condition,baseCommonCondition, new LocalListener() {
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
     * Keeps the references passed in and runs with no parameters, no progress updates and no
     * result value.
     */
    private static class SaveConditionAsyncTask extends AsyncTask<Void, Void, Void> {

        private Api api;
        private LocalListener listener;
        private Condition condition, clonedCondition;
        private DeduplicatedCondition deduplicatedCondition;

        private SaveConditionAsyncTask(Api api,Condition condition,DeduplicatedCondition deduplicatedCondition, Condition clonedCondition, LocalListener listener) {
            this.listener = listener;
            this.condition = condition;
            this.clonedCondition = clonedCondition;
            this.deduplicatedCondition = deduplicatedCondition;
            this.api = api;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Each type branch follows the same order: update the deduplicated links for the
            // edited condition, pass the clone and the edited condition to saveCondition, store
            // the encrypted manager, then persist the deduplicated list. A type not listed in any
            // branch saves nothing, but onPostExecute still reports success.
            if(condition.getType() == Api.ModelType.MEDICARE) {
                MedicareCondition medicareCondition = (MedicareCondition) condition;
                MedicareCondition clonedMedicareCondition = (MedicareCondition) clonedCondition;
                api.getDataManager().getMedicareManager().updateDuplicatedCondsFor(medicareCondition, deduplicatedCondition);
                api.getDataManager().getMedicareManager().saveCondition(clonedMedicareCondition,medicareCondition);
                api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
                saveDeduplicatedConditions(api);
            }

            if(condition.getType() == Api.ModelType.TRICARE) {
                TricareCondition tricareCondition = (TricareCondition) condition;
                TricareCondition clonedTricareCondition = (TricareCondition) clonedCondition;
                api.getDataManager().getTricareDataManager().updateDuplicatedCondsFor(tricareCondition, deduplicatedCondition);
                api.getDataManager().getTricareDataManager().saveCondition(clonedTricareCondition, tricareCondition);
                api.getDataManager().getTricareDataManager().store(api.getAesEncrypter());
                saveDeduplicatedConditions(api);
            }

            if(condition.getType() == Api.ModelType.UNITED_HEALTHCARE) {
                UnitedHealthcareCondition unitedHealthcareCondition = (UnitedHealthcareCondition) condition;
                UnitedHealthcareCondition clonedUnitedHealthcareCondition = (UnitedHealthcareCondition) clonedCondition;
                api.getDataManager().getUnitedHealthcareDataManager().updateDuplicatedCondsFor(unitedHealthcareCondition, deduplicatedCondition);
                api.getDataManager().getUnitedHealthcareDataManager().saveCondition(clonedUnitedHealthcareCondition, unitedHealthcareCondition);
                // The UnitedHealthcare, Humana, CareSource and VA Lighthouse managers take a
                // second store argument, which is passed as null here.
                api.getDataManager().getUnitedHealthcareDataManager().store(api.getAesEncrypter(),null);
                saveDeduplicatedConditions(api);
            }

            // Self-entered conditions use the base Condition type directly, so no cast is needed.
            if(condition.getType() == Api.ModelType.SELF_ENTERED) {
                api.getDataManager().getSelfEnteredManager().updateDuplicatedCondsFor(condition, deduplicatedCondition);
                api.getDataManager().getSelfEnteredManager().saveCondition(clonedCondition,condition);
                api.getDataManager().getSelfEnteredManager().store(api.getAesEncrypter());
                saveDeduplicatedConditions(api);
            }

            if(condition.getType() == Api.ModelType.VA) {
                VaCondition vaCondition = (VaCondition) condition;
                VaCondition clonedVaCondition = (VaCondition) clonedCondition;
                api.getDataManager().getVaDataManager().updateDuplicatedCondsFor(vaCondition,deduplicatedCondition);
                api.getDataManager().getVaDataManager().saveCondition(clonedVaCondition, vaCondition);
                api.getDataManager().getVaDataManager().store(api.getAesEncrypter());
                saveDeduplicatedConditions(api);

            }
            if(condition.getType() == Api.ModelType.EPIC) {
                EpicCondition epicCondition = (EpicCondition) condition;
                EpicCondition clonedEpicCondition = (EpicCondition) clonedCondition;
                api.getDataManager().getEpicManager().updateDuplicatedCondsFor(epicCondition,deduplicatedCondition);
                api.getDataManager().getEpicManager().saveCondition(clonedEpicCondition, epicCondition);
                // The Epic manager's store also takes the Api itself before the encrypter.
                api.getDataManager().getEpicManager().store(api,api.getAesEncrypter(),null);
                saveDeduplicatedConditions(api);

            }

            if(condition.getType() == Api.ModelType.HUMANA) {
                HumanaCondition humanaCondition = (HumanaCondition) condition;
                HumanaCondition clonedHumanaCondition = (HumanaCondition) clonedCondition;
                api.getDataManager().getHumanaManager().updateDuplicatedCondsFor(humanaCondition,deduplicatedCondition);
                api.getDataManager().getHumanaManager().saveCondition(clonedHumanaCondition, humanaCondition);
                api.getDataManager().getHumanaManager().store(api.getAesEncrypter(),null);
                saveDeduplicatedConditions(api);
            }

            if(condition.getType() == Api.ModelType.CARE_SOURCE) {
                CareSourceCondition cmsCondition = (CareSourceCondition) condition;
                CareSourceCondition clonedCmsCondition =(CareSourceCondition) clonedCondition;
                api.getDataManager().getCareSourceDataManager().updateDuplicatedCondsFor(cmsCondition,deduplicatedCondition);
                api.getDataManager().getCareSourceDataManager().saveCondition(clonedCmsCondition, cmsCondition);
                api.getDataManager().getCareSourceDataManager().store(api.getAesEncrypter(),null);
                saveDeduplicatedConditions(api);
            }

            if(condition.getType() == Api.ModelType.VA_LIGHTHOUSE) {
                VaLighthouseCondition vaLighthouseCondition = (VaLighthouseCondition) condition;
                VaLighthouseCondition clonedVaLighthouseCondition = (VaLighthouseCondition) clonedCondition;
                api.getDataManager().getVaLighthouseDataManager().updateDuplicatedCondsFor(vaLighthouseCondition,deduplicatedCondition);
                api.getDataManager().getVaLighthouseDataManager().saveCondition(clonedVaLighthouseCondition, vaLighthouseCondition);
                api.getDataManager().getVaLighthouseDataManager().store(api.getAesEncrypter(),null);
                saveDeduplicatedConditions(api);
            }

            return null;
        }
    }

    /**
     * Removes a condition and its deduplicated entry, then persists both the self-entered manager
     * and the deduplicated list.
     */
    private static class DeleteConditionAsyncTask extends AsyncTask<Void, Void, Void> {

        private Api api;
        private LocalListener listener;
        private Condition condition;
        private DeduplicatedCondition deduplicatedCondition;

        private DeleteConditionAsyncTask(Api api,Condition condition,DeduplicatedCondition deduplicatedCondition, LocalListener listener) {
            this.listener = listener;
            this.condition = condition;
            this.deduplicatedCondition = deduplicatedCondition;
            this.api = api;
        }

        /**
         * Reports success on the main thread after the background delete returns.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The entry is removed from the in-memory list first, because
            // saveDeduplicatedConditions reads that same list from the data manager. Without this
            // order, the list would be written back with the deleted entry still in it.
            api.getDataManager().getDeduplicatedConditions().remove( deduplicatedCondition);
            api.getDataManager().getSelfEnteredManager().deleteCondition(condition);
            api.getDataManager().getSelfEnteredManager().store(api.getAesEncrypter());
            saveDeduplicatedConditions(api);

            return null;
        }
    }


    /**
     * Adds a condition to a manager and records its coded description in the shared
     * conditions-procedures list.
     */
    private static class AddConditionAsyncTask extends AsyncTask<Void, Void, Void> {

        private Api api;
        private LocalListener listener;
        private Condition condition;
        private BaseCommonCondition baseCommonCondition;

        private AddConditionAsyncTask(Api api,Condition condition,BaseCommonCondition baseCommonCondition, LocalListener listener) {
            this.listener = listener;
            this.condition = condition;
            this.api = api;
            this.baseCommonCondition = baseCommonCondition;
        }

        /**
         * Reports success on the main thread after doInBackground returns, including when the
         * procedures step was caught and logged.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onSuccess();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Only self-entered conditions go to the self-entered manager; every other type goes
            // to the Medicare manager.
            if( condition.getType()==Api.ModelType.SELF_ENTERED ){
                api.getDataManager().getSelfEnteredManager().addCondition(condition);
                api.getDataManager().getSelfEnteredManager().store(api.getAesEncrypter());
            }else{
                api.getDataManager().getMedicareManager().addCondition(condition);
                api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
            }
            // Builds the procedures entry from the common condition and marks it as found. The
            // standard is stored as its enum constant name.
            ConditionsProcedures conditionsProcedures = new ConditionsProcedures();
            conditionsProcedures.setDisplayText(baseCommonCondition.getName());
            conditionsProcedures.setCode(baseCommonCondition.getCode());
            conditionsProcedures.setFound(true);
            conditionsProcedures.setStandard(baseCommonCondition.getStandard().name());
            conditionsProcedures.setWarnings(baseCommonCondition.getWarnings());


            try {
                List<ConditionsProcedures> list = api.getDataManager().getConditionsProcedures();
                // contains relies on ConditionsProcedures.equals, so an entry that already matches
                // is not added a second time.
                if(!list.contains(conditionsProcedures)) {
                    list.add(conditionsProcedures);
                }

                // The TypeToken keeps the generic element type, so Gson writes the list as
                // ConditionsProcedures objects rather than raw objects.
                Type conditionsProceduresListType= new TypeToken<List<ConditionsProcedures>>(){}.getType();
                List<ConditionsProcedures> proceduresList = api.getDataManager().getConditionsProcedures();
                String data = api.getGson().toJson(proceduresList,conditionsProceduresListType);

                // The JSON is saved before deduplication is requested. Any exception from these
                // calls is only logged at debug level, so the task still returns normally.
                api.getConditionsApi().saveConditionsProcedures(data);
                api.getConditionsApi().deduplicateConditions();
            }catch (Exception e) {
                Log.d(TAG, "exception =" + e.getMessage());
            }

            return null;
        }
    }



    /**
     * Callback contract for callers. The tasks in this class call onSuccess from onPostExecute.
     */
    public interface LocalListener{
        void onSuccess();
        void onFailure();
    }

    /**
     * Hands the data manager's current deduplicated list to the conditions API for encrypted
     * saving. Exceptions are logged and not rethrown, so the calling task continues.
     */
    private static void saveDeduplicatedConditions(Api api){
        List<DeduplicatedCondition> list = api.getDataManager().getDeduplicatedConditions();
        try {
            api.getConditionsApi().saveEncryptedDeduplicatedConditions(list);
        }catch (Exception e){
            Log.d(TAG, "doInBackground: "+e.getMessage());
        }
    }

}
