/*
 * Keeps one in-memory VA record wrapper for the current user, created on first access, changed by
 * the save and dedup methods, and stored as Gson JSON encrypted under
 * filesDir/<userid>/my_records. setUserId must be called before any file method runs, because a
 * null userid becomes the folder name "null" in the path. Loading looks for va_records.enc2 first.
 * A legacy va_records.enc file, which holds a length-prefixed ciphertext, is read once, rewritten
 * as .enc2 and then deleted. getUnencryptedData returns a wrapper without keeping it, so callers
 * install the result with setDataWrapper.
 */
package com.valdanix.ibb.api.myhealthevet;

import com.google.gson.Gson;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.myhealthevet.VaDataWrapper;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.models.VaAllergy;
import com.valdanix.ibb.models.VaCondition;
import com.valdanix.ibb.models.VaImmunization;
import com.valdanix.ibb.models.VaMedication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.joda.time.DateTime;

/**
 * This class manages the Va records
 */
public class VaDataManager {


    //Gson
    private Gson gson;
    /**
     * Null until a getter, setDataWrapper or clear sets it; both store methods dereference it
     * directly, so it must be set before they are called.
     */
    private VaDataWrapper dataWrapper;
    private File filesDir;
    private String userid;
    private SharedPreferencesUtils sharedPreferencesUtils;

    /**
     * Constructor
     *
     * @param gson
     * @param filesDir
     */
    public VaDataManager(Gson gson, File filesDir, SharedPreferencesUtils sharedPreferencesUtils) {

        this.filesDir = filesDir;
        this.gson = gson;
        this.sharedPreferencesUtils = sharedPreferencesUtils;


    }

    /**
     * Same body as getMyHealtheVetDataWrapper; both hand out the same lazily created instance.
     */
    public VaDataWrapper getDataWrapper() {
        if (dataWrapper == null) {
            dataWrapper = new VaDataWrapper();
        }
        return dataWrapper;
    }

    public VaDataWrapper getMyHealtheVetDataWrapper() {
        if (dataWrapper == null) {
            dataWrapper = new VaDataWrapper();
        }
        return dataWrapper;
    }

    /**
     * Encrypts and stores the unencrypted va records
     *
     * @param encrypter
     */
    public void store(AESEncrypter encrypter) {

        try {


            File encryptedFile = new File(filesDir, userid + "/my_records/va_records.enc2");

            // Nothing is written when records are null, yet the last-edited date below is still
            // saved.
            if (dataWrapper.getRecords() != null) {
                DataStore.encrypt(encrypter, gson.toJson(dataWrapper, VaDataWrapper.class).getBytes(), encryptedFile);
            }

            sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());

        } catch (Exception e) {

            // Failures are rethrown unchecked, so the caller sees them, unlike
            // storeAndDontUpdateSavedTime.
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts and stores the unencrypted va records
     *
     * @param encrypter
     */
    public void storeAndDontUpdateSavedTime(AESEncrypter encrypter) {

        File encryptedFile = new File(filesDir, userid + "/my_records/va_records.enc");
        try {
            // Opening the stream creates or truncates the file before the null check, so with null
            // records the file is left at 0 bytes; a later load then fails at readInt and returns
            // an empty wrapper.
            DataOutputStream stream = new DataOutputStream(new FileOutputStream(encryptedFile));

            if (dataWrapper.getRecords() != null) {
                byte[] encrypt = encrypter.encrypt(gson.toJson(dataWrapper, VaDataWrapper.class).getBytes());
                stream.writeInt(encrypt.length);
                stream.write(encrypt);
            }

            stream.close();
        } catch (Exception e) {

            // Errors are only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    public VaDataWrapper getUnencryptedData(AESEncrypter encrypter) {
        DataInputStream in = null;
        try {

            File encryptedFile = new File(filesDir, userid + "/my_records/va_records.enc2");
            // .enc2 wins whenever it exists, even if a legacy .enc file is also present.
            if (encryptedFile.exists()) {
                String data = DataStore.decrypt(encrypter, encryptedFile);
                return gson.fromJson(data, VaDataWrapper.class);
            }

            encryptedFile = new File(filesDir, userid + "/my_records/va_records.enc");
            if (!encryptedFile.exists()) {
                // With neither file present, as on first use, an empty wrapper is returned.
                return new VaDataWrapper();
            }

            in = new DataInputStream(new FileInputStream(encryptedFile));
            int len = in.readInt();
            // The array size comes from the length prefix stored in the file.
            byte[] encrypt = new byte[len];
            in.readFully(encrypt);


            // A null result skips the migration and falls through to return null at the end.
            byte[] decrypt = encrypter.decrypt(encrypt);
            if (decrypt != null) {
                String json = new String(decrypt);
                VaDataWrapper ret = gson.fromJson(json, VaDataWrapper.class);
                // migrate the legacy file to the .enc2 format
                DataStore.encrypt(encrypter, json.getBytes(), new File(encryptedFile.getPath() + "2"));
                // Deleting the legacy file makes the next load take the .enc2 branch.
                encryptedFile.delete();
                return ret;
            }

        } catch (Exception e) {

            e.printStackTrace();
            // Any failure gives an empty wrapper rather than null.
            return new VaDataWrapper();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {
                }
            }
        }
        // Reached only when the legacy ciphertext decrypted to null.
        return null;

    }


    public void setDataWrapper(VaDataWrapper va) {
        dataWrapper = va;
    }

    public void setUserId(String userid) {
        this.userid = userid;
    }

    public void saveMedication(VaMedication existingMedication, VaMedication updatedMedication) {
        // indexOf matches by VaMedication.equals. With no match, a Gson clone of the update is
        // appended; with a match, only the annotated fields are copied onto the stored entry. The
        // three methods that follow use the same pattern for their lists.
        int index = getMyHealtheVetDataWrapper().getAnnotatedRecords().getMedications().indexOf(existingMedication);
        if (index == -1) {
            getMyHealtheVetDataWrapper().getAnnotatedRecords().getMedications().add(updatedMedication.clone(gson));
        } else
        getMyHealtheVetDataWrapper().getAnnotatedRecords().getMedications().get(index).copyAnnotatedFieldsOnlyFrom(updatedMedication);
    }

    public void saveAllergy(VaAllergy existingAllergy, VaAllergy updatedAllergy) {
        int index = getMyHealtheVetDataWrapper().getAnnotatedRecords().getAllergies().indexOf(existingAllergy);
        if (index == -1) {
            getMyHealtheVetDataWrapper().getAnnotatedRecords().getAllergies().add(updatedAllergy.clone(gson));
        } else
        getMyHealtheVetDataWrapper().getAnnotatedRecords().getAllergies().get(index).copyAnnotatedFieldsOnlyFrom(updatedAllergy);
    }

    public void saveCondition(VaCondition existingCondition, VaCondition updatedCondition) {
        int index = getMyHealtheVetDataWrapper().getAnnotatedRecords().getConditions().indexOf(existingCondition);
        if (index == -1) {
            getMyHealtheVetDataWrapper().getAnnotatedRecords().getConditions().add(updatedCondition.clone(gson));
        } else
            getMyHealtheVetDataWrapper().getAnnotatedRecords().getConditions().get(index).copyAnnotatedFieldsOnlyFrom(updatedCondition);
    }

    public void saveImmunization(VaImmunization existingImmunization, VaImmunization updatedImmunization) {
        int index = getMyHealtheVetDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(existingImmunization);
        if (index == -1) {
            getMyHealtheVetDataWrapper().getAnnotatedRecords().getImmunizations().add(updatedImmunization.clone(gson));
        } else
            getMyHealtheVetDataWrapper().getAnnotatedRecords().getImmunizations().get(index).copyAnnotatedFieldsOnlyFrom(updatedImmunization);
    }

    /**
     * The group's serviced date comes from existingMedication. Each duplicate is found in meds by
     * comparing against a HashMedication built from its hash, and duplicates that are not found
     * are skipped, so their serviced date stays as it was.
     */
    public void updateDuplicatedMedsFor(List<Medication> meds, VaMedication existingMedication, DeduplicatedMedication dedupedMedication) {
        dedupedMedication.setServicedDate(existingMedication.getServicedDate());
            for(DeduplicatedMedication d : dedupedMedication.getDuplicates()) {
            int index = meds.indexOf(new HashMedication(d.getHash()));
            if (index == -1) continue;
            meds.get(index).dedupUpdateAnnotatedFields(existingMedication);
            d.setServicedDate(existingMedication.getServicedDate());
            }
    }

    public void updateDuplicatedCondsFor(VaCondition existingCondition, DeduplicatedCondition dedupedCondition) {
        // Works on the base records' conditions, not the annotated list that saveCondition edits.
        List<Condition> conditions = getDataWrapper().getRecords().getConditions();
        dedupedCondition.setBillablePeriod(existingCondition.getBillablePeriod());
        for(DeduplicatedCondition d : dedupedCondition.getDuplicates()) {
            int index = conditions.indexOf(new HashCondition(d.getHash()));
            if (index == -1) continue;
            conditions.get(index).dedupUpdateAnnotatedFields(existingCondition);
            d.setBillablePeriod(existingCondition.getBillablePeriod());
        }
    }

    public void saveProvider(Provider oldProvider, Provider updatedProvider) {
        int index = getDataWrapper().getAnnotatedRecords().getProviders().indexOf(oldProvider);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getProviders().add(updatedProvider.clone(gson));
        } else

            getDataWrapper().getAnnotatedRecords().getProviders().get(index).copyAnnotatedFieldsOnlyFrom(updatedProvider);
    }

    /**
     * Swaps in a fresh empty wrapper, so the getters never see null afterwards; files on disk are
     * left as they are.
     */
    public void clear() {
        dataWrapper = null;
        dataWrapper = new VaDataWrapper();
    }
}
