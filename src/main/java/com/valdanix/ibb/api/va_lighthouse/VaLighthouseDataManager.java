/*
 * Keeps one user's VA Lighthouse record wrapper in memory and moves it to and from encrypted files
 * under filesDir/userid/my_records. The wrapper is created lazily by getDataWrapper, or replaced
 * through setDataWrapper and clear. The save methods merge edited records into its annotated
 * lists. The dedup methods push values from one record onto the records listed as its duplicates.
 * setUserId must be called before any file method, because every path is built from userid, and a
 * null id becomes the directory name "null". getUnencryptedData returns a wrapper but does not
 * install it as the held one.
 */
package com.valdanix.ibb.api.va_lighthouse;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseAllergy;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseCondition;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseDataWrapper;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseImmunization;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseMedication;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.Medication;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class VaLighthouseDataManager {

    private File filesDir;
    /**
     * Set only through setUserId and read at call time by every file method, so changing it sends
     * later reads and writes to another folder.
     */
    private String userid;
    /**
     * Null until getDataWrapper, setDataWrapper or clear runs; store and
     * storeAndDontUpdateSavedTime read this field directly rather than through getDataWrapper.
     */
    private VaLighthouseDataWrapper dataWrapper;
    /**
     * Injected Gson used for the records file and for cloning in the save methods;
     * storeObservations builds its own instead.
     */
    private Gson gson;
    private SharedPreferencesUtils sharedPreferencesUtils;

    public VaLighthouseDataManager(Gson gson, File filesDir, SharedPreferencesUtils sharedPreferencesUtils) {
        this.filesDir = filesDir;
        this.gson = gson;
        this.sharedPreferencesUtils = sharedPreferencesUtils;
    }

    /**
     * Lazily creates an empty wrapper so the save and dedup methods never see a null wrapper;
     * later calls return the same instance until clear or setDataWrapper replaces it.
     */
    public VaLighthouseDataWrapper getDataWrapper() {
        if(dataWrapper == null) {
            dataWrapper = new VaLighthouseDataWrapper();
        }
        return dataWrapper;
    }

    /**
     * Serializes the whole wrapper to JSON, encrypts it over the records file and stamps the
     * summary last-edited date, but only when the wrapper has records; unlike the other write
     * methods, failures are rethrown unchecked.
     */
    public void store(AESEncrypter encrypter, Data data) {
        try {
            File f_date = new File(filesDir, userid + "/my_records/va_lighthouse_records.enc");
            // Throws NullPointerException when no wrapper was ever created; the catch below
            // passes it on to the caller, and nothing is written.
            if(dataWrapper.getRecords() != null) {
                DataStore.encrypt(encrypter, gson.toJson(dataWrapper, VaLighthouseDataWrapper.class).getBytes(), f_date);
                // Stamped only after encrypt returns, so a failed write leaves the previous date
                // in place.
                sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Writes data's health data as JSON to a separate encrypted observations file and stamps the
     * last-edited date; null data does nothing, and errors are printed and swallowed, so the
     * caller gets no failure signal.
     */
    public void storeObservations(AESEncrypter encrypter, Data data) {

        if(data != null) {
            try {
                File f = new File(filesDir, userid + "/my_records/key_va_lighthouse_observations");
                // createNewFile throws IOException when the my_records folder does not exist,
                // which lands in the catch and skips the write.
                if(!f.exists()) {
                    f.createNewFile();
                }

                DataStore.encrypt(encrypter, new Gson().toJson(data.getHealthData(), HealthData.class).getBytes(), f);
                sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same write as store, but the last-edited date stays as it was; exceptions, including the one
     * from a null wrapper, are printed and swallowed instead of rethrown.
     */
    public void storeAndDontUpdateSavedTime(AESEncrypter encrypter) {
        try {
            File f_date = new File(filesDir, userid + "/my_records/va_lighthouse_records.enc");
            if(dataWrapper.getRecords() != null) {
                DataStore.encrypt(encrypter, gson.toJson(dataWrapper, VaLighthouseDataWrapper.class).getBytes(), f_date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts and parses the records file into a new wrapper without touching the held one; a
     * missing file or any decrypt or parse failure yields an empty wrapper, so callers cannot tell
     * a missing file from an unreadable one.
     */
    public VaLighthouseDataWrapper getUnencryptedData(AESEncrypter encrypter) {

        File file;
        String jsonStr;
        VaLighthouseDataWrapper aetnaWrapper = new VaLighthouseDataWrapper();
        try {
            file = new File(filesDir, userid + "/my_records/va_lighthouse_records.enc");

            if(file.exists()) {
                jsonStr = DataStore.decrypt(encrypter, file);
                aetnaWrapper = gson.fromJson(jsonStr, VaLighthouseDataWrapper.class);
            }
            return aetnaWrapper;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aetnaWrapper;
    }

    /**
     * Finds the target by the model's equals; a miss appends a clone of medToCopyFrom (not
     * medToSaveTo), and a hit copies only the annotated fields onto the stored entry, leaving its
     * other fields as they were.
     */
    public void saveMedication(VaLighthouseMedication medToSaveTo, VaLighthouseMedication medToCopyFrom) {
        int index = getDataWrapper().getAnnotatedRecords().getMedications().indexOf(medToSaveTo);
        if(index == -1) {
            VaLighthouseMedication newMed = medToCopyFrom.clone(gson);
            getDataWrapper().getAnnotatedRecords().getMedications().add(newMed);
        } else {
            getDataWrapper().getAnnotatedRecords().getMedications().get(index).copyAnnotatedFieldsOnlyFrom(medToCopyFrom);
        }
    }

    /**
     * Same merge rule as saveMedication, applied to the annotated conditions list.
     */
    public void saveCondition(VaLighthouseCondition condToSaveTo, VaLighthouseCondition condToCopyFrom) {
        int index = getDataWrapper().getAnnotatedRecords().getConditions().indexOf(condToSaveTo);
        if(index == -1) {
            VaLighthouseCondition newCond = condToCopyFrom.clone(gson);
            getDataWrapper().getAnnotatedRecords().getConditions().add(newCond);
        } else {
            getDataWrapper().getAnnotatedRecords().getConditions().get(index).copyAnnotatedFieldsOnlyFrom(condToCopyFrom);
        }
    }

    /**
     * Same merge rule as saveMedication, applied to the annotated immunizations list.
     */
    public void saveImmunization(VaLighthouseImmunization immToSaveTo, VaLighthouseImmunization immToCopyFrom) {
        int index = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(immToSaveTo);
        if(index == -1) {
            VaLighthouseImmunization newImm = immToCopyFrom.clone(gson);
            getDataWrapper().getAnnotatedRecords().getImmunizations().add(newImm);
        } else {
            getDataWrapper().getAnnotatedRecords().getImmunizations().get(index).copyAnnotatedFieldsOnlyFrom(immToCopyFrom);
        }
    }

    /**
     * Same merge rule as saveMedication, applied to the annotated allergies list.
     */
    public void saveAllergy(VaLighthouseAllergy allergyToSaveTo, VaLighthouseAllergy allergyToCopyFrom) {
        int index = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(allergyToSaveTo);
        if(index == -1) {
            VaLighthouseAllergy newAllergy = allergyToCopyFrom.clone(gson);
            getDataWrapper().getAnnotatedRecords().getAllergies().add(newAllergy);
        } else {
            getDataWrapper().getAnnotatedRecords().getAllergies().get(index).copyAnnotatedFieldsOnlyFrom(allergyToCopyFrom);
        }
    }

    /**
     * Sets dedupMed's serviced date from medication and copies medication's annotated fields onto
     * each entry in medications whose hash matches one of dedupMed's duplicates; duplicates whose
     * hash is not in the list are skipped silently.
     */
    public void updateDuplicatedMedsFor(List<Medication> medications, VaLighthouseMedication medication, DeduplicatedMedication dedupMed) {
        dedupMed.setServicedDate(medication.getServicedDate());
        for (DeduplicatedMedication dedupedMedDupe: dedupMed.getDuplicates()) {
            // indexOf calls equals on this hash-only HashMedication, so the match is decided by
            // that class, and only the first matching entry is updated.
            int dupeMedIndex = medications.indexOf(new HashMedication(dedupedMedDupe.getHash()));
            if(dupeMedIndex == -1) {
                continue;
            }
            Medication dupeMed = medications.get(dupeMedIndex);
            dupeMed.dedupUpdateAnnotatedFields(medication);
            dedupMed.setServicedDate(medication.getServicedDate());
        }
    }

    /**
     * Like updateDuplicatedMedsFor, but it searches the held wrapper's record conditions and also
     * copies the billable period onto each duplicate that was found; a duplicate missing from the
     * list keeps its old period.
     */
    public void updateDuplicatedCondsFor(VaLighthouseCondition condition, DeduplicatedCondition dedupCondition) {
        List<Condition> conditions = getDataWrapper().getRecords().getConditions();
        dedupCondition.setBillablePeriod(condition.getBillablePeriod());
        for (DeduplicatedCondition dedupedCondDupe: dedupCondition.getDuplicates()) {
            int dupeCondIndex = conditions.indexOf(new HashCondition(dedupedCondDupe.getHash()));
            if(dupeCondIndex == -1) {
                continue;
            }
            Condition dupeCond = conditions.get(dupeCondIndex);
            dupeCond.dedupUpdateAnnotatedFields(condition);
            dedupedCondDupe.setBillablePeriod(condition.getBillablePeriod());
        }
    }

    /**
     * Swaps in a fresh empty wrapper; nothing on disk is changed here.
     */
    public void clear() {
        dataWrapper = null;
        dataWrapper = new VaLighthouseDataWrapper();
    }

    public void setDataWrapper(VaLighthouseDataWrapper dataWrapper) {
        this.dataWrapper = dataWrapper;
    }

    public void setUserId(String userid) {
        this.userid = userid;
    }
}
