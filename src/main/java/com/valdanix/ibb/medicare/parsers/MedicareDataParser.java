/*
 * Rebuilds the live Medicare records from the downloaded bundles held in the data wrapper, then
 * resolves codes, carries over user annotations and stores the result encrypted. parse() first
 * takes a decrypted snapshot of the stored data and clears every live record list. It then sends
 * each bundle entry to the per-category sub-parsers by its id prefix, and runs ER visit parsing,
 * NPI and drug lookups, immunization resolution, annotation carry-over, provider creation and
 * deduplication in that order. The sub-parsers receive the same collection instances from the
 * constructor, so codes they collect are read here afterwards. Any failure puts the snapshot
 * wrapper back and returns an ApiError; success returns null.
 */
package com.valdanix.ibb.medicare.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;
import com.valdanix.ibb.api.models.DrugListWrapper;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.Entry;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper;
import com.valdanix.ibb.api.models.self_entered.SelfEnteredDataWrapper;
import com.valdanix.ibb.common.MedicareActivityHelper;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DrugLookup;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.models.MedicareRecords;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Coordinates one parse run; the sub-parsers fill shared collections and the live MedicareRecords,
 * and parse() drives the later resolution and storage steps.
 */
public class MedicareDataParser {

    private static final String TAG = "MedicareDataParser";

    /**
     * Receives progress text during parse() and a cancel call on each failure path that calls it.
     */
    private MedicareActivityHelper.MedicareListener listener;
    private Api api;
    /**
     * Passed by reference to most sub-parsers, which add NPI codes to it. A HashSet, so a code
     * seen in many resources is looked up once. parse() never clears it, so codes accumulate for
     * the life of this instance.
     */
    private Set<String> npiCodesRequiringLookup = new HashSet<>();
    /**
     * Filled with one Provider per NPI code of at least 10 characters, then set as the live
     * provider list; parse() never clears it.
     */
    private ArrayList<Provider> providers = new ArrayList<>();
    /**
     * Passed only to the immunization sub-parser; parse() does not read it.
     */
    private List<Medication> immunizationMedicationList = new ArrayList<>();
    /**
     * Shared with the sub-parsers that take it in the constructor.
     */
    private List<CodeLookup> conditionsRequiringLookup = new ArrayList<>();
    /**
     * Shared with the allergy sub-parser. It is also the list whose codes are counted and then
     * sent to the conditions API near the start of parse().
     */
    private List<ConditionsProcedures> conditionsProceduresList = new ArrayList<>();

    private MedicareParserProviders medicareParserProviders;

    private Utils utils;
    private MedicareParserUtils medicareParserUtils;
    private MedicareParserImagingStudies medicareParserImagingStudies;
    private MedicareParserDiagnosticsTests cmsParserDiagnosticTests;
    private MedicareParserMedicalEquipment medicareParserMedicalEquipment;
    private MedicareParserHomeHealthCare medicareParserHomeHealthCare;
    private MedicareParserOutpatientVisits medicareParserOutpatientVisits;
    private MedicareParserHospitalizations medicareParserHospitalizations;
    private MedicareParserConditions medicareParserConditions;
    private MedicareParserMedications medicareParserMedications;
    private MedicareParserAllergies medicareParserAllergies;
    private MedicareParserImmunizations medicareParserImmunizations;
    private MedicareParserErVisits medicareParserErVisits;

    /**
     * Builds every sub-parser once and hands each the same utils objects and shared collections.
     * medicareParserUtils and utils must be created before the sub-parsers, or those sub-parsers
     * would receive null.
     */
    public MedicareDataParser(Api api, MedicareActivityHelper.MedicareListener listener) {
        this.api = api;
        this.listener = listener;
        this.medicareParserUtils = new MedicareParserUtils(api);
        this.utils = new Utils();
        this.medicareParserImagingStudies = new MedicareParserImagingStudies(api, medicareParserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.cmsParserDiagnosticTests = new MedicareParserDiagnosticsTests(api, medicareParserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.medicareParserMedicalEquipment = new MedicareParserMedicalEquipment(api, medicareParserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.medicareParserHomeHealthCare = new MedicareParserHomeHealthCare(api, medicareParserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.medicareParserOutpatientVisits = new MedicareParserOutpatientVisits(api, medicareParserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.medicareParserHospitalizations = new MedicareParserHospitalizations(api, medicareParserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.medicareParserConditions = new MedicareParserConditions(api, medicareParserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.medicareParserMedications = new MedicareParserMedications(api, medicareParserUtils, npiCodesRequiringLookup, utils);
        this.medicareParserAllergies = new MedicareParserAllergies(api, medicareParserUtils, npiCodesRequiringLookup, utils, conditionsProceduresList);
        this.medicareParserImmunizations = new MedicareParserImmunizations(api, medicareParserUtils, npiCodesRequiringLookup, utils, immunizationMedicationList);
        this.medicareParserProviders = new MedicareParserProviders(api, medicareParserUtils, utils);
        this.medicareParserErVisits = new MedicareParserErVisits(api, medicareParserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
    }

    /**
     * Returns null on success, on the no-codes early return and on every offline branch that
     * returns. Otherwise it returns the ApiError from the drug lookup or one built in a catch
     * block. Offline and dedup failures are thrown as exceptions and come back through the catch
     * blocks.
     */
    public ApiError parse() {

        // Declared outside the try so both catch blocks can restore it. If the decrypt call itself
        // fails, the restore sets the wrapper to null.
        MedicareDataWrapper cmsDataWrapperOriginal = null;

        try {
            api.trace(TAG, "parse()");
            // Snapshot of the previously stored data, used for every rollback and as the source of
            // annotations carried over later.
            cmsDataWrapperOriginal = api.getDataManager().getMedicareManager().getUnencryptedCmsData(api.getAesEncrypter());
            SelfEnteredDataWrapper selfEnteredDataWrapperOriginal = api.getDataManager().getSelfEnteredManager().getUnencryptedData(api.getAesEncrypter());

            // The live lists are emptied so the sub-parsers fill them from scratch. A rollback
            // replaces the whole wrapper with the snapshot, which undoes this clearing.
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getDiagnosticTestList().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getMedications().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getConditions().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getAllergies().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImmunizations().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getErVisits().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHomeHealthCareList().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHospitalizationList().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHospitalizationProcedures().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImagingStudyList().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getMedicalEquipmentList().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getOutpatientVisitsList().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getProcedures().clear();
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getProviders().clear();

            listener.updateProgress("Processing information...");

            // Alias to the live records object. It stays the same object that the full getter
            // chain reaches as long as setDataWrapper is not called in between.
            MedicareRecords records = api.getDataManager().getMedicareManager().getDataWrapper().getRecords();

            // The care service registered under "MEDICARE"; its id keys the condition/procedure
            // code lookup below.
            CareService cs = api.getSourceIdCareServicesMap().get("MEDICARE");


            api.trace(TAG, "getting codes to resolve");
            if (cs == null) {
                api.trace(TAG, "cs is null");
            }

            if (cs.getId() == null) {
                api.trace(TAG, "cs.getId() is null");
            } else {
                api.trace(TAG, "cs.getId()" + cs.getId());
            }

            if (conditionsProceduresList == null) {
                api.trace(TAG, "conditionsProceduresList= null");
            } else {
                api.trace(TAG, "conditionsProceduresList.size()=" + conditionsProceduresList.size());
            }

            if (medicareParserUtils == null) {
                api.trace(TAG, "medicareParserUtils is null");
            }

            // The returned count is kept until after bundle parsing. A value of 0 takes the early
            // return that restores the snapshot.
            int size_of_codes_for_condition_list = medicareParserUtils.getCodesForConditionsProceduresList(cs.getId(), conditionsProceduresList);


            api.trace(TAG, "resolving codes " + cs.getId());

            if (api.getConditionsApi() == null) {
                api.trace(TAG, "api.getConditionsApi() = null");
            }

            // Sends the collected condition/procedure list to the conditions API for this care
            // service before any bundle is parsed.
            api.getConditionsApi().getConditionsOrProceduresFor(cs, conditionsProceduresList);

            // Collects inpatient and outpatient resources during the loop so the ER visit parser
            // can read them afterwards.
            List<Resource> carrier_resource_er_visit_list = new ArrayList<>();

            // Counts processed bundles; it is only used in logs and traces.
            int count = 0;
            api.trace(TAG, "parsing bundles");
            // Bundles are parsed in order. A bundle with a null or empty entry list is skipped, and
            // the bundles after it are still read.
            for(Bundle bundle:api.getDataManager().getMedicareManager().getDataWrapper().getBundleList()){
                if (null == bundle.entry || bundle.entry.size() == 0) {
                    continue;
                }
                for (Entry entry : bundle.entry) {
                    // An entry is skipped when it has no resource or no id, or when its status is
                    // exactly "cancelled". The null test on status comes first, so a missing
                    // status is not treated as cancelled.
                    if (entry.resource == null || entry.resource.id == null || (entry.resource.status != null && entry.resource.status.equals("cancelled"))) {
                        continue;
                    } else {
                        // indexOf(...)==0 means the id starts with the prefix. Example:
                        // "outpatient-7" goes to the outpatient visit and immunization parsers and
                        // is also queued for ER visits. An id that matches none of the prefixes is
                        // dropped without notice.
                        if(entry.resource.id.indexOf("pde-")==0){
                            medicareParserMedications.parse(entry.resource);
                            medicareParserImmunizations.parse(entry.resource);
                        }else if(entry.resource.id.indexOf("dme-")==0){
                            medicareParserMedicalEquipment.parse(entry.resource);
                        }else if(entry.resource.id.indexOf("hha-")==0){
                            medicareParserHomeHealthCare.parse(entry.resource);
                        }else if(entry.resource.id.indexOf("inpatient-")==0){
                            // Inpatient resources are parsed as hospitalizations and also queued
                            // for ER visit parsing; skilled-nursing ("snf-") ones are only parsed
                            // as hospitalizations.
                            medicareParserHospitalizations.parse(entry.resource);
                            carrier_resource_er_visit_list.add(entry.resource);
                        }else if(entry.resource.id.indexOf("snf-")==0){
                            medicareParserHospitalizations.parse(entry.resource);
                        }else if(entry.resource.id.indexOf("outpatient-")==0){
                            medicareParserOutpatientVisits.parse(entry.resource);
                            medicareParserImmunizations.parse(entry.resource);
                            carrier_resource_er_visit_list.add(entry.resource);
                        }else if(entry.resource.id.indexOf("carrier-")==0){
                            // Carrier resources feed seven sub-parsers in turn, including
                            // hospitalization procedures that matchCarrierRecords links up later.
                            medicareParserAllergies.parse(entry.resource);
                            medicareParserHospitalizations.parseProcedures(entry.resource);
                            medicareParserConditions.parse(entry.resource);
                            medicareParserImmunizations.parse(entry.resource);
                            // An exception from the imaging parser is only logged, so the
                            // outpatient and diagnostic parsers still run for the same entry.
                            try {
                                if (entry.resource.id.indexOf("carrier--10000930038026") == 0) {
                                    Log.d("test", "te");
                                }
                                medicareParserImagingStudies.parse(entry.resource);

                            } catch (Exception ex) {
                                Log.d("tag", "entry.resource.id=" + entry.resource.id);
                            }
                            medicareParserOutpatientVisits.parse(entry.resource);
                            cmsParserDiagnosticTests.parse(entry.resource);


                        }else if(entry.resource.id.indexOf("hhs-")==0){
                            // ignored
                        }else if(entry.resource.id.indexOf("hospice-")==0){
                            // ignored
                        }
                    }
                }
                Log.i(TAG,"count="+count);
                count++;
                api.trace(TAG, "completed parsing count=" + count);
            }
            // On this path the last-downloaded date is saved and the method reports success. It
            // returns before ER visits, NPI resolution, annotations and storage, and puts the
            // previous data back in place of the records cleared above.
            if (size_of_codes_for_condition_list == 0) {
                api.trace(TAG, "no data returning");
                api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
                /** set the last downloaded date to now.*/
                api.getSharedPreferencesUtils().saveMedicareLastDownloadedDate(DateTime.now());
                listener.updateProgress("Completed");
                return null;
            }









            api.trace(TAG, "parsing ErVisits");
            // ER visits are parsed only after the loop, from the queued inpatient/outpatient
            // resources together with the full bundle list.
            medicareParserErVisits.parse(carrier_resource_er_visit_list,api.getDataManager().getMedicareManager().getDataWrapper().getBundleList());


            // check network
            if (!api.getNetworkUtils().isOnline()) {
                api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
                listener.cancelProgress();
                throw new Exception("offline");
            }

            listener.updateProgress("Translating coded information …");
            api.trace(TAG, "resolving npi codes found");
            // reach out to the server

            api.updateNpiCodes(new ArrayList<>(npiCodesRequiringLookup));

            api.trace(TAG, "matching carrier records for hospitalizations");
            // Must follow the bundle loop, since it works on the hospitalizations and carrier
            // procedures parsed there.
            medicareParserHospitalizations.matchCarrierRecords(records);
            // check network

            if (api.getNetworkUtils().isOnline()) {
                Log.d(TAG, "medications size=" + records.getMedications().size());
                // The drug lookup runs only when there are medications; ndc immunizations alone do
                // not trigger it.
                if (records.getMedications().size() > 0) {


                    api.trace(TAG, "resolving medications");
                    List<Medication> medications = records.getMedications();
                    List<Immunization> immunizations = api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImmunizations();


                    Log.d(TAG, "2 medications size=" + medications.size());
                    // translate these codes
                    List<DrugLookup> drugLookupList = new ArrayList<>();

                    // add all medications and ndc-coded immunizations to the lookup

                    for (Medication medication : medications) {
                        // The hash is the code followed by the standard's toString(). For example,
                        // code "123" with a standard printing "ndc" gives "123ndc".
                        String hash = medication.getCode() + medication.getStandard().toString();
                        drugLookupList.add(new DrugLookup(medication.getCode(), hash,
                                medication.getStandard(), medication.getType().name(), medication.getName(),
                                medication.getInUse(), medication.getServicedDate()));
                    }
                    // Only ndc-coded immunizations join the lookup. They are always marked in use
                    // and dated by the start of their serviced period.
                    for (Immunization immunization : immunizations) {
                        if (immunization.getStandard() == Api.Standard.ndc) {

                            String hash = immunization.getCode() + immunization.getStandard().toString();
                            drugLookupList.add(new DrugLookup(immunization.getCode(), hash,
                                    immunization.getStandard(), immunization.getType().name(), immunization.getName(),
                                    true, immunization.getServicedPeriod().start));
                        }


                    }


                    // One batched call resolves every medication and ndc immunization collected
                    // above.
                    DrugListWrapper drugListWrapper = api.getDrugApi().getDrugsWrapperFor(drugLookupList);

                    // A lookup error is returned directly after rollback, so the caller receives
                    // the server's own error rather than code 1000.
                    if (drugListWrapper.apiError != null) {
                        Log.d(TAG, "drugsWrapper size=" + drugListWrapper.drugs.size());
                        api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
                        listener.cancelProgress();
                        return drugListWrapper.apiError;
                    }

                    // The resolved drugs are saved before the local drug list is read back just
                    // below.
                    api.getDrugApi().saveDrugList(drugListWrapper.drugs);


                }


                // remove immunizations from medications list
                List<Drug> localDrugDatabaseDrugList = api.getDataManager().getDrugList();

                if (localDrugDatabaseDrugList != null) {
                    for (Drug d : localDrugDatabaseDrugList) {
                        if (d.getApiType().equalsIgnoreCase("immunization")) {
                            MedicareMedication cmsMedication = new MedicareMedication();
                            cmsMedication.setHash(d.getHash());
                            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getMedications().remove(cmsMedication);
                        }
                    }
                }


                // resolve ndc-coded immunizations against the local drug list

                api.trace(TAG, "resolving immunizations");
                List<Immunization> immunizations = api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImmunizations();

                // The loop runs backwards so that removing the current element does not shift any
                // element still to be visited. remove(i) takes the Immunization object, so it is
                // the object overload, not the index one.
                for (int j = immunizations.size() - 1; j >= 0; j--) {
                    Immunization i = immunizations.get(j);
                    // Non-ndc immunizations are left untouched. When the local drug list is null,
                    // ndc ones are kept as parsed.
                    if (i.getStandard() == Api.Standard.ndc) {

                        BaseDrug drug = new BaseDrug(i.getCode(), i.getStandard(), i.getHash());
                        int index;
                        if (localDrugDatabaseDrugList != null) {
                            // indexOf compares a BaseDrug probe built from code, standard and hash
                            // against the local Drug entries.
                            index = localDrugDatabaseDrugList.indexOf(drug);
                            if (index==-1)
                                immunizations.remove(i);
                            else {
                                Drug d = localDrugDatabaseDrugList.get(index);
                                // A match whose type is immunization gets its display and vaccine
                                // fields from the local drug. A match of any other type is
                                // removed, just as an unmatched one is.
                                if (d.getApiType().equalsIgnoreCase("immunization")) {
                                    i.setName(d.getUsDrugName());
                                    i.setAcode(localDrugDatabaseDrugList.get(index).getACode());
                                    i.setAcodeLongDescription(localDrugDatabaseDrugList.get(index).getDrugDetails());
                                    i.setAcodeVaccineName(localDrugDatabaseDrugList.get(index).getProprietaryName());
                                    i.setCvxShortDescription(d.getCvxShortDescription());
                                } else
                                    immunizations.remove(i);
                                Log.d(TAG, "parse: ");

                            }

                        }
                    }
                }

                // Used below to deep-copy the self-entered records.
                Gson gson = api.getGson();

                Log.d(TAG, "update annotations");
                api.trace(TAG, "updating annotations");

                // For each category, annotations stored in the snapshot's annotated records are
                // applied to the freshly parsed live records of that category.
                medicareParserMedications.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getMedications(), records.getMedications());
                medicareParserConditions.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getConditions(), records.getConditions());
                medicareParserAllergies.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getAllergies(), records.getAllergies());
                medicareParserImmunizations.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getImmunizations(), records.getImmunizations());
                medicareParserHospitalizations.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getHospitalizationList(), records.getHospitalizationList());
                medicareParserImagingStudies.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getImagingStudyList(), records.getImagingStudyList());
                cmsParserDiagnosticTests.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getDiagnosticTestList(), records.getDiagnosticTestList());
                medicareParserMedicalEquipment.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getMedicalEquipmentList(), records.getMedicalEquipmentList());
                medicareParserHomeHealthCare.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getHomeHealthCareList(), records.getHomeHealthCareList());
                medicareParserOutpatientVisits.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getOutpatientVisitsList(), records.getOutpatientVisitsList());
                medicareParserProviders.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getProviders(), records.getProviders());
                medicareParserErVisits.updateAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getErVisits(), records.getErVisits());

                api.trace(TAG, "updating providers");

                listener.updateProgress("Securely storing records…");
                // set and update providers

                Log.d(TAG, "npicodes");
                // Codes shorter than 10 characters are skipped, so "12345" yields no provider.
                // Each remaining code becomes a provider typed and sourced as MEDICARE.
                for (String npiCode : npiCodesRequiringLookup) {
                    if(npiCode.length()<10)
                        continue;
                    Provider provider = new Provider(npiCode);
                    provider.setType(Api.ModelType.MEDICARE);
                    provider.setSource(Api.ModelType.MEDICARE.name());
                    providers.add(provider);
                }

                Log.d(TAG, "setting providers");
                // Replaces the live provider list with the providers field. Annotations are
                // therefore applied again below, against this new list.
                records.setProviders(providers);
                Log.d(TAG, "update provider annotations");
                updateProviderAnnotations(cmsDataWrapperOriginal.getAnnotatedRecords().getProviders(), records.getProviders());


                // save self entered records
                Log.d(TAG, "self entered");
                api.trace(TAG, "updating self entered data");

                // A new wrapper receives Gson-based clones of the self-entered conditions,
                // medications, allergies and immunizations. No other category is copied, and it
                // replaces the current self-entered wrapper.
                SelfEnteredDataWrapper sedw = new SelfEnteredDataWrapper();

                for (Condition c : selfEnteredDataWrapperOriginal.getRecords().getConditions()) {
                    sedw.getRecords().getConditions().add(c.clone(gson));
                }
                for (Medication m : selfEnteredDataWrapperOriginal.getRecords().getMedications()) {
                    sedw.getRecords().getMedications().add(m.clone(gson));
                }
                for (Allergy a : selfEnteredDataWrapperOriginal.getRecords().getAllergies()) {
                    sedw.getRecords().getAllergies().add(a.clone(gson));
                }
                for (Immunization i : selfEnteredDataWrapperOriginal.getRecords().getImmunizations()) {
                    sedw.getRecords().getImmunizations().add(i.clone(gson));
                }

                // persist these back
                api.getDataManager().getSelfEnteredManager().setDataWrapper(sedw);

                // check network
                if (!api.getNetworkUtils().isOnline()) {
                    api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
                    listener.cancelProgress();
                    throw new Exception("offline");
                }


                // remove duplicate medications
                Log.d(TAG, "dedup meds");

                api.trace(TAG, "deduplicating medications");
                // A non-null error is thrown as ApiException. A catch block below restores the
                // snapshot and returns an ApiError built from it.
                ApiError drugError = api.getDrugApi().deduplicateMedications();
                if (drugError != null) {
                    api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
                    listener.cancelProgress();
                    throw new ApiException(drugError.getCode(), drugError.getMessage());
                }

                // check network
                if (!api.getNetworkUtils().isOnline()) {
                    api.trace(TAG, "isOffline returning!!");
                    api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
                    listener.cancelProgress();
                    throw new Exception("offline");
                }


                // remove duplicate conditions

                Log.d(TAG, "dedup cond");

                api.trace(TAG, "deduplicating conditions");
                ApiError conditionsError = api.getConditionsApi().deduplicateConditions();
                if (conditionsError != null) {
                    api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
                    listener.cancelProgress();
                    throw new ApiException(conditionsError.getCode(), conditionsError.getMessage());
                }

                // The raw bundles are dropped from the live wrapper once parsing is done, before
                // the record count is saved and the wrapper is stored.
                api.getDataManager().getMedicareManager().getDataWrapper().setBundleList(null);
                Log.d(TAG, "save record count");
                api.saveMedicareRecordCount();
                // persist records
                api.trace(TAG, "encrypting records");
                // Carries the snapshot's Medicare annotated records into the live wrapper so they
                // are stored with the new records.
                if (cmsDataWrapperOriginal != null)
                    api.getDataManager().getMedicareManager().getDataWrapper().setMedicareAnnotatedRecords(cmsDataWrapperOriginal.getMedicareAnnotatedRecords());
                // Encrypts and persists the live wrapper; this runs only on the full online
                // success path.
                api.getDataManager().getMedicareManager().store(api.getAesEncrypter());


                /** set the last downloaded date to now.*/
                api.getSharedPreferencesUtils().saveMedicareLastDownloadedDate(DateTime.now());
                // Cleared only after a fully successful store.
                api.getSharedPreferencesUtils().removeVirusNotificationDate();
                api.trace(TAG, "complete");

            } else {
                api.trace(TAG, "offline returning!!");
                Log.d(TAG, "offline");
                // This is the branch taken when the network check before drug resolution fails.
                api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
                listener.cancelProgress();
                throw new Exception("offline");
            }
        } catch (HxException exe) {
            api.trace(TAG, "HxException, placing back old records, no new records will be added code=" + exe.getStatusCode() + ", message=" + exe.getMessage());
            ApiError error = new ApiError(exe.getStatusCode(), exe.getMessage());

            api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
            Log.d(TAG, "hxexception getting records" + exe.getMessage());

            return error;

        } catch (Exception exe) {
            api.trace(TAG, "Error, placing back old records, no new records will be added " + exe.getMessage());
            // Covers the thrown "offline" exceptions, dedup failures and any unexpected error.
            // Each is reported with code 1000 and the exception's message.
            ApiError error = new ApiError(1000, exe.getMessage());
            api.getDataManager().getMedicareManager().setDataWrapper(cmsDataWrapperOriginal);
            Log.d(TAG, "exception getting records" + exe.getMessage());
            return error;
        }
        return null;
    }

    /**
     * Method to update the annotation records for providers.
     *
     * @param annotatedRecords
     * @param liveRecords
     */
    public void updateProviderAnnotations(List<Provider> annotatedRecords, List<Provider> liveRecords) {
        int index = 0;
        // Removals are collected and applied after the loop, so the annotated list is not changed
        // while it is being iterated.
        List<Provider> recordsToRemoveFromAnnotatedRecords = new ArrayList<Provider>();

        for (Provider record : annotatedRecords) {
            // if item is live record
            if (liveRecords.contains(record)) {
                // indexOf finds the live instance equal to the annotated record, and the copy is
                // made onto that instance.
                index = liveRecords.indexOf(record);
                // continue if item not found
                if (index == -1) {
                    continue;
                }
                // update the annotations
                liveRecords.get(index).copyAnnotatedFieldsOnlyFrom(record);
            } else {
                // item not found. removing from annotated records
                recordsToRemoveFromAnnotatedRecords.add(record);
            }

        }
        // remove un-used annotated provider records
        if (recordsToRemoveFromAnnotatedRecords.size() > 0) {
            // removeAll drops every annotated entry equal to a collected one once the loop has
            // finished.
            annotatedRecords.removeAll(recordsToRemoveFromAnnotatedRecords);
        }
    }


}
