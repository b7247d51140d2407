/*
 * Keeps one user's self-entered conditions, medications, allergies and immunizations in memory,
 * and saves them to or loads them from an encrypted per-user file. Callers set the user id first,
 * because both file paths are built from it. The add, save and delete methods all change the
 * lazily created wrapper, and store writes that wrapper out as JSON. getUnencryptedData reads the
 * current file, or, when only the legacy file exists, decrypts it, converts it, rewrites it in the
 * current format and deletes it. The dedup methods copy fields from one record onto each entry
 * whose hash matches a duplicate.
 */
package com.valdanix.ibb.api.self_entered;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.self_entered.SelfEnteredDataWrapper;
import com.valdanix.ibb.api.models.self_entered.SelfEnteredDataWrapperObfuscated;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.Medication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.joda.time.DateTime;

public class SelfEnteredDataManager {

    /**
     * Log tag for the debug lines written by store and the legacy upgrade path.
     */
    private static final String TAG = "MedicareMedication";

    /**
     * In-memory records, and the object every add, save and delete method changes; null until the
     * first getSelfEnteredDataWrapper call or a setter.
     */
    private SelfEnteredDataWrapper selfEnteredDataWrapper;

    private Gson gson;

    private File filesDir;

    private SharedPreferencesUtils sharedPreferencesUtils;

    /**
     * Folder name under filesDir that starts both the current and the legacy file path; set
     * through setUserId.
     */
    private String userid;

    public SelfEnteredDataManager(Gson gson, File filesDir, SharedPreferencesUtils sharedPreferencesUtils) {
        this.filesDir = filesDir;
        this.gson = gson;
        this.sharedPreferencesUtils = sharedPreferencesUtils;
    }

    /**
     * Creates an empty wrapper on first use so the edit methods never see a null wrapper; a later
     * setter call replaces it.
     */
    public SelfEnteredDataWrapper getSelfEnteredDataWrapper() {
        if (selfEnteredDataWrapper == null) {
            selfEnteredDataWrapper = new SelfEnteredDataWrapper();
        }
        return selfEnteredDataWrapper;
    }

    /**
     * Encrypts the wrapper's JSON into the current-format file through DataStore. The write is
     * skipped when the records are null, but the summary last-edited date is still saved. Any
     * exception, including a failed write, is printed and swallowed, so the caller gets no failure
     * signal.
     */
    public void store(AESEncrypter aesEncrypter) {
        try {
            // Same path that getUnencryptedData reads; the two must stay in step.
            File file = new File(filesDir, userid + "/my_records/self_entered_records.enc2");
            if (selfEnteredDataWrapper.getRecords() != null) {
                DataStore.encrypt(aesEncrypter, gson.toJson(selfEnteredDataWrapper, SelfEnteredDataWrapper.class).getBytes(), file);
            }
            Log.d(TAG, "thread=" + Thread.currentThread().getName());
            sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the decrypted records without putting them into the wrapper field. There are three
     * cases: the current file exists and is decrypted and parsed; neither file exists, which gives
     * a new empty wrapper; or only the legacy file exists and is migrated. Exceptions are rethrown
     * after the stream is closed.
     */
    public SelfEnteredDataWrapper getUnencryptedData(AESEncrypter aesEncrypter) throws Exception {
        DataInputStream dataInputStream = null;
        SelfEnteredDataWrapper result = null;
        try {
            File file = new File(filesDir, userid + "/my_records/self_entered_records.enc2");
            if (file.exists()) {
                String decrypted = DataStore.decrypt(aesEncrypter, file);
                result = gson.fromJson(decrypted, SelfEnteredDataWrapper.class);
            } else {
                File oldFile = new File(filesDir, userid + "/my_records/self_entered_records.enc");
                if (!oldFile.exists()) {
                    return new SelfEnteredDataWrapper();
                } else {
                    // The legacy file starts with a 4-byte big-endian length, followed by that
                    // many encrypted bytes. For example, a header of 0x00000100 makes readFully
                    // read 256 bytes.
                    dataInputStream = new DataInputStream(new FileInputStream(oldFile));
                    int length = dataInputStream.readInt();
                    byte[] buffer = new byte[length];
                    dataInputStream.readFully(buffer);
                    byte[] plainText = aesEncrypter.decrypt(buffer);
                    // When decryption returns null, nothing is migrated, the legacy file is kept
                    // and the method returns null.
                    if (plainText != null) {

                        // migrate the legacy cache to the new file, converting obfuscated records if there are any
                        String decrypted = new String(plainText);
                        SelfEnteredDataWrapperObfuscated wrapperObfuscated = gson.fromJson(decrypted, SelfEnteredDataWrapperObfuscated.class);
                        // If any of the four legacy lists is non-empty, each record is cloned into
                        // the current types. When all four are empty, the same text is parsed
                        // directly as the current wrapper.
                        if (wrapperObfuscated.getRecords().getMedications().size() > 0 ||
                                wrapperObfuscated.getRecords().getConditions().size() > 0 ||
                                wrapperObfuscated.getRecords().getAllergies().size() > 0 ||
                                wrapperObfuscated.getRecords().getImmunizations().size() > 0) {
                            Log.d(TAG, "upgrading from obfuscated to non obfuscated");

                            result = new SelfEnteredDataWrapper();

                            for (Allergy allergy : wrapperObfuscated.getRecords().getAllergies()) {
                                result.getRecords().getAllergies().add(allergy.clone(gson));
                            }
                            for (Immunization immunization : wrapperObfuscated.getRecords().getImmunizations()) {
                                result.getRecords().getImmunizations().add(immunization.clone(gson));
                            }
                            for (Condition condition : wrapperObfuscated.getRecords().getConditions()) {
                                result.getRecords().getConditions().add(condition.clone(gson));
                            }
                            for (Medication medication : wrapperObfuscated.getRecords().getMedications()) {
                                result.getRecords().getMedications().add(medication.clone(gson));
                            }

                            // Re-serialises the converted records so that the text written below
                            // is in the current format, not the legacy JSON.
                            decrypted = gson.toJson(result, SelfEnteredDataWrapper.class);
                        } else {
                            result = gson.fromJson(decrypted, SelfEnteredDataWrapper.class);
                        }
                        // The new file is written before the legacy one is deleted. If encrypt
                        // throws, the delete is never reached and the legacy file stays for the
                        // next call.
                        DataStore.encrypt(aesEncrypter, decrypted.getBytes(), file);
                        oldFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Only the legacy branch opens a stream here, so this close matters only on that path.
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Removes the first entry equal to med; the list is unchanged when none matches.
     */
    public void deleteMedication(Medication med) {
        getSelfEnteredDataWrapper().getRecords().getMedications().remove(med);
    }

    /**
     * Looks up medication by equals. When it is found, the stored entry stays in place and takes
     * editMedication's annotated fields; otherwise the result of editMedication.clone(gson) is
     * appended, not editMedication itself. For example, with [m1, m2] and medication equal to m2,
     * index 1 is updated in place.
     */
    public void saveMedication(Medication medication, Medication editMedication) {
        final int currentMedicationIndex = getSelfEnteredDataWrapper().getRecords().getMedications().indexOf(medication);
        if (currentMedicationIndex == -1) {
            getSelfEnteredDataWrapper().getRecords().getMedications().add(editMedication.clone(gson));
        } else {
            getSelfEnteredDataWrapper().getRecords().getMedications().get(currentMedicationIndex).copyAnnotatedFieldsOnlyFrom(editMedication);
        }
    }

    /**
     * Appends the given object itself, with no lookup, unlike saveMedication.
     */
    public void addMedication(Medication medication) {
        getSelfEnteredDataWrapper().getRecords().getMedications().add(medication);
    }

    public void deleteAllergy(Allergy allergy) {
        getSelfEnteredDataWrapper().getRecords().getAllergies().remove(allergy);
    }

    /**
     * Same update-or-append pattern as saveMedication, for allergies.
     */
    public void saveAllergy(Allergy allergy, Allergy editAllergy) {
        final int currentAllergyIndex = getSelfEnteredDataWrapper().getRecords().getAllergies().indexOf(allergy);
        if (currentAllergyIndex == -1) {
            getSelfEnteredDataWrapper().getRecords().getAllergies().add(editAllergy.clone(gson));
        } else {
            getSelfEnteredDataWrapper().getRecords().getAllergies().get(currentAllergyIndex).copyAnnotatedFieldsOnlyFrom(editAllergy);
        }
    }

    public void addAllergy(Allergy allergy) {
        getSelfEnteredDataWrapper().getRecords().getAllergies().add(allergy);
    }

    public void deleteCondition(Condition condition) {
        getSelfEnteredDataWrapper().getRecords().getConditions().remove(condition);
    }

    /**
     * Same update-or-append pattern as saveMedication, for conditions.
     */
    public void saveCondition(Condition condition, Condition editCondition) {
        final int currentConditionIndex = getSelfEnteredDataWrapper().getRecords().getConditions().indexOf(condition);
        if (currentConditionIndex == -1) {
            getSelfEnteredDataWrapper().getRecords().getConditions().add(editCondition.clone(gson));
        } else {
            getSelfEnteredDataWrapper().getRecords().getConditions().get(currentConditionIndex).copyAnnotatedFieldsOnlyFrom(editCondition);
        }
    }

    public void addCondition(Condition condition) {
        getSelfEnteredDataWrapper().getRecords().getConditions().add(condition);
    }

    public void deleteImmunization(Immunization immunization) {
        getSelfEnteredDataWrapper().getRecords().getImmunizations().remove(immunization);
    }

    /**
     * Same update-or-append pattern as saveMedication, for immunizations.
     */
    public void saveImmunization(Immunization immunization, Immunization editImmunization) {
        final int currentImmunizationIndex = getSelfEnteredDataWrapper().getRecords().getImmunizations().indexOf(immunization);
        if (currentImmunizationIndex == -1) {
            getSelfEnteredDataWrapper().getRecords().getImmunizations().add(editImmunization.clone(gson));
        } else {
            getSelfEnteredDataWrapper().getRecords().getImmunizations().get(currentImmunizationIndex).copyAnnotatedFieldsOnlyFrom(editImmunization);
        }
    }

    public void addImmunization(Immunization immunization) {
        getSelfEnteredDataWrapper().getRecords().getImmunizations().add(immunization);
    }

    /**
     * Gives editCondition the original's billable period. Then, for each duplicate, it finds the
     * stored condition with the matching hash, copies the original's fields onto it through
     * dedupUpdateAnnotatedFields, and gives the duplicate the same billable period.
     */
    public void updateDuplicatedCondsFor(Condition original, DeduplicatedCondition editCondition) {
        List<Condition> list = getSelfEnteredDataWrapper().getRecords().getConditions();
        editCondition.setBillablePeriod(original.getBillablePeriod());
        for (DeduplicatedCondition condition : editCondition.getDuplicates()) {
            // ArrayList.indexOf calls the probe's equals against each entry, so a match depends on
            // HashCondition's equals accepting a Condition.
            final int index = list.indexOf(new HashCondition(condition.getHash()));
            if (index == -1) continue; // not found
            list.get(index).dedupUpdateAnnotatedFields(original);
            condition.setBillablePeriod(original.getBillablePeriod());
        }
    }

    /**
     * Works on the list the caller passes in, not on the wrapper. As in the condition version, a
     * hash that is not found is skipped, so later duplicates are still updated.
     */
    public void updateDuplicatedMedsFor(List<Medication> list, Medication original, DeduplicatedMedication editMedication) {
        editMedication.setServicedDate(original.getServicedDate());
        for (DeduplicatedMedication duplicate : editMedication.getDuplicates()) {
            // Same hash-probe lookup as the condition version, relying on HashMedication's equals.
            final int index = list.indexOf(new HashMedication(duplicate.getHash()));

            if (index == -1) {
                Log.d(TAG, "index-" + index);
                continue;
            }; // not found

            list.get(index).dedupUpdateAnnotatedFields(original);
            editMedication.setServicedDate(original.getServicedDate());
        }
    }

    /**
     * Leaves an empty wrapper rather than null, so later edits start from no records.
     */
    public void clear() {
        selfEnteredDataWrapper = null;
        selfEnteredDataWrapper = new SelfEnteredDataWrapper();
    }

    /**
     * Same effect as setSelfEnteredDataWrapper; a null argument is replaced by an empty wrapper on
     * the next getSelfEnteredDataWrapper call.
     */
    public void setDataWrapper(SelfEnteredDataWrapper wrapper) {
        selfEnteredDataWrapper = wrapper;
    }

    public void setSelfEnteredDataWrapper(SelfEnteredDataWrapper dataWrapper) {
        selfEnteredDataWrapper = dataWrapper;
    }

    /**
     * Must be called before store or getUnencryptedData, because both build their file paths from
     * this value.
     */
    public void setUserId(String userid) {
        this.userid = userid;
    }
}
