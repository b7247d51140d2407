/*
 * Keeps one user's records in memory and saves them as encrypted JSON, using the same relative
 * file path as HealthPartnersDataManager. With the same filesDir and userid, the two managers read
 * and write one file. The wrapper holds raw records and an annotated copy. Add methods put the
 * object in the raw list and a clone(gson) in the annotated list. Save methods find the original
 * in the annotated list by equals, then copy annotated fields into it or append a clone. Most
 * record types here (tests, imaging, visits, equipment, providers) have only a save method, so
 * they change only the annotated side.
 */
package com.valdanix.ibb.api.hp;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.hp.HpDataWrapper;
import com.valdanix.ibb.hp.HpImmunization;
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

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class HpDataManager {
    /**
     * The tag takes MedicareMedication's class name, so this class's log lines appear under that
     * name.
     */
    private static final String TAG = MedicareMedication.class.getSimpleName();
    private Gson gson;
    /**
     * Shared by all edit methods and by store. It is null until getDataWrapper, setDataWrapper or
     * clear assigns it.
     */
    private HpDataWrapper dataWrapper;
    private File filesDir;
    /**
     * Used only as a path segment; when it is null, the folder name becomes "null".
     */
    private String userid;
    private SharedPreferencesUtils sharedPreferencesUtils;

    public HpDataManager(Gson gson, File fileDir, SharedPreferencesUtils sharedPreferencesUtils){
        this.filesDir = fileDir;
        this.gson = gson;
        this.sharedPreferencesUtils = sharedPreferencesUtils;
    }

    /**
     * Edit methods go through here, so they never see a null wrapper; store does not use it.
     */
    public HpDataWrapper getDataWrapper() {
        if (dataWrapper == null) {
            dataWrapper = new HpDataWrapper();
        }
        return dataWrapper;
    }

    /**
     * Unlike the partner manager, no file is created up front, and the edit date is stamped even
     * when nothing is written. Exceptions are passed on to the caller.
     */
    public void store(AESEncrypter aesEncrypter) {
        try {
            // Unlike the other manager, the file is not checked or created first;
            // DataStore.encrypt receives the path as it is.
            File f = new File(this.filesDir, this.userid+"/my_records/health_partners_records.enc");
            // dataWrapper is read without a null check, so calling store before any load or edit
            // throws NullPointerException, which is wrapped below.
            if (dataWrapper.getRecords() != null) {
                String json = gson.toJson(dataWrapper, HpDataWrapper.class);
                DataStore.encrypt(aesEncrypter, json.getBytes(), f);
            }
            Log.d(TAG, "thread=" + Thread.currentThread().getName());
            // This runs even when getRecords() is null and nothing was written.
            sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
        } catch (Exception e) {
            // Checked and unchecked failures alike surface as a RuntimeException whose cause is
            // the original exception.
            throw new RuntimeException(e);
        }
    }

    public HpDataWrapper getUnencryptedHpData(AESEncrypter encrypter) throws Exception {
        // Starts with an empty wrapper, so a missing file yields an empty result rather than null.
        // Like the other manager, the result is not installed as the current wrapper.
        HpDataWrapper hpDataWrapper = new HpDataWrapper();
        File f_health_partners = new File(this.filesDir, this.userid+"/my_records/health_partners_records.enc");
        if(f_health_partners.exists()){
            String data = DataStore.decrypt(encrypter, f_health_partners);
            // Parsed with the injected Gson, which store also uses for writing.
            hpDataWrapper = gson.fromJson(data, HpDataWrapper.class);
        }
        return hpDataWrapper;
    }

    /* ---------------------- Medications --------------------- */
    public void saveMedication(MedicareMedication original, MedicareMedication modified) {
        // The lookup uses the model's equals against the annotated list, not object identity.
        List<Medication> medications = getDataWrapper().getAnnotatedRecords().getMedications();
        int index = medications.indexOf(original);
        // On a miss, clone(gson) of modified is appended, not modified itself. On a hit, only
        // annotated fields of the stored entry change, and the raw list is never touched.
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getMedications().add(modified.clone(gson));
        } else {
            ((MedicareMedication)medications.get(index)).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /**
     * The raw list keeps the caller's object; annotations go onto the clone in the annotated list.
     */
    public void addMedication(Medication med) {
        getDataWrapper().getRecords().getMedications().add(med);
        getDataWrapper().getAnnotatedRecords().getMedications().add(med.clone(gson));
    }

    /* ---------------------- Allergies --------------------- */
    public void deleteAllergy(MedicareAllergy allergyForIndex, MedicareAllergy allergyForDelete) {
        // A missing allergyForIndex gives -1, and remove(-1) throws IndexOutOfBoundsException
        // before the raw list is changed.
        int index = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(allergyForIndex);
        getDataWrapper().getAnnotatedRecords().getAllergies().remove(index);
        // Removal by equals; does nothing if no raw entry matches.
        getDataWrapper().getRecords().getAllergies().remove(allergyForDelete);

    }

    public void saveAllergy(MedicareAllergy original, MedicareAllergy modified) {
        // The list is raw-typed, so the hit branch casts to MedicareAllergy.
        List allergies = getDataWrapper().getAnnotatedRecords().getAllergies();
        int index = allergies.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getAllergies().add(modified.clone(gson));
        } else {
            ((MedicareAllergy)allergies.get(index)).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    public void addAllergy(MedicareAllergy allergy) {
        getDataWrapper().getRecords().getAllergies().add(allergy);
        getDataWrapper().getAnnotatedRecords().getAllergies().add(allergy.clone(gson));
    }

    /* ---------------------- Conditions --------------------- */
    public void saveCondition(MedicareCondition original, MedicareCondition modified) {
        List<Condition> conditions = getDataWrapper().getAnnotatedRecords().getConditions();
        int index = conditions.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getConditions().add(modified.clone(gson));
        } else {
            conditions.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    public void addCondition(Condition condition) {
        getDataWrapper().getRecords().getConditions().add(condition);
        getDataWrapper().getAnnotatedRecords().getConditions().add(condition.clone(gson));
    }

    /* ---------------------- Immunizations --------------------- */
    public void deleteImmunization(MedicareImmunization annotatedImmunization, MedicareImmunization recordImmunization) {
        // The index is taken before the raw removal, and a miss leaves the annotated list
        // unchanged instead of throwing as deleteAllergy does.
        int index = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(annotatedImmunization);
        getDataWrapper().getRecords().getImmunizations().remove(recordImmunization);
        if (index != -1)
            getDataWrapper().getAnnotatedRecords().getImmunizations().remove(index);
    }

    /**
     * The parameters are HpImmunization, while deleteImmunization takes MedicareImmunization.
     * Either way, matching goes through the annotated entries' equals.
     */
    public void saveImmunization(HpImmunization original, HpImmunization modified) {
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

    /* ---------------------- Test Results --------------------- */
    public void saveDiagnosticTests(DiagnosticTest original, DiagnosticTest modified) {
        // Test results have no add or delete here; this is the only method that changes them, and
        // only in the annotated list.
        List<DiagnosticTest> tests = getDataWrapper().getAnnotatedRecords().getDiagnosticTestList();
        int index = tests.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getDiagnosticTestList().add(modified.clone(gson));
        } else {
            tests.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /* ---------------------- Imaging Study --------------------- */
    public void saveImagingStudy(ImagingStudy original, ImagingStudy modified) {
        // Same find-then-copy-or-append pattern as the other save methods, applied to imaging
        // studies.
        List<ImagingStudy> imagingStudies = getDataWrapper().getAnnotatedRecords().getImagingStudyList();
        int index = imagingStudies.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getImagingStudyList().add(modified.clone(gson));
        } else {
            imagingStudies.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /* ---------------------- Hospitalization --------------------- */
    public void saveHospitalization(Hospitalization original, Hospitalization modified) {
        // Same pattern as the other save methods, for hospitalizations.
        List<Hospitalization> hospitalizations = getDataWrapper().getAnnotatedRecords().getHospitalizationList();
        int index = hospitalizations.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getHospitalizationList().add(modified.clone(gson));
        } else {
            hospitalizations.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /* ---------------------- Outpatient Visits --------------------- */
    public void saveOutpatientVisits(OutpatientVisit original, OutpatientVisit modified) {
        // Same pattern as the other save methods, for outpatient visits.
        List<OutpatientVisit> outpatientVisits = getDataWrapper().getAnnotatedRecords().getOutpatientVisitsList();
        int index = outpatientVisits.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getOutpatientVisitsList().add(modified.clone(gson));
        } else {
            outpatientVisits.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /* ---------------------- Home Health Care --------------------- */
    public void saveHomeHealthCare(HomeHealthCare original, HomeHealthCare modified) {
        // Same pattern as the other save methods, for home health care entries.
        List<HomeHealthCare> homeHealthCares = getDataWrapper().getAnnotatedRecords().getHomeHealthCareList();
        int index = homeHealthCares.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getHomeHealthCareList().add(modified.clone(gson));
        } else {
            homeHealthCares.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /* ---------------------- Medical Equipment --------------------- */
    public void saveMedicalEquipment(MedicalEquipment original, MedicalEquipment modified) {
        // Same pattern as the other save methods, for medical equipment.
        List<MedicalEquipment> medicalEquipments = getDataWrapper().getAnnotatedRecords().getMedicalEquipmentList();
        int index = medicalEquipments.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getMedicalEquipmentList().add(modified.clone(gson));
        } else {
            medicalEquipments.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /* ---------------------- Providers --------------------- */
    public void saveProvider(Provider original, Provider modified) {
        // Providers enter the annotated list only through the append on a miss.
        List<Provider> providers = getDataWrapper().getAnnotatedRecords().getProviders();
        int index = providers.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getProviders().add(modified.clone(gson));
        } else {
            providers.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /* ---------------------- Duplicates --------------------- */
    public void updateDuplicatedCondsFor(MedicareCondition condition, DeduplicatedCondition parentDedupCondition) {
        // This searches the raw records list. A match depends on equals between a Condition and a
        // HashCondition built from each duplicate's hash.
        List<Condition> conditions = getDataWrapper().getRecords().getConditions();
        // The parent is updated before the loop, so its billable period changes even when no
        // duplicate is found.
        parentDedupCondition.setBillablePeriod(condition.getBillablePeriod());
        for (DeduplicatedCondition dedupCondition : parentDedupCondition.getDuplicates()) {
            int index = conditions.indexOf(new HashCondition(dedupCondition.getHash()));
            if (index == -1) {
                continue;
            }
            Condition item = conditions.get(index);
            // Only matched duplicates get the edited fields and the new billable period; misses
            // are skipped without logging.
            item.dedupUpdateAnnotatedFields(condition);
            dedupCondition.setBillablePeriod(condition.getBillablePeriod());
        }
    }

    /**
     * The medications list is the list searched by hash.
     */
    public void updateDuplicatedMedsFor(List<Medication> medications, MedicareMedication annotatedMed, DeduplicatedMedication parentDedupMed) {
        // The caller chooses the searched list, and the parent's serviced date is set before any
        // lookup.
        parentDedupMed.setServicedDate(annotatedMed.getServicedDate());
        for (DeduplicatedMedication dedupMed : parentDedupMed.getDuplicates()) {
            int index = medications.indexOf(new HashMedication(dedupMed.getHash()));
            // A missing hash is skipped, so later duplicates are still updated.
            if (index == -1) {
                Log.d(TAG, "index-" + index);
                continue;
            }
            Medication item = medications.get(index);
            // Copies from annotatedMed into the matched entry of the caller's list, then mirrors
            // its serviced date onto the duplicate record.
            item.dedupUpdateAnnotatedFields(annotatedMed);
            dedupMed.setServicedDate(annotatedMed.getServicedDate());
        }
    }

    /* ---------------------- ER Visits --------------------- */
    public void saveErVisits(ErVisit original, ErVisit modified) {
        // Same find-then-copy-or-append pattern, for ER visits in the annotated list.
        List<ErVisit> erVisitsList = getDataWrapper().getAnnotatedRecords().getErVisits();
        int index = erVisitsList.indexOf(original);
        if (index == -1) {
            getDataWrapper().getAnnotatedRecords().getErVisits().add(modified.clone(gson));
        } else {
            erVisitsList.get(index).copyAnnotatedFieldsOnlyFrom(modified);
        }
    }

    /**
     * Leaves a fresh empty wrapper, so a following store will not hit the null case.
     */
    public void clear() {
        dataWrapper = null;
        dataWrapper = new HpDataWrapper();
    }

    /**
     * Passing null here makes the next store throw, while edit methods would recreate an empty
     * wrapper.
     */
    public void setDataWrapper(HpDataWrapper dataWrapper) {
        this.dataWrapper = dataWrapper;
    }

    /**
     * Must be set before store or getUnencryptedHpData, because both build their path from it.
     */
    public void setUserId(String userId) {
        this.userid = userId;
    }
}
