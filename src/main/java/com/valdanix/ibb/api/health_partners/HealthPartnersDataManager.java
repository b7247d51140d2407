/*
 * Keeps one user's health-partner records in memory and saves them as encrypted JSON in a per-user
 * folder. The wrapper holds two parallel collections: raw records as received, and annotated
 * records that the user edits. Add methods put the object into the raw list and a clone(gson) of
 * it into the annotated list. Save methods find the original in the annotated list by equals, then
 * either copy its annotated fields or append a clone. setUserId has to run before store or
 * getUnencryptedData, since both build paths from userid and a null id becomes the folder name
 * "null".
 */
package com.valdanix.ibb.api.health_partners;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.health_partners.HealthPartnersDataWrapper;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.HealthPartnersAllergyIntolerance;
import com.valdanix.ibb.models.HealthPartnersCondition;
import com.valdanix.ibb.models.HealthPartnersImmunization;
import com.valdanix.ibb.models.HealthPartnersMedication;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class HealthPartnersDataManager {
    private static final String TAG = HealthPartnersDataManager.class.getSimpleName();
    private Gson gson;
    /**
     * Shared state for every edit method. It stays null until getDataWrapper, setDataWrapper or
     * clear assigns it.
     */
    private HealthPartnersDataWrapper dataWrapper;
    private File filesDir;
    /**
     * Used only as a path segment under filesDir; see setUserId.
     */
    private String userid;
    private SharedPreferencesUtils sharedPreferencesUtils;

    public HealthPartnersDataManager(Gson gson, File fileDir, SharedPreferencesUtils sharedPreferencesUtils){
        this.filesDir = fileDir;
        this.gson = gson;
        this.sharedPreferencesUtils = sharedPreferencesUtils;
    }

    /**
     * Every edit method reaches the wrapper through here, so an edit made before any load works on
     * a fresh empty wrapper instead of failing on null.
     */
    public HealthPartnersDataWrapper getDataWrapper() {
        if (dataWrapper == null) {
            dataWrapper = new HealthPartnersDataWrapper();
        }
        return dataWrapper;
    }

    /**
     * Writes the partner records and the key observations to two separate encrypted files. Any
     * exception is passed on to the caller.
     */
    public void store(AESEncrypter aesEncrypter, Data data) {
        try {
           // if health partner data is present
            if (dataWrapper != null && dataWrapper.getRecords() != null) {
                // Same relative path that getUnencryptedData reads. createNewFile throws an
                // IOException if the user's my_records folder is missing, and that exception is
                // wrapped below.
                File file = new File(this.filesDir, this.userid+"/my_records/health_partners_records.enc");
                if(!file.exists()){
                    file.createNewFile();
                }

                // Uses the injected Gson, which getUnencryptedData also uses to parse the file
                // back.
                String json = gson.toJson(dataWrapper, HealthPartnersDataWrapper.class);
                DataStore.encrypt(aesEncrypter, json.getBytes(), file);
                // The edit date is stamped once per file written, so it is stamped twice when both
                // partner data and observations are present.
                sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
            }
            Log.d(TAG, "thread=" + Thread.currentThread().getName());
            // if key epic data is present
            if (data != null) {
                // Nothing in this class reads this file back; it is separate from the partner
                // records file.
                File f_key_epic_observations = new File(filesDir, userid + "/my_records/key_epic_observations");
                if (!f_key_epic_observations.exists()) {
                    f_key_epic_observations.createNewFile();
                }
                // A default Gson is built here instead of using the injected field, so the
                // injected instance's settings do not apply to this JSON.
                Gson gson = new Gson();
                String json = gson.toJson(data.getHealthData(), HealthData.class);
                DataStore.encrypt(aesEncrypter, json.getBytes(), f_key_epic_observations);
                sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
            }
            Log.d(TAG, "thread=" + Thread.currentThread().getName());
        } catch (Exception e) {
            // Checked failures from file creation and encryption surface as a RuntimeException
            // whose cause is the original exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the file does not exist, where HpDataManager returns an empty wrapper. The
     * result is not installed as the current wrapper; the caller passes it to setDataWrapper.
     */
    public HealthPartnersDataWrapper getUnencryptedData(AESEncrypter encrypter) throws Exception {
        HealthPartnersDataWrapper hpDataWrapper = null;
        File f_health_partners = new File(this.filesDir, this.userid+"/my_records/health_partners_records.enc");
        if(f_health_partners.exists()){
            String data = DataStore.decrypt(encrypter, f_health_partners);
            hpDataWrapper = gson.fromJson(data, HealthPartnersDataWrapper.class);
        }
        return hpDataWrapper;
    }

    /* ---------------------- Medications --------------------- */
    public void saveMedication(HealthPartnersMedication original, HealthPartnersMedication modified) {
        // The lookup is made in the annotated list, so a match depends on the model's equals, not
        // on object identity.
        List<Medication> medications = getDataWrapper().getAnnotatedRecords().getMedications();
        int index = medications.indexOf(original);
        // A miss (-1) means the entry has no annotated copy yet, so clone(gson) of modified is
        // appended rather than modified itself. On a hit, only the annotated fields of the stored
        // entry are overwritten.
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getMedications().add(modified.clone(gson));
        } else {
            ((HealthPartnersMedication)medications.get(index)).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /**
     * The raw list keeps the caller's object while the annotated list gets a clone, so user
     * annotations go onto the clone.
     */
    public void addMedication(Medication med) {
        getDataWrapper().getRecords().getMedications().add(med);
        getDataWrapper().getAnnotatedRecords().getMedications().add(med.clone(gson));
    }

    /* ---------------------- Allergies --------------------- */
    public void deleteAllergy(HealthPartnersAllergyIntolerance allergyForIndex, HealthPartnersAllergyIntolerance allergyForDelete) {
        // If allergyForIndex is not in the annotated list, indexOf gives -1 and remove(-1) throws
        // IndexOutOfBoundsException before the raw list is touched.
        int index = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(allergyForIndex);
        getDataWrapper().getAnnotatedRecords().getAllergies().remove(index);
        // Removal here is by equals (remove(Object)) and does nothing if no entry matches.
        getDataWrapper().getRecords().getAllergies().remove(allergyForDelete);

    }

    public void saveAllergy(HealthPartnersAllergyIntolerance original, HealthPartnersAllergyIntolerance modified) {
        // The list is raw-typed, so the hit branch casts to HealthPartnersAllergyIntolerance
        // before copying.
        List allergies = getDataWrapper().getAnnotatedRecords().getAllergies();
        int index = allergies.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getAllergies().add(modified.clone(gson));
        } else {
            ((HealthPartnersAllergyIntolerance)allergies.get(index)).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    public void addAllergy(HealthPartnersAllergyIntolerance allergy) {
        getDataWrapper().getRecords().getAllergies().add(allergy);
        getDataWrapper().getAnnotatedRecords().getAllergies().add(allergy.clone(gson));
    }

    /* ---------------------- Conditions --------------------- */
    public void saveCondition(HealthPartnersCondition original, HealthPartnersCondition modified) {
        List<Condition> conditions = getDataWrapper().getAnnotatedRecords().getConditions();
        int index = conditions.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getConditions().add(modified.clone(gson));
        } else {
            // Condition declares copyAnnotatedFieldsOnlyFrom itself, so no cast is needed, unlike
            // medications and allergies.
            conditions.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    public void addCondition(Condition condition) {
        getDataWrapper().getRecords().getConditions().add(condition);
        getDataWrapper().getAnnotatedRecords().getConditions().add(condition.clone(gson));
    }

    /* ---------------------- Immunizations --------------------- */
    public void deleteImmunization(HealthPartnersImmunization annotatedImmunization, HealthPartnersImmunization recordImmunization) {
        // Here the raw entry is removed first. A missing annotated entry leaves the annotated list
        // as it is.
        int index = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(annotatedImmunization);
        getDataWrapper().getRecords().getImmunizations().remove(recordImmunization);
        if (index != -1)
            getDataWrapper().getAnnotatedRecords().getImmunizations().remove(index);
    }

    public void saveImmunization(HealthPartnersImmunization original, HealthPartnersImmunization modified) {
        List<Immunization> immunizations = getDataWrapper().getAnnotatedRecords().getImmunizations();
        int index = immunizations.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getImmunizations().add(modified.clone(gson));
        } else {
            immunizations.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    public void addImmunization(Immunization imm) {
        getDataWrapper().getRecords().getImmunizations().add(imm);
        getDataWrapper().getAnnotatedRecords().getImmunizations().add(imm.clone(gson));
    }

    /* ---------------------- Duplicates --------------------- */
    public void updateDuplicatedCondsFor(HealthPartnersCondition condition, DeduplicatedCondition parentDedupCondition) {
        // This searches the raw records list, not the annotated one. A match depends on equals
        // between a Condition and a HashCondition built from each duplicate's hash.
        List<Condition> conditions = getDataWrapper().getRecords().getConditions();
        // The parent's billable period is set before the loop, so it changes even when no
        // duplicate is found.
        parentDedupCondition.setBillablePeriod(condition.getBillablePeriod());
        for (DeduplicatedCondition dedupCondition : parentDedupCondition.getDuplicates()) {
            int index = conditions.indexOf(new HashCondition(dedupCondition.getHash()));
            if (index == -1) {
                continue;
            }
            Condition item = conditions.get(index);
            // Only matched duplicates receive the edited fields and the new billable period;
            // unmatched ones are skipped silently.
            item.dedupUpdateAnnotatedFields(condition);
            dedupCondition.setBillablePeriod(condition.getBillablePeriod());
        }
    }

    /**
     * The medications list is the list searched by hash.
     */
    public void updateDuplicatedMedsFor(List<Medication> medications, HealthPartnersMedication annotatedMed, DeduplicatedMedication parentDedupMed) {
        // The parent's serviced date is set first, so it is updated even if every duplicate lookup
        // misses.
        parentDedupMed.setServicedDate(annotatedMed.getServicedDate());
        for (DeduplicatedMedication dedupMed : parentDedupMed.getDuplicates()) {
            int index = medications.indexOf(new HashMedication(dedupMed.getHash()));
            // A missing hash is skipped, so later duplicates are still updated.
            if (index == -1) {
                Log.d(TAG, "index-" + index);
                continue;
            }
            Medication item = medications.get(index);
            item.dedupUpdateAnnotatedFields(annotatedMed);
            dedupMed.setServicedDate(annotatedMed.getServicedDate());
        }
    }

    /**
     * There is no add method for providers, so providers enter the annotated list only through the
     * append on a miss here.
     */
    public void saveProvider(Provider original, Provider modified) {

        List<Provider> providers = getDataWrapper().getAnnotatedRecords().getProviders();
        int index = providers.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getProviders().add(modified.clone(gson));
        } else {
            providers.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /**
     * The net result is a fresh empty wrapper, so later edits and store work on new state rather
     * than the previous user's data.
     */
    public void clear() {
        dataWrapper = null;
        dataWrapper = new HealthPartnersDataWrapper();
    }

    /**
     * Passing null makes store skip the partner file, and the next edit then gets an empty wrapper
     * from getDataWrapper.
     */
    public void setDataWrapper(HealthPartnersDataWrapper dataWrapper) {
        this.dataWrapper = dataWrapper;
    }

    /**
     * Needed before store or any read, because userid is only ever used to build file paths.
     */
    public void setUserId(String userId) {
        this.userid = userId;
    }
}
