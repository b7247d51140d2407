/*
 * Keeps one in-memory HumanaDataWrapper per user and saves it encrypted under
 * filesDir/<userid>/my_records. The wrapper holds two parallel record sets. Add methods append an
 * item to the raw records and its clone to the annotated records. Save methods look up the earlier
 * version by equals in the annotated list, then either copy annotated fields onto it or append a
 * clone. Delete methods remove from both lists. setUserId must be called before store or
 * getUnencryptedData because the user id is the first path segment, and loading returns a wrapper
 * without holding it, so callers pass it to setDataWrapper.
 */
package com.valdanix.ibb.api.humana;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.humana.HumanaDataWrapper;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.HumanaAllergyIntolerance;
import com.valdanix.ibb.models.HumanaCondition;
import com.valdanix.ibb.models.HumanaMedication;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.models.MedicareImmunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class HumanaDataManager {

    private static final String TAG = HumanaDataManager.class.getSimpleName();
    /**
     * Injected serializer used for the records file, for loading and for every clone; the
     * health-data file in store uses a separate default instance.
     */
    private Gson gson;
    private File filesDir;
    private HumanaDataWrapper dataWrapper;
    /**
     * Stays null until setUserId; string concatenation would then make every path start with the
     * text "null".
     */
    private String userid;
    private SharedPreferencesUtils sharedPreferencesUtils;

    public HumanaDataManager(Gson gson, File filesDir, SharedPreferencesUtils sharedPreferencesUtils) {
        this.filesDir = filesDir;
        this.gson = gson;
        this.sharedPreferencesUtils = sharedPreferencesUtils;
    }

    /**
     * Lazily creates an empty wrapper so the edit methods never dereference a null wrapper; the
     * nested record lists come from the wrapper itself.
     */
    public HumanaDataWrapper getDataWrapper() {
        if (dataWrapper == null) {
            dataWrapper = new HumanaDataWrapper();
        }

        return dataWrapper;
    }

    /**
     * Writes up to two files: the wrapper JSON and the health data from allData. Each write stamps
     * the last-edited date. Any failure is passed on to the caller.
     */
    public void store(AESEncrypter encrypter, Data allData) {

        try {
            // Reads the field directly instead of calling getDataWrapper, so no wrapper is created
            // here; when none is held, the records file is skipped.
            if (dataWrapper != null && dataWrapper.getRecords() != null) {
                // mkdirs creates the user and my_records folders on the first save, so the empty
                // file can be created before the encrypted bytes are written to it.
                File file = new File(filesDir, userid + "/my_records/humana_records.enc");
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                DataStore.encrypt(encrypter, gson.toJson(dataWrapper, HumanaDataWrapper.class).getBytes(), file);
                sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
            }
            Log.d(TAG, "thread=" + Thread.currentThread().getName());
            if (allData != null) {
                File file = new File(filesDir, userid + "/my_records/key_humana_observations");
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                // A fresh default Gson is used here instead of the injected one, so any settings
                // of the injected instance do not apply to the health data; getBytes uses the
                // platform default charset.
                final String keyJson = new Gson().toJson(allData.getHealthData(), HealthData.class);
                DataStore.encrypt(encrypter, keyJson.getBytes(), file);
                // Stamped a second time, so when both files are written the later timestamp is the
                // one kept.
                sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
            }
            Log.d(TAG, "thread=" + Thread.currentThread().getName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null, not an empty wrapper, when no records file exists; the local variable shadows
     * the field, so the held wrapper is left as it was.
     */
    public HumanaDataWrapper getUnencryptedData(AESEncrypter encrypter) throws Exception {
        File file = new File(filesDir, userid + "/my_records/humana_records.enc");
        HumanaDataWrapper dataWrapper = null;

        if (file.exists()) {
            String json = DataStore.decrypt(encrypter, file);
            dataWrapper = gson.fromJson(json, HumanaDataWrapper.class);
        }
        return dataWrapper;
    }

    public void saveMedication(HumanaMedication prevMedication, HumanaMedication medication) {

        // A miss means the earlier version was never annotated, so a clone of the new version is
        // appended and the list grows by one; a hit keeps the stored entry and copies only
        // annotated fields onto it.
        int index = getDataWrapper().getAnnotatedRecords().getMedications().indexOf(prevMedication);
        if (index == -1) {

            Medication updatedMedication = medication.clone(gson);
            getDataWrapper().getAnnotatedRecords().getMedications().add(updatedMedication);
        } else {
            ((HumanaMedication) getDataWrapper().getAnnotatedRecords().getMedications().get(index)).copyAnnotatedFieldsOnlyFrom(medication);
        }
    }

    public void saveAllergy(HumanaAllergyIntolerance prevHumana, HumanaAllergyIntolerance humana) {

        int index = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(prevHumana);
        if (index == -1) {

            HumanaAllergyIntolerance updatedAllergy = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getAllergies().add(updatedAllergy);
        } else {
            ((HumanaAllergyIntolerance) getDataWrapper().getAnnotatedRecords().getAllergies().get(index)).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    /**
     * The raw list keeps the argument, and the annotated list gets medication.clone(gson) instead
     * of the same reference.
     */
    public void addMedication(Medication medication) {
        getDataWrapper().getRecords().getMedications().add(medication);
        getDataWrapper().getAnnotatedRecords().getMedications().add(medication.clone(gson));
    }

    public void deleteAllergy(MedicareAllergy humanaAllergy, MedicareAllergy allergy) {
        // humanaAllergy must be in the annotated list: if indexOf returns -1, remove(-1) throws
        // IndexOutOfBoundsException before the raw list is touched.
        int i = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(humanaAllergy);
        getDataWrapper().getAnnotatedRecords().getAllergies().remove(i);

        // remove(Object) drops the first equal element and does nothing when none matches.
        getDataWrapper().getRecords().getAllergies().remove(allergy);

    }

    public void addAllergy(MedicareAllergy allergy) {
        getDataWrapper().getRecords().getAllergies().add(allergy);
        getDataWrapper().getAnnotatedRecords().getAllergies().add(allergy.clone(gson));
    }

    public void saveCondition(HumanaCondition prevHumana, HumanaCondition humana) {

        // Same lookup-or-append as saveMedication, applied to conditions; raw records are not
        // touched.
        int index = getDataWrapper().getAnnotatedRecords().getConditions().indexOf(prevHumana);
        if (index == -1) {

            Condition condition = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getConditions().add(condition);
        } else {
            getDataWrapper().getAnnotatedRecords().getConditions().get(index).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    public void addCondition(Condition condition) {
        getDataWrapper().getRecords().getConditions().add(condition);
        getDataWrapper().getAnnotatedRecords().getConditions().add(condition.clone(gson));
    }

    public void deleteImmunization(MedicareImmunization humanaImmunization, MedicareImmunization immunization) {
        // Unlike deleteAllergy, a miss in the annotated list is tolerated: the raw removal still
        // runs and the annotated list stays unchanged.
        int i = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(humanaImmunization);
        getDataWrapper().getRecords().getImmunizations().remove(immunization);

        if (i != -1) {
            getDataWrapper().getAnnotatedRecords().getImmunizations().remove(i);
        }
    }

    public void saveImmunization(MedicareImmunization prevHumana, MedicareImmunization humana) {

        int index = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(prevHumana);
        if (index == -1) {

            Immunization immunization = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getImmunizations().add(immunization);
        } else {
            getDataWrapper().getAnnotatedRecords().getImmunizations().get(index).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    public void addImmunization(Immunization immunization) {
        getDataWrapper().getRecords().getImmunizations().add(immunization);
        getDataWrapper().getAnnotatedRecords().getImmunizations().add(immunization.clone(gson));
    }

    public void updateDuplicatedCondsFor(HumanaCondition pCondition, DeduplicatedCondition deduplicatedCondition) {
        // Works on the raw records. Each duplicate is found by equals against a HashCondition
        // built from its hash. Example: if duplicates A and B exist and only A matches, A's raw
        // condition gets the annotated fields of pCondition and A's billable period is set, while
        // B is skipped and keeps its own period.
        List<Condition> conditions = getDataWrapper().getRecords().getConditions();
        deduplicatedCondition.setBillablePeriod(pCondition.getBillablePeriod());
        for (DeduplicatedCondition d : deduplicatedCondition.getDuplicates()) {

            int index = conditions.indexOf(new HashCondition(d.getHash()));
            if (index == -1)
                continue;

            Condition condition = conditions.get(index);
            condition.dedupUpdateAnnotatedFields(pCondition);
            d.setBillablePeriod(pCondition.getBillablePeriod());
        }
    }

    /**
     * As in the condition version, a missing duplicate is skipped and later duplicates are still
     * updated.
     */
    public void updateDuplicatedMedsFor(List<Medication> medications, HumanaMedication med, DeduplicatedMedication deduplicatedMedication) {
        // Uses the list passed in, not necessarily the wrapper's raw records; the top-level
        // serviced date is set even when no duplicate matches.
        deduplicatedMedication.setServicedDate(med.getServicedDate());

        for (DeduplicatedMedication d : deduplicatedMedication.getDuplicates()) {

            int index = medications.indexOf(new HashMedication(d.getHash()));

            if (index == -1) {
                Log.d(TAG, "index-" + index);
                continue;
            }

            Medication medication = medications.get(index);
            medication.dedupUpdateAnnotatedFields(med);
            d.setServicedDate(med.getServicedDate());
        }
    }

    public void saveProvider(Provider provider, Provider humanProvider) {
        // The old provider is the lookup key; humanProvider supplies the new values, either
        // appended as a clone or copied as annotated fields.
        int index = getDataWrapper().getAnnotatedRecords().getProviders().indexOf(provider);
        if (index == -1) {
            Provider clone = humanProvider.clone(gson);
            getDataWrapper().getAnnotatedRecords().getProviders().add(clone);
        } else {
            getDataWrapper().getAnnotatedRecords().getProviders().get(index)
                    .copyAnnotatedFieldsOnlyFrom(humanProvider);
        }
    }

    public void clear() {
        // After clear, getDataWrapper and store see an empty wrapper rather than null.
        dataWrapper = null;
        dataWrapper = new HumanaDataWrapper();
    }

    public void setDataWrapper(HumanaDataWrapper dataWrapper) {
        // Null is accepted; getDataWrapper then creates an empty wrapper on demand, and store
        // skips the records file.
        this.dataWrapper = dataWrapper;
    }

    public void setUserId(String userid) {
        this.userid = userid;
    }
}
