/*
 * Keeps one TricareDataWrapper in memory, loads it from and saves it to an encrypted file for each
 * user, and edits its two parallel collections: the raw records and the annotated copy. The file
 * path is built from userid, so setUserId should be called before store,
 * storeAndDontUpdateSavedTime or getUnencryptedData; with a null userid the path segment becomes
 * "null". Add methods append to both collections, save methods merge edits into the annotated one,
 * and most delete methods remove from both. Loading also moves the older length-prefixed file
 * format over to the current format.
 */
package com.valdanix.ibb.api.tricare;

import com.google.gson.Gson;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.tricare.TricareDataWrapper;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.models.TricareAllergy;
import com.valdanix.ibb.models.TricareCondition;
import com.valdanix.ibb.models.TricareImmunization;
import com.valdanix.ibb.models.TricareMedication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.joda.time.DateTime;

public class TricareDataManager {
    /**
     * Root directory; data lives at filesDir/userid/my_records/ under the file names used below.
     */
    private File filesDir;
    private Gson gson;
    /**
     * Stays null until getDataWrapper or setDataWrapper runs. Both store methods read this field
     * directly, so calling them first throws a NullPointerException.
     */
    private TricareDataWrapper dataWrapper;
    private SharedPreferencesUtils sharedPreferencesUtils;
    private String userid;

    public TricareDataManager(File filesDir, Gson gson, SharedPreferencesUtils sharedPreferencesUtils) {
        this.filesDir = filesDir;
        this.gson = gson;
        this.sharedPreferencesUtils = sharedPreferencesUtils;
    }

    /**
     * Creates an empty wrapper on first use, so the edit methods below never see a null wrapper.
     */
    public TricareDataWrapper getDataWrapper() {
        if (dataWrapper == null) {
            dataWrapper = new TricareDataWrapper();
        }
        return dataWrapper;
    }

    /**
     * Writes the wrapper only when it has records, but the summary last-edited date is updated
     * even when nothing was written. Any exception is passed on to the caller.
     */
    public void store(AESEncrypter encrypter) {
        try {
            File dstFile = new File(filesDir, userid + "/my_records/tricare_records.enc2");
            // A wrapper whose records are null is not written, and any file already on disk stays
            // as it was.
            if (dataWrapper.getRecords() != null) {
                DataStore.encrypt(encrypter, gson.toJson(dataWrapper, TricareDataWrapper.class).getBytes(), dstFile);
            }

            // This runs after the write, so a failed encrypt throws before the last-edited date
            // changes.
            sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the same file as store but leaves the last-edited date alone. Unlike store, it only
     * prints an exception, so the caller cannot tell that a write failed.
     */
    public void storeAndDontUpdateSavedTime(AESEncrypter encrypter) {
        try {
            File dstFile = new File(filesDir, userid + "/my_records/tricare_records.enc2");
            if (dataWrapper.getRecords() != null) {
                DataStore.encrypt(encrypter, gson.toJson(dataWrapper, TricareDataWrapper.class).getBytes(), dstFile);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the .enc2 file first and falls back to the legacy .enc file. If neither exists, or if
     * any step throws, it returns a new empty wrapper, so the caller cannot tell a missing file
     * from a failed decrypt. It returns null only when the legacy decrypt yields null.
     */
    public TricareDataWrapper getUnencryptedData(AESEncrypter encrypter) {
        DataInputStream in = null;
        try {
            File dataFile = new File(filesDir, userid + "/my_records/tricare_records.enc2");
            if (dataFile.exists()) {
                String data = DataStore.decrypt(encrypter, dataFile);
                TricareDataWrapper result = gson.fromJson(data,
                        TricareDataWrapper.class);
                return result;
            } else {
                File legacyFile = new File(filesDir, userid + "/my_records/tricare_records.enc");
                if (legacyFile.exists()) {
                    in = new DataInputStream(new FileInputStream(
                            legacyFile));
                    // Legacy layout: a big-endian int giving the ciphertext length, then that many
                    // bytes. If the file is shorter, readFully throws and the catch returns an
                    // empty wrapper.
                    int size = in.readInt();
                    byte[] encData = new byte[size];
                    in.readFully(encData);
                    byte[] decData = encrypter.decrypt(encData);
                    TricareDataWrapper result = null;
                    if (decData != null) {
                        String data = new String(decData);
                        result = gson.fromJson(data,
                                TricareDataWrapper.class);
                        // migrate the legacy file to the new format
                        DataStore.encrypt(encrypter, data.getBytes(), dataFile);
                        // The delete runs only after the new file was written. If encrypt throws,
                        // the legacy file stays and the migration is tried again on the next load.
                        legacyFile.delete();
                    }
                    return result;
                }
                return new TricareDataWrapper();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new TricareDataWrapper();
        } finally {
            // Only the legacy path opens this stream, and errors on close are ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    //meds
    public void deleteMedication(TricareMedication annotatedMedication, TricareMedication originalMedication) {
        // The annotated item must be in the list: otherwise indexOf gives -1, remove(-1) throws,
        // and neither list changes. The raw record is then removed by equals, and a missing record
        // is ignored.
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getMedications().indexOf(annotatedMedication);
        getDataWrapper().getAnnotatedRecords().getMedications().remove(indexInAnnotated);
        getDataWrapper().getRecords().getMedications().remove(originalMedication);
    }

    public void saveMedication(TricareMedication annotatedMedication, TricareMedication originalMedication) {
        // Found by equals in the annotated list. For example, a medication not yet annotated gives
        // -1, so a gson clone of the original is appended. An existing entry keeps its record
        // fields and takes only the annotated fields.
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getMedications().indexOf(annotatedMedication);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getMedications().add(originalMedication.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getMedications().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalMedication);
        }
    }

    public void addMedication(TricareMedication medication) {
        // The same object goes into records and a gson clone goes into the annotated list, so the
        // two lists grow in step.
        getDataWrapper().getRecords().getMedications().add(medication);
        getDataWrapper().getAnnotatedRecords().getMedications().add(medication.clone(gson));
    }

    public void deleteAllergy(TricareAllergy annotatedAllergy, TricareAllergy originalAllergy) {
        // Same rule as deleteMedication: a missing annotated allergy throws before the raw list is
        // touched.
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(annotatedAllergy);
        getDataWrapper().getAnnotatedRecords().getAllergies().remove(indexInAnnotated);
        getDataWrapper().getRecords().getAllergies().remove(originalAllergy);
    }

    public void saveAllergy(TricareAllergy annotatedAllergy, TricareAllergy originalAllergy) {
        // Same merge-or-append rule as saveMedication, applied to allergies.
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(annotatedAllergy);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getAllergies().add(originalAllergy.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getAllergies().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalAllergy);
        }
    }

    public void addAllergy(TricareAllergy allergy) {
        getDataWrapper().getRecords().getAllergies().add(allergy);
        getDataWrapper().getAnnotatedRecords().getAllergies().add(allergy.clone(gson));
    }


    public void deleteCondition(TricareCondition annotatedCondition, TricareCondition originalCondition) {
        // Same rule as deleteMedication: the annotated condition must be present or remove(-1)
        // throws.
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getConditions().indexOf(annotatedCondition);
        getDataWrapper().getAnnotatedRecords().getConditions().remove(indexInAnnotated);
        getDataWrapper().getRecords().getConditions().remove(originalCondition);
    }

    public void saveCondition(TricareCondition annotatedCondition, TricareCondition originalCondition) {
        // Same merge-or-append rule as saveMedication, applied to conditions.
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getConditions().indexOf(annotatedCondition);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getConditions().add(originalCondition.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getConditions().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalCondition);
        }
    }

    public void addCondition(TricareCondition condition) {
        getDataWrapper().getRecords().getConditions().add(condition);
        getDataWrapper().getAnnotatedRecords().getConditions().add(condition.clone(gson));
    }

    public void deleteImmunization(TricareImmunization annotatedImmunization, TricareImmunization originalImmunization) {
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(annotatedImmunization);
        // Unlike the other deletes, the raw record is removed first and a missing annotated entry
        // is skipped instead of throwing.
        getDataWrapper().getRecords().getImmunizations().remove(originalImmunization);
        if (indexInAnnotated != -1)
            getDataWrapper().getAnnotatedRecords().getImmunizations().remove(indexInAnnotated);
    }

    public void saveImmunization(TricareImmunization annotatedImmunization, TricareImmunization originalImmunization) {
        // Same merge-or-append rule as saveMedication, applied to immunizations.
        int indexInAnnotated = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(annotatedImmunization);
        if (indexInAnnotated == -1) {
            //this is a brand new record, add to annotated list
            getDataWrapper().getAnnotatedRecords().getImmunizations().add(originalImmunization.clone(gson));
        } else {
            //this record has been edited, so only edit the annotations field, do not overwrite the whole record
            getDataWrapper().getAnnotatedRecords().getImmunizations().get(indexInAnnotated).copyAnnotatedFieldsOnlyFrom(originalImmunization);
        }
    }

    public void addImmunization(TricareImmunization immunization) {
        getDataWrapper().getRecords().getImmunizations().add(immunization);
        getDataWrapper().getAnnotatedRecords().getImmunizations().add(immunization.clone(gson));
    }

    /**
     * Searches the caller's deduplicatedList, not the wrapper's records. Each duplicate is found
     * by indexOf with a HashMedication built from its hash, so matching depends on how equals
     * compares that probe with the list entries.
     */
    public void updateDuplicatedMedsFor(List<Medication> deduplicatedList, TricareMedication originalMedication, DeduplicatedMedication deduplicatedMedication) {
        //update the deduplicated record's edited fields
        deduplicatedMedication.setServicedDate(originalMedication.getServicedDate());
        //find any duplicates, and update their fields
        List<DeduplicatedMedication> duplicates = deduplicatedMedication.getDuplicates();
        for (DeduplicatedMedication duplicateMed : duplicates) {
            int index = deduplicatedList.indexOf(new HashMedication(duplicateMed.getHash()));
            // A duplicate with no match is skipped and keeps its old serviced date, because the
            // date is copied only after a match.
            if (index == -1) {
                continue;
            }
            deduplicatedList.get(index).dedupUpdateAnnotatedFields(originalMedication);
            duplicateMed.setServicedDate(originalMedication.getServicedDate());
        }
    }

    public void updateDuplicatedCondsFor(TricareCondition originalCondition, DeduplicatedCondition deduplicatedCondition) {
        // Unlike the medication version, this edits the wrapper's raw records in place, so
        // getRecords must not be null here.
        List<Condition> originalConditions = getDataWrapper().getRecords().getConditions();
        //update the deduplicated record's edited fields
        deduplicatedCondition.setBillablePeriod(originalCondition.getBillablePeriod());
        //find any duplicates, and update their fields
        List<DeduplicatedCondition> duplicates = deduplicatedCondition.getDuplicates();
        for (DeduplicatedCondition duplicateCond : duplicates) {
            // The probe is a HashCondition built from the duplicate's hash. The list entry it
            // matches gets the annotated fields, then the duplicate gets the billable period.
            int index = originalConditions.indexOf(new HashCondition(duplicateCond.getHash()));
            if (index == -1) {
                continue;
            }
            originalConditions.get(index).dedupUpdateAnnotatedFields(originalCondition);
            duplicateCond.setBillablePeriod(originalCondition.getBillablePeriod());
        }
    }

    public void saveProvider(Provider annotatedProvider, Provider originalProvider) {
        // Same merge-or-append rule as saveMedication, applied to providers. There is no matching
        // add or delete for providers.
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
     * Replaces the in-memory wrapper. A null value here makes getDataWrapper create a new empty
     * wrapper, but the store methods would throw.
     */
    public void setDataWrapper(TricareDataWrapper dataWrapper) {
        this.dataWrapper = dataWrapper;
    }

    public void setUserId(String userId) {
        this.userid = userId;
    }
}
