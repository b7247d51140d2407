/*
 * Keeps one in-memory MedicareDataWrapper per user, saves it encrypted under
 * filesDir/<userid>/my_records, and converts an older file format while loading. Add methods
 * append an item to the raw records and a clone to the annotated records. Save methods find the
 * previous version by equals in the matching annotated list, then either copy annotated fields
 * onto it or append a clone; they never touch the raw records. setUserId must come before store or
 * loading, and the loader returns a wrapper without holding it, so callers pass it to
 * setDataWrapper.
 */
package com.valdanix.ibb.api.medicare;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.models.Hospitalization;
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicalEquipment;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.models.MedicareCondition;
import com.valdanix.ibb.models.MedicareImmunization;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.OutpatientVisit;
import com.valdanix.ibb.models.Provider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.joda.time.DateTime;

public class MedicareDataManager {

    private static final String TAG = MedicareMedication.class.getSimpleName();
    private Gson gson;
    private File filesDir;
    private MedicareDataWrapper dataWrapper;
    private String userid;
    private SharedPreferencesUtils sharedPreferencesUtils;

    public MedicareDataManager(Gson gson, File filesDir, SharedPreferencesUtils sharedPreferencesUtils) {
        this.filesDir = filesDir;
        this.gson = gson;
        this.sharedPreferencesUtils = sharedPreferencesUtils;
    }

    /**
     * Lazily creates an empty wrapper so the edit methods never dereference a null wrapper.
     */
    public MedicareDataWrapper getDataWrapper() {
        if (dataWrapper == null)
            dataWrapper = new MedicareDataWrapper();

        return dataWrapper;
    }

    public void store(AESEncrypter encrypter) {

        try {
            // Same path that getUnencryptedCmsData tries first, so a stored file is the one read
            // back on the next load.
            File file = new File(filesDir, userid + "/my_records/medicare_records.enc2");

            // Reads the field directly. If no wrapper was ever set or created, this throws and the
            // catch passes it on to the caller.
            if (dataWrapper.getRecords() != null) {
                String json = gson.toJson(dataWrapper, MedicareDataWrapper.class);
                // getBytes uses the platform default charset, and this JSON text is what decrypt
                // hands back on load.
                DataStore.encrypt(encrypter, json.getBytes(), file);
            }
            Log.d(TAG, "thread=" + Thread.currentThread().getName());
            // Stamped even when getRecords() is null and no file was written.
            sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Prefers the current file and falls back to the legacy one, converting it as it is read. It
     * returns a fresh empty wrapper when neither file exists, never the held field and never null
     * on that path.
     */
    public MedicareDataWrapper getUnencryptedCmsData(AESEncrypter encrypter) throws Exception {

        // Default result, returned unchanged when the legacy blob decrypts to null; the legacy
        // file is then kept.
        MedicareDataWrapper medicareDataWrapper = new MedicareDataWrapper();
        DataInputStream in = null;
        try {
            File file = new File(filesDir, userid + "/my_records/medicare_records.enc2");
            if (file.exists()) {
                String json = DataStore.decrypt(encrypter, file);
                medicareDataWrapper = gson.fromJson(json, MedicareDataWrapper.class);
            } else {
                // Legacy file: length-prefixed encrypted blob, migrated to the new format on read
                File oldFile = new File(filesDir, userid + "/my_records/medicare_records.enc");
                if (!oldFile.exists())
                    return new MedicareDataWrapper();

                in = new DataInputStream(new FileInputStream(oldFile));
                // readInt reads a 4-byte big-endian length, so the bytes 00 00 01 00 give a
                // 256-byte buffer; a negative length makes the allocation throw
                // NegativeArraySizeException.
                byte[] buffer = new byte[in.readInt()];

                // readFully fills the whole buffer or throws EOFException when the file is shorter
                // than the stated length.
                in.readFully(buffer);
                byte[] data = encrypter.decrypt(buffer);
                if (data != null) {
                    String json = new String(data);
                    medicareDataWrapper = gson.fromJson(json, MedicareDataWrapper.class);
                    // The new file is written before the old one is deleted, so a failed write
                    // leaves the legacy file for the next attempt. The new file goes into the same
                    // folder as the legacy one, which therefore already exists. If the delete
                    // fails, the next load still finds the new file first.
                    DataStore.encrypt(encrypter, json.getBytes(), file);
                    oldFile.delete();
                }
            }
        } catch (Exception e) {
            // Rethrown unchanged; the try exists only so the finally block can close the stream.
            throw e;
        } finally {
            // Closes the legacy stream on every path and swallows close errors, so they cannot
            // replace the result or the original exception.
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                }
        }
        return medicareDataWrapper;
    }

    public void saveMedication(MedicareMedication medicareMedication, MedicareMedication medication) {

        // A miss means the earlier version was never annotated, so a clone of the new version is
        // appended; a hit keeps the stored entry and copies only the annotated fields onto it.
        int index = getDataWrapper().getAnnotatedRecords().getMedications().indexOf(medicareMedication);
        if (index == -1) {

            Medication updatedMedication = medication.clone(gson);
            getDataWrapper().getAnnotatedRecords().getMedications().add(updatedMedication);
        } else {
            ((MedicareMedication) getDataWrapper().getAnnotatedRecords().getMedications().get(index)).copyAnnotatedFieldsOnlyFrom(medication);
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

    /**
     * Removes the annotated copy only when humanaAllergy is in the annotated list.
     */
    public void deleteAllergy(MedicareAllergy humanaAllergy, MedicareAllergy allergy) {
        int i = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(humanaAllergy);
        if (i != -1)
            getDataWrapper().getAnnotatedRecords().getAllergies().remove(i);

        // remove(Object) drops the first equal element and does nothing when none matches.
        getDataWrapper().getRecords().getAllergies().remove(allergy);

    }

    public void saveAllergy(MedicareAllergy prevHumana, MedicareAllergy humana) {

        // Same lookup-or-append as saveMedication, applied to allergies.
        int index = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(prevHumana);
        if (index == -1) {

            MedicareAllergy updatedAllergy = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getAllergies().add(updatedAllergy);
        } else {
            getDataWrapper().getAnnotatedRecords().getAllergies().get(index).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    public void addAllergy(MedicareAllergy allergy) {
        getDataWrapper().getRecords().getAllergies().add(allergy);
        getDataWrapper().getAnnotatedRecords().getAllergies().add(allergy.clone(gson));
    }

    public void saveCondition(MedicareCondition prevHumana, MedicareCondition humana) {

        // Same lookup-or-append, applied to conditions.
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

    /**
     * The index is taken before the raw removal. A miss skips the annotated removal.
     */
    public void deleteImmunization(MedicareImmunization humanaImmunization, MedicareImmunization immunization) {
        int i = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(humanaImmunization);
        // Removal by equals is a no-op when the raw list has no matching immunization.
        getDataWrapper().getRecords().getImmunizations().remove(immunization);

        if (i != -1)
            getDataWrapper().getAnnotatedRecords().getImmunizations().remove(i);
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

    /*
    Diagnostic Tests
     */
    public void saveDiagnosticTests(DiagnosticTest prevHumana, DiagnosticTest humana) {

        // Diagnostic tests use the same lookup-or-append; prevHumana is only a lookup key, and
        // humana supplies the stored values.
        int index = getDataWrapper().getAnnotatedRecords().getDiagnosticTestList().indexOf(prevHumana);
        if (index == -1) {

            DiagnosticTest diagnosticTest = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getDiagnosticTestList().add(diagnosticTest);
        } else {
            getDataWrapper().getAnnotatedRecords().getDiagnosticTestList().get(index).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    public void saveImagingStudy(ImagingStudy prevHumana, ImagingStudy humana) {

        // No save method checks the raw records, so an entry annotated here need not appear in
        // getRecords().
        int index = getDataWrapper().getAnnotatedRecords().getImagingStudyList().indexOf(prevHumana);
        if (index == -1) {

            ImagingStudy imagingStudy = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getImagingStudyList().add(imagingStudy);
        } else {
            getDataWrapper().getAnnotatedRecords().getImagingStudyList().get(index).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    public void saveHospitalization(Hospitalization prevHumana, Hospitalization humana) {

        // Same pattern for hospitalizations: a miss appends a clone and a hit merges annotated
        // fields.
        int index = getDataWrapper().getAnnotatedRecords().getHospitalizationList().indexOf(prevHumana);
        if (index == -1) {

            Hospitalization hospitalization = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getHospitalizationList().add(hospitalization);
        } else {
            getDataWrapper().getAnnotatedRecords().getHospitalizationList().get(index).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    public void saveOutpatientVisits(OutpatientVisit prevHumana, OutpatientVisit humana) {

        int index = getDataWrapper().getAnnotatedRecords().getOutpatientVisitsList().indexOf(prevHumana);
        if (index == -1) {

            OutpatientVisit outpatientVisit = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getOutpatientVisitsList().add(outpatientVisit);
        } else {
            getDataWrapper().getAnnotatedRecords().getOutpatientVisitsList().get(index).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    public void saveHomeHealthCare(HomeHealthCare prevHumana, HomeHealthCare humana) {

        int index = getDataWrapper().getAnnotatedRecords().getHomeHealthCareList().indexOf(prevHumana);
        if (index == -1) {

            HomeHealthCare homeHealthCare = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getHomeHealthCareList().add(homeHealthCare);
        } else {
            getDataWrapper().getAnnotatedRecords().getHomeHealthCareList().get(index).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    public void saveMedicalEquipment(MedicalEquipment prevHumana, MedicalEquipment humana) {

        int index = getDataWrapper().getAnnotatedRecords().getMedicalEquipmentList().indexOf(prevHumana);
        if (index == -1) {

            MedicalEquipment medicalEquipment = humana.clone(gson);
            getDataWrapper().getAnnotatedRecords().getMedicalEquipmentList().add(medicalEquipment);
        } else {
            getDataWrapper().getAnnotatedRecords().getMedicalEquipmentList().get(index).copyAnnotatedFieldsOnlyFrom(humana);
        }
    }

    public void updateDuplicatedCondsFor(MedicareCondition pCondition, DeduplicatedCondition deduplicatedCondition) {
        // Works on the raw records. Each duplicate is found by equals against a HashCondition
        // built from its hash. Example: if duplicates A and B exist and only A matches, A's raw
        // condition gets the annotated fields of pCondition and A's billable period is set, while
        // B keeps its own period.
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
     * Skips an unmatched hash, so later duplicates are still updated.
     */
    public void updateDuplicatedMedsFor(List<Medication> medications, MedicareMedication med, DeduplicatedMedication deduplicatedMedication) {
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

    public void saveProvider(Provider provider, Provider medicareProvider) {
        // The old provider is the lookup key; medicareProvider supplies the new values, either
        // appended as a clone or copied as annotated fields.
        int index = getDataWrapper().getAnnotatedRecords().getProviders().indexOf(provider);
        if (index == -1) {
            Provider clone = medicareProvider.clone(gson);
            getDataWrapper().getAnnotatedRecords().getProviders().add(clone);
        } else {
            getDataWrapper().getAnnotatedRecords().getProviders().get(index)
                    .copyAnnotatedFieldsOnlyFrom(medicareProvider);
        }
    }

    public void saveErVisits(ErVisit erVisit, ErVisit updatedErVisit) {
        // ER visits follow the same lookup-or-append; updatedErVisit supplies the stored values.
        final int index = getDataWrapper().getAnnotatedRecords().getErVisits().indexOf(erVisit);
        if (index == -1) {
            ErVisit clone = updatedErVisit.clone(gson);
            getDataWrapper().getAnnotatedRecords().getErVisits().add(clone);
        } else {
            getDataWrapper().getAnnotatedRecords().getErVisits().get(index)
                    .copyAnnotatedFieldsOnlyFrom(updatedErVisit);
        }

    }

    public void clear() {
        // After clear the field is a fresh empty wrapper, so store no longer fails on a null
        // wrapper.
        dataWrapper = null;
        dataWrapper = new MedicareDataWrapper();
    }

    public void setDataWrapper(MedicareDataWrapper dataWrapper) {
        // Null is accepted: getDataWrapper later creates an empty wrapper, but store reads the
        // field directly and fails until one exists.
        this.dataWrapper = dataWrapper;
    }

    public void setUserId(String userid) {
        this.userid = userid;
    }
}
