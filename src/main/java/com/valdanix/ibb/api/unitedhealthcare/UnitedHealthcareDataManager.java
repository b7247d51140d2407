package com.valdanix.ibb.api.unitedhealthcare;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.unitedhealthcare.UnitedHealthcareDataWrapper;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.HumanaAllergyIntolerance;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.models.MedicareImmunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.models.UnitedHealthcareCondition;
import com.valdanix.ibb.models.UnitedHealthcareImmunization;
import com.valdanix.ibb.models.UnitedHealthcareMedication;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Holds one user's UnitedHealthcare records in memory and writes them encrypted under
 * filesDir/<userid>/my_records. Call setUserId before any file method.
 */
public class UnitedHealthcareDataManager {
    private static final String TAG = "UnitedHealthcareDataManager";
    private File filesDir;
    private Gson gson;
    private UnitedHealthcareDataWrapper dataWrapper;
    private SharedPreferencesUtils sharedPreferencesUtils;
    private String userid;

    /**
     * Argument order differs from TricareDataManager: here gson comes first and filesDir second.
     */
    public UnitedHealthcareDataManager(Gson gson, File filesDir, SharedPreferencesUtils sharedPreferencesUtils) {
        this.filesDir = filesDir;
        this.gson = gson;
        this.sharedPreferencesUtils = sharedPreferencesUtils;
    }

    public UnitedHealthcareDataWrapper getDataWrapper() {
        if (dataWrapper == null) {
            dataWrapper = new UnitedHealthcareDataWrapper();
        }
        return dataWrapper;
    }

    /**
     * Writes two separate files. The wrapper goes to one file when it has records, and the
     * HealthData goes to another file when dataHealthData is non-null. The last-edited date is
     * updated for each file written. Exceptions are passed on to the caller, so a failure in the
     * first write also skips the second.
     */
    public void store(AESEncrypter encrypter,Data dataHealthData) {
        try {
            if (dataWrapper.getRecords() != null) {
                File dstFile = new File(filesDir, userid + "/my_records/united_healthcare_records.enc");
                if (!dstFile.exists()) {
                    // Creates the file ahead of the write. Nothing here creates the parent
                    // directory, so it must already exist.
                    dstFile.createNewFile();
                }
                DataStore.encrypt(encrypter, gson.toJson(dataWrapper, UnitedHealthcareDataWrapper.class).getBytes(), dstFile);

                sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
            }
            Log.d(TAG, "thread=" + Thread.currentThread().getName());
            if (dataHealthData!= null) {
                File dstvitalSingFile = new File(filesDir  , userid + "/my_records/key_humana_observations");
                if (!dstvitalSingFile.exists()) {
                    dstvitalSingFile.createNewFile();
                }
                // Serialises with a new default Gson instead of the injected one, so any settings
                // configured on the shared instance do not apply to this file.
                DataStore.encrypt(encrypter, new Gson().toJson(dataHealthData.getHealthData(), HealthData.class).getBytes(), dstvitalSingFile);
                sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
            }
            Log.d(TAG, "thread=" + Thread.currentThread().getName());


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the Tricare loader, this returns null when the file is missing and lets decrypt or
     * parse errors reach the caller. There is no legacy format to migrate.
     */
    public UnitedHealthcareDataWrapper getUnencryptedData(AESEncrypter encrypter) throws Exception {
        UnitedHealthcareDataWrapper result = null;
        File dataFile = new File(filesDir, userid + "/my_records/united_healthcare_records.enc");
        if (dataFile.exists()) {
            String data = DataStore.decrypt(encrypter, dataFile);
            result = gson.fromJson(data,
                    UnitedHealthcareDataWrapper.class);
            Log.d("tag", "test");
        }
        return result;
    }

    /**
     * Creates the annotated copy the first time a record is edited. After that only the annotated
     * fields are copied into the existing annotated entry.
     */
    public void saveMedication(UnitedHealthcareMedication annotatedMedication, UnitedHealthcareMedication originalMedication) {
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getMedications().indexOf(annotatedMedication);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getMedications().add(originalMedication.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getMedications().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalMedication);
        }
    }

    public void saveAllergy(HumanaAllergyIntolerance annotatedAllergy, HumanaAllergyIntolerance originalAllergy) {
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(annotatedAllergy);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getAllergies().add(originalAllergy.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getAllergies().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalAllergy);
        }
    }

    /**
     * The record list gets the object itself and the annotated list gets a gson clone, so the two
     * do not share one instance.
     */
    public void addMedication(Medication medication) {
        getDataWrapper().getRecords().getMedications().add(medication);
        getDataWrapper().getAnnotatedRecords().getMedications().add(medication.clone(gson));
    }

    /**
     * Removes the annotated copy by index and the original by equality.
     */
    public void deleteAllergy(MedicareAllergy annotatedAllergy, MedicareAllergy originalAllergy) {
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(annotatedAllergy);
        getDataWrapper().getAnnotatedRecords().getAllergies().remove(indexInAnnotated);
        getDataWrapper().getRecords().getAllergies().remove(originalAllergy);
    }

    public void addAllergy(MedicareAllergy allergy) {
        getDataWrapper().getRecords().getAllergies().add(allergy);
        getDataWrapper().getAnnotatedRecords().getAllergies().add(allergy.clone(gson));
    }

    public void saveCondition(UnitedHealthcareCondition annotatedCondition, UnitedHealthcareCondition originalCondition) {
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getConditions().indexOf(annotatedCondition);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getConditions().add(originalCondition.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getConditions().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalCondition);
        }
    }

    public void addCondition(Condition condition) {
        getDataWrapper().getRecords().getConditions().add(condition);
        getDataWrapper().getAnnotatedRecords().getConditions().add(condition.clone(gson));
    }

    /**
     * The original is removed first, then the annotated copy at the index found before any change.
     */
    public void deleteImmunization(MedicareImmunization annotatedImmunization, MedicareImmunization originalImmunization) {
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(annotatedImmunization);
        getDataWrapper().getRecords().getImmunizations().remove(originalImmunization);
        if (indexInAnnotated != -1)
            getDataWrapper().getAnnotatedRecords().getImmunizations().remove(indexInAnnotated);
    }

    /**
     * There are two overloads, one for MedicareImmunization and one for
     * UnitedHealthcareImmunization. Which one runs depends on the static type of the arguments,
     * and both write to the same annotated list.
     */
    public void saveImmunization(MedicareImmunization annotatedImmunization, MedicareImmunization originalImmunization) {
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(annotatedImmunization);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getImmunizations().add(originalImmunization.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getImmunizations().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalImmunization);
        }
    }

    public void saveImmunization(UnitedHealthcareImmunization annotatedImmunization, UnitedHealthcareImmunization originalImmunization) {
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(annotatedImmunization);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getImmunizations().add(originalImmunization.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getImmunizations().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalImmunization);
        }
    }

    public void addImmunization(Immunization immunization) {
        getDataWrapper().getRecords().getImmunizations().add(immunization);
        getDataWrapper().getAnnotatedRecords().getImmunizations().add(immunization.clone(gson));
    }

    /**
     * Copies the billable period to the deduplicated condition and to each duplicate. Each
     * duplicate is found in the stored record conditions by hash, and duplicates that are not
     * found are skipped.
     */
    public void updateDuplicatedCondsFor(UnitedHealthcareCondition originalCondition, DeduplicatedCondition deduplicatedCondition) {
        List<Condition> originalConditions = getDataWrapper().getRecords().getConditions();

        //update the deduplicated record's edited fields
        deduplicatedCondition.setBillablePeriod(originalCondition.getBillablePeriod());
        //find any duplicates, and update their fields
        List<DeduplicatedCondition> duplicates = deduplicatedCondition.getDuplicates();
        for (DeduplicatedCondition duplicateCond : duplicates) {
            int index = originalConditions.indexOf(new HashCondition(duplicateCond.getHash()));
            if (index == -1) {
                continue;
            }
            originalConditions.get(index).dedupUpdateAnnotatedFields(originalCondition);
            duplicateCond.setBillablePeriod(originalCondition.getBillablePeriod());
        }
    }

    /**
     * Copies the serviced date to the deduplicated entry and then to each duplicate, found by hash
     * in deduplicatedList. As in the condition version, duplicates that are not found are skipped.
     */
    public void updateDuplicatedMedsFor(List<Medication> deduplicatedList, UnitedHealthcareMedication originalMedication, DeduplicatedMedication deduplicatedMedication) {
        //update the deduplicated record's edited fields
        deduplicatedMedication.setServicedDate(originalMedication.getServicedDate());
        //find any duplicates, and update their fields
        List<DeduplicatedMedication> duplicates = deduplicatedMedication.getDuplicates();
        for (DeduplicatedMedication duplicateMed : duplicates) {
            int index = deduplicatedList.indexOf(new HashMedication(duplicateMed.getHash()));

            if (index == -1) {
                Log.d(TAG, "index-" + index);
                continue;

            }

            deduplicatedList.get(index).dedupUpdateAnnotatedFields(originalMedication);
            duplicateMed.setServicedDate(originalMedication.getServicedDate());
        }
    }

    public void saveProvider(Provider annotatedProvider, Provider originalProvider) {
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getProviders().indexOf(annotatedProvider);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getProviders().add(originalProvider.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getProviders().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalProvider);
        }
    }

    /**
     * Drops all in-memory records and replaces them with an empty wrapper. Files on disk are left
     * as they are until the next store.
     */
    public void clear() {
        dataWrapper = null;
        dataWrapper = new UnitedHealthcareDataWrapper();
    }

    public void setDataWrapper(UnitedHealthcareDataWrapper unitedUnitedHealthcareDataWrapper) {
        this.dataWrapper = unitedUnitedHealthcareDataWrapper;
    }

    public void setUserId(String userId) {
        this.userid = userId;
    }
}
