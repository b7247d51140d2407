/*
 * Turns the FHIR bundles held by the health-plan data manager into curated records, resolves their
 * codes through remote APIs, carries user annotations over from the previously stored copy, and
 * stores the result encrypted. The constructor gives each per-category sub-parser the same
 * utilities, NPI code set and lookup lists, so codes the sub-parsers collect while parsing are
 * read back later in parse(). parse() runs its steps in a fixed order: read old data, resolve
 * condition codes, walk bundles, look up drugs, adjust immunizations, merge annotations, build
 * providers, deduplicate, then store. The old unencrypted wrapper is read first so that failure
 * paths can put it back as the active data wrapper. updateProviderAnnotations copies annotations
 * from old providers onto matching new ones.
 */
package com.valdanix.ibb.hp.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.common.HxHealthData;
import com.valdanix.android.hxservices.public_models.hp.HpAuth;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;
import com.valdanix.ibb.api.models.DrugListWrapper;
import com.valdanix.ibb.api.models.hp.HpDataWrapper;
import com.valdanix.ibb.api.models.hp.eob.Bundle;
import com.valdanix.ibb.api.models.hp.eob.Coding;
import com.valdanix.ibb.api.models.hp.eob.Entry;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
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

public class HpDataParser {
  private static final String TAG = "HpDataParser";
  private Api api;
  private MedicareActivityHelper.MedicareListener listener;
  private HpParserUtils hpParserUtils;
  private Utils utils;
  /**
   * Passed by reference to every sub-parser except the providers parser, so codes they add show up
   * here; being a set, a code seen in several entries is kept once.
   */
  private Set<String> npiCodesRequiringLookup = new HashSet<>();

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
  private MedicareParserProviders medicareParserProviders;
  private MedicareParserErVisits medicareParserErVisits;

  /**
   * Filled from the NPI set near the end of parse() and then installed as the curated records'
   * provider list.
   */
  private ArrayList<Provider> providers = new ArrayList<>();
  /**
   * Shared with the immunizations parser only.
   */
  private List<Medication> immunizationMedicationList = new ArrayList<>();
  /**
   * Shared with the eight sub-parsers whose constructors take it: imaging, diagnostic tests,
   * equipment, home health, outpatient, hospitalizations, conditions and ER visits.
   */
  private List<CodeLookup> conditionsRequiringLookup = new ArrayList<>();
  /**
   * Shared with the allergies parser, and also read by parse() when it resolves condition and
   * procedure codes.
   */
  private List<ConditionsProcedures> conditionsProceduresList = new ArrayList<>();

  /**
   * Field initializers run before this body, so the shared collections are already non-null when
   * handed to the sub-parsers. One HpParserUtils and one Utils are built here, and every
   * sub-parser receives these same instances.
   */
  public HpDataParser(Api api, MedicareActivityHelper.MedicareListener listener) {
    this.api = api;
    this.listener = listener;
    this.hpParserUtils = new HpParserUtils(api);
    this.utils = new Utils();
    this.medicareParserImagingStudies = new MedicareParserImagingStudies(api,hpParserUtils,npiCodesRequiringLookup,utils,conditionsRequiringLookup);
    this.cmsParserDiagnosticTests = new MedicareParserDiagnosticsTests(api,hpParserUtils,npiCodesRequiringLookup,utils,conditionsRequiringLookup);
    this.medicareParserMedicalEquipment = new MedicareParserMedicalEquipment(api,hpParserUtils,npiCodesRequiringLookup,utils,conditionsRequiringLookup);
    this.medicareParserHomeHealthCare = new MedicareParserHomeHealthCare(api,hpParserUtils, npiCodesRequiringLookup,utils,conditionsRequiringLookup);
    this.medicareParserOutpatientVisits = new MedicareParserOutpatientVisits(api,hpParserUtils, npiCodesRequiringLookup,utils,conditionsRequiringLookup);
    this.medicareParserHospitalizations = new MedicareParserHospitalizations(api,hpParserUtils,npiCodesRequiringLookup,utils,conditionsRequiringLookup);
    this.medicareParserConditions = new MedicareParserConditions(api,hpParserUtils,npiCodesRequiringLookup,utils,conditionsRequiringLookup);
    this.medicareParserMedications = new MedicareParserMedications(api,hpParserUtils,npiCodesRequiringLookup,utils);
    this.medicareParserAllergies = new MedicareParserAllergies(api,hpParserUtils,npiCodesRequiringLookup,utils,conditionsProceduresList);
    this.medicareParserImmunizations = new MedicareParserImmunizations(api,hpParserUtils,npiCodesRequiringLookup,utils,immunizationMedicationList);
    this.medicareParserProviders = new MedicareParserProviders(api,hpParserUtils,utils);
    this.medicareParserErVisits = new MedicareParserErVisits(api,hpParserUtils,npiCodesRequiringLookup,utils,conditionsRequiringLookup);
  }

  /**
   * Returns null on success or when no codes were found, the drug API's own error if drug lookup
   * fails, and otherwise an ApiError with code 1000 carrying the exception message. An
   * ApiException thrown inside is caught below, so its code also becomes 1000.
   */
  public ApiError parse(HpAuth hpAuth) {
    HpDataWrapper unencryptedOldLocalHpDataWrapper = null;
    ApiError apiError = null;

    try {
      api.trace(TAG, "parse()");
      //get the unencrypted old data wrapper, restored if processing fails
      unencryptedOldLocalHpDataWrapper = api.getDataManager().getHpDataManager().getUnencryptedHpData(api.getAesEncrypter());
      //get unencrypted self entered data
      SelfEnteredDataWrapper unencryptedSelfEnteredDataWrapper = api.getDataManager().getSelfEnteredManager().getUnencryptedData(api.getAesEncrypter());

      // The listener's progress text is what the user sees while the steps below run.
      listener.updateProgress("Processing information...");

      //get the records of the current data wrapper
      MedicareRecords curatedMedicareRecords = api.getDataManager().getHpDataManager().getDataWrapper().getRecords();

      // The care service found under this source key supplies the id used for code resolution and
      // is passed to each sub-parser.
      CareService cs = api.getSourceIdCareServicesMap().get("HEALTH_PARTNERS");

      api.trace(TAG, "getting codes to resolve");
      if(cs==null)
        api.trace(TAG, "cs is null");
      if(cs.getId()==null)
        api.trace(TAG, "cs.getId() is null");
      else
        api.trace(TAG, "cs.getId()" + cs.getId());
      if(conditionsProceduresList==null)
        api.trace(TAG, "conditionsProceduresList= null");
      else
        api.trace(TAG, "conditionsProceduresList.size()=" + conditionsProceduresList.size());

        if(hpParserUtils ==null) {
          api.trace(TAG, "medicareParserUtils is null");
        }
      // The count from here decides later whether parse() stops right after walking the bundles.
      int numCodesFound = hpParserUtils.getCodesForConditionsProceduresList(cs.getId(),conditionsProceduresList);

      api.trace(TAG, "resolving codes " + cs.getId());
      if(api.getConditionsApi() ==null) {
        api.trace(TAG, "api.getConditionsApi() = null");
      }
      // The conditions API resolves the gathered conditions and procedures for this care service.
      api.getConditionsApi().getConditionsOrProceduresFor(cs,conditionsProceduresList);

      HxHealthData hxHealthData = api.getDataManager().getHxHealthData();
      // Procedures from the current records are appended to the shared health data, which is then
      // serialized with Gson and stored under the user id with the AES encrypter.
      hxHealthData.getResources().getProcedures().addAll(api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getProcedures());
      //store the health data with the added procedures
      Gson gson = new Gson();
      String hxHealthDataJson = gson.toJson(hxHealthData, HxHealthData.class);
      api.getDataManager().store(api.getUserid(),api.getAesEncrypter(),hxHealthData,hxHealthDataJson);

      //this list is used to parse the ER visits
      ArrayList<Resource> fhirResources = new ArrayList<>();
      List<Bundle> fhirBundles = null;

      int count = 0;
      api.trace(TAG, "parsing bundles");
      // The bundles come from the current data wrapper, which still holds them until they are
      // cleared near the end of parse().
      fhirBundles = api.getDataManager().getHpDataManager().getDataWrapper().getBundleList();

      for (Bundle bundle : fhirBundles) {
        List<Entry> entryList = bundle.entry;
        // A bundle with an empty or missing entry list is skipped, and the bundles after it are
        // still parsed.
        if(entryList==null || entryList.size()==0)
          continue;

        for (Entry entry : entryList){
          // Entries without a resource, an id or a status are skipped and never reach a
          // sub-parser.
          if (entry.resource==null || entry.resource.id==null || entry.resource.status == null){
            continue;
          }

          //the last coding code of the entry type, e.g. "pharmacy"
          String entryType="";
          // entryType ends up as the code of the last coding. For codings ["x", "pharmacy"] it is
          // "pharmacy"; for ["pharmacy", "x"] it is "x", so the medication branch is not taken.
          // With no codings it stays "".
          if(entry.resource.type!=null &&entry.resource.type.coding!=null){
            List<Coding> codingList = entry.resource.type.coding;
            if (codingList != null&&codingList.size()>0) {
              for (Coding coding : codingList) {
                entryType = coding.code;
              }
            }
          }


          // Order decides the parser: a diagnosis wins over a pharmacy type, which wins over a
          // vaccine code. An entry with both a diagnosis and a vaccine code goes only to the
          // conditions parser. Anything else is skipped.
          if(entry.resource.diagnosis !=null){
            //parse conditions
            medicareParserConditions.parse(entry.resource,cs,hpAuth);
          } else if(entryType.equals("pharmacy")) {
            //parse medications
            medicareParserMedications.parse(entry.resource,cs,hpAuth);
          } else if(entry.resource.vaccineCode!=null){
            //parse immunizations
            medicareParserImmunizations.parse(entry.resource,cs,hpAuth);
          }  else{
            continue;
          }
        }

        // count counts processed bundles and is only used for logging.
        Log.i(TAG, "count="+count);
        count++;
        api.trace(TAG,"completed parsing count="+count);
      }

      // When no codes were found, the later steps (ER visits, drug lookup, annotations,
      // deduplication and the encrypted store) are skipped. apiError is still null here, so the
      // caller sees success.
      if(numCodesFound==0) {
        //no codes found, nothing new to process
        api.trace(TAG, "no data returning");
        //save the date
        api.getSharedPreferencesUtils().saveMedicareLastDownloadedDate(DateTime.now());
        listener.updateProgress("Completed");
        return apiError;
      }

      api.trace(TAG,"parsing ErVisits");
      // The ER visit parser receives the resource list and the wrapper's bundle list again.
      medicareParserErVisits.parse(fhirResources,api.getDataManager().getHpDataManager().getDataWrapper().getBundleList());

      // Going offline restores the old wrapper and throws. The catch below restores it again and
      // returns code 1000 with the message "offline".
      if (!api.getNetworkUtils().isOnline()) {
        api.getDataManager().getHpDataManager().setDataWrapper(unencryptedOldLocalHpDataWrapper);
        listener.cancelProgress();
        throw new Exception("offline");
      }

      listener.updateProgress("Translating coded information \u2026");

      //resolve the codes for the providers
      api.trace(TAG, "resolving npi codes found");
      // Called with an empty list here. The collected NPI codes are sent later, after providers
      // are built.
      api.updateNpiCodes(new ArrayList<String>());

      api.trace(TAG, "matching carrier records for hospitalizations");
      if (!api.getNetworkUtils().isOnline()) {
        api.trace(TAG, "offline returning!!");
        //put back the old records
        Log.d(TAG, "offline");
        api.getDataManager().getHpDataManager().setDataWrapper(unencryptedOldLocalHpDataWrapper);
        listener.cancelProgress();
        throw new Exception("offline");
      }

      Log.d(TAG, "medications size=" + curatedMedicareRecords.getMedications().size());
      // Drug lookup runs only when the curated records hold medications. NDC-coded immunizations
      // alone do not trigger it.
      if (curatedMedicareRecords.getMedications().size() > 0) {
        //resolve the drugs
        api.trace(TAG, "resolving medications");

        List<Medication> medicationList = curatedMedicareRecords.getMedications();
        List<Immunization> immunizationList = new ArrayList<>();
        // A copy is taken, so the lookup list is built from a snapshot of the wrapper's
        // immunizations.
        immunizationList.addAll(api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getImmunizations());
        Log.d(TAG, "2 medications size=" + medicationList.size());
        //lookups for all medications and for immunizations coded as ndc
        List<DrugLookup> drugLookups = new ArrayList<>();
        for (Medication medication : medicationList) {
          DrugLookup drugLookup = new DrugLookup(medication.getCode(),
                  medication.getHash(), medication.getStandard(),
                  medication.getType().name(), medication.getName(),
                  medication.getInUse(), medication.getServicedDate());
          drugLookups.add(drugLookup);
        }
        for (Immunization immunization : immunizationList) {

          // Only NDC-coded immunizations are sent for drug lookup. They are marked in use, and
          // their serviced-period start serves as the date.
          if (immunization.getStandard() == Api.Standard.ndc) {
            DrugLookup drugLookup = new DrugLookup(immunization.getCode(),
                    immunization.getHash(), immunization.getStandard(),
                    immunization.getType().name(), immunization.getName(),
                    true, immunization.getServicedPeriod().start);
            drugLookups.add(drugLookup);
          }
        }

        DrugListWrapper drugsWrapper = api.getDrugApi().getDrugsWrapperFor(drugLookups);

        // This failure returns the drug API's error directly instead of throwing, so the caller
        // gets that error's own code rather than 1000.
        if (drugsWrapper.apiError != null) {
          Log.d(TAG, "drugsWrapper size=" + drugsWrapper.drugs.size());
          api.getDataManager().getHpDataManager().setDataWrapper(unencryptedOldLocalHpDataWrapper);
          listener.cancelProgress();
          return drugsWrapper.apiError;
        }

        // The resolved drugs are saved through the drug API, and the loops below read the data
        // manager's drug list.
        api.getDrugApi().saveDrugList(drugsWrapper.drugs);

      }

      /**
       * this code below removes from the medications the records
       * that were determined to be immunizations
       */
      List<Drug> drugList = api.getDataManager().getDrugList();
      // Drugs the API typed as immunizations are removed from the medications. A template carrying
      // only the hash is passed to remove(), so whether it matches depends on how
      // MedicareMedication defines equals.
      if(drugList!=null) {
        for (Drug drug : drugList) {
          if (drug.getApiType().equalsIgnoreCase("immunization")) {
            MedicareMedication medicationTemplate = new MedicareMedication();
            medicationTemplate.setHash(drug.getHash());
            api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getMedications().remove(medicationTemplate);
          }
        }
      }

      api.trace(TAG, "resolving immunizations");
      // The loop below walks backwards, so removing the current element does not shift the ones
      // not yet visited. With size 3, removing index 2 leaves indexes 1 and 0 valid.
      List<Immunization> immunizationList = api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getImmunizations();

      /**
       * iterates backwards over the ndc coded immunizations and removes
       * the ones that are not considered immunizations,
       * otherwise sets the vaccine name and descriptions
       */
      for (int i = immunizationList.size()-1;i>=0;i--) {

        Immunization immunization = immunizationList.get(i);
        if (immunization.getStandard() == Api.Standard.ndc) {
          // The key holds the code, standard and hash, and indexOf finds the validated drug by
          // equals against it.
          BaseDrug drug = new BaseDrug(immunization.getCode(),
                  immunization.getStandard(),
                  immunization.getHash());

          if(drugList!=null) {
            int index = drugList.indexOf(drug);
            // NDC immunizations with no validated drug are left unchanged.
            if (index == -1) continue;
            Drug validatedDrug = drugList.get(index);

            // A matched drug not typed as an immunization drops the record. Otherwise the record
            // takes its name, code, details, vaccine name and short description from the validated
            // drug.
            if (!validatedDrug.getApiType().equalsIgnoreCase("immunization")) {
              immunizationList.remove(immunization);
            } else {
              immunization.setName(validatedDrug.getUsDrugName());
              immunization.setAcode(drugList.get(index).getACode());
              immunization.setAcodeLongDescription(drugList.get(index).getDrugDetails());
              immunization.setAcodeVaccineName(drugList.get(index).getProprietaryName());
              immunization.setCvxShortDescription(validatedDrug.getCvxShortDescription());
            }
            Log.d(TAG, "parse: ");
          }
        }
      }

      // The API's Gson instance replaces the local one and is used below to clone the self-entered
      // records.
      gson = api.getGson();

      Log.d(TAG, "update annotations");
      // Each updateAnnotations call takes the old annotated list first and the new curated list
      // second. These calls need the old wrapper read at the start to be non-null; a
      // NullPointerException here ends up in the catch below.
      api.trace(TAG, "updating annotations");

      // update local records with the annotations of the old records.
      medicareParserMedications.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getMedications(), curatedMedicareRecords.getMedications());
      medicareParserConditions.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getConditions(), curatedMedicareRecords.getConditions());
      medicareParserAllergies.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getAllergies(), curatedMedicareRecords.getAllergies());
      medicareParserImmunizations.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getImmunizations(), curatedMedicareRecords.getImmunizations());
      medicareParserHospitalizations.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getHospitalizationList(), curatedMedicareRecords.getHospitalizationList());
      medicareParserImagingStudies.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getImagingStudyList(), curatedMedicareRecords.getImagingStudyList());
      cmsParserDiagnosticTests.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getDiagnosticTestList(), curatedMedicareRecords.getDiagnosticTestList());
      medicareParserMedicalEquipment.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getMedicalEquipmentList(), curatedMedicareRecords.getMedicalEquipmentList());
      medicareParserHomeHealthCare.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getHomeHealthCareList(), curatedMedicareRecords.getHomeHealthCareList());
      medicareParserOutpatientVisits.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getOutpatientVisitsList(), curatedMedicareRecords.getOutpatientVisitsList());
      medicareParserProviders.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getProviders(), curatedMedicareRecords.getProviders());
      medicareParserErVisits.updateAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getErVisits(), curatedMedicareRecords.getErVisits());
      api.trace(TAG, "updating providers");

      listener.updateProgress("Securely storing records…");

      // create a provider for each full length npi code
      Log.d(TAG, "npicodes");
      // One provider is made per collected NPI code, skipping codes shorter than 10 characters. A
      // 9-character code is dropped and a 10-character code is kept.
      for (String npiCode : npiCodesRequiringLookup) {
        if (npiCode.length() < 10) continue;
        Provider newProvider = new Provider(npiCode);
        newProvider.setType(Api.ModelType.HEALTH_PARTNERS);
        newProvider.setSource(Api.ModelType.HEALTH_PARTNERS.name());
        providers.add(newProvider);
      }

      Log.d(TAG, "setting providers");

      // The installed list is the same object that updateProviderAnnotations then reads as the new
      // list.
      curatedMedicareRecords.setProviders(providers);

      // The full deduplicated set is sent now that the sub-parsers have finished adding codes.
      api.updateNpiCodes(new ArrayList<>(npiCodesRequiringLookup));
      Log.d(TAG, "update provider annotations");
      // if there are old providers, update the new records with annotations
      updateProviderAnnotations(unencryptedOldLocalHpDataWrapper.getAnnotatedRecords().getProviders(), curatedMedicareRecords.getProviders());

      //replace self entered data with copies
      Log.d(TAG, "self entered");
      api.trace(TAG, "updating self entered data");

      // A fresh wrapper gets Gson clones of every self-entered condition, medication, allergy and
      // immunization, then replaces the manager's wrapper. As a result, the manager holds its own
      // copies rather than the objects read at the start.
      SelfEnteredDataWrapper selfEnteredDataWrapper = new SelfEnteredDataWrapper();

      for (Condition condition : unencryptedSelfEnteredDataWrapper.getRecords().getConditions()) {
        selfEnteredDataWrapper.getRecords().getConditions().add(condition.clone(gson));
      }

      for (Medication medication : unencryptedSelfEnteredDataWrapper.getRecords().getMedications()) {
        selfEnteredDataWrapper.getRecords().getMedications().add(medication.clone(gson));
      }

      for (Allergy allergy : unencryptedSelfEnteredDataWrapper.getRecords().getAllergies()) {
        selfEnteredDataWrapper.getRecords().getAllergies().add(allergy.clone(gson));
      }

      for (Immunization immunization : unencryptedSelfEnteredDataWrapper.getRecords().getImmunizations()) {
        selfEnteredDataWrapper.getRecords().getImmunizations().add(immunization.clone(gson));
      }

      api.getDataManager().getSelfEnteredManager().setDataWrapper(selfEnteredDataWrapper);

      // This offline check runs again before each network step because connectivity can drop at
      // any point during parse().
      if (!api.getNetworkUtils().isOnline()) {
        api.getDataManager().getHpDataManager().setDataWrapper(unencryptedOldLocalHpDataWrapper);
        listener.cancelProgress();
        throw new Exception("offline");
      }

      Log.d(TAG, "dedup meds");
      api.trace(TAG, "deduplicating medications");
      // deduplication steps
      // dedupe medications
      apiError = api.getDrugApi().deduplicateMedications();

      // Throwing sends control to the catch, so the caller sees code 1000 with the API's message,
      // not the API's code.
      if (apiError != null) {
        //put back the old hp records so that we do not save corrupted data
        api.getDataManager().getHpDataManager().setDataWrapper(unencryptedOldLocalHpDataWrapper);
        listener.cancelProgress();
        throw new ApiException(apiError.getCode(), apiError.getMessage());

      }

      if (!api.getNetworkUtils().isOnline()) {
        api.trace(TAG, "isOffline returning!!");
        api.getDataManager().getHpDataManager().setDataWrapper(unencryptedOldLocalHpDataWrapper);
        listener.cancelProgress();
        throw new Exception("offline");
      }

      Log.d(TAG, "dedup cond");
      api.trace(TAG, "deduplicating conditions");
      // dedupe conditions
      apiError = api.getConditionsApi().deduplicateConditions();

      // Same handling as for medications: restore, cancel progress, and throw to the catch.
      if (apiError != null) {
        api.getDataManager().getHpDataManager().setDataWrapper(unencryptedOldLocalHpDataWrapper);
        listener.cancelProgress();
        throw new ApiException(apiError.getCode(), apiError.getMessage());
      }

      //all the data was loaded into memory clear the bundles from hpdatawrapper
      api.getDataManager().getHpDataManager().getDataWrapper().setBundleList(null);

      // From here on, bundles are no longer held, and the record count, annotations, encrypted
      // store and dates are written in order.
      Log.d(TAG, "save record count");
      // save the medicare record count
      api.saveMedicareRecordCount();
      api.trace(TAG, "encrypting records");
      //update the DataWrapper with the annotations
      if(unencryptedOldLocalHpDataWrapper!=null) {
        // Medicare annotated records from the old wrapper are moved onto the current one before it
        // is stored.
        api.getDataManager().getHpDataManager().getDataWrapper().setMedicareAnnotatedRecords(unencryptedOldLocalHpDataWrapper.getMedicareAnnotatedRecords());
      }
      //store the hp data wrapper encrypted
      api.getDataManager().getHpDataManager().store(api.getAesEncrypter());

      // save the date
      api.getSharedPreferencesUtils().saveMedicareLastDownloadedDate(DateTime.now());
      //clear the virus notification date
      api.getSharedPreferencesUtils().removeVirusNotificationDate();
      api.trace(TAG, "complete");

    } catch (final Exception e) {
      //put back the old hp records so that we do not save corrupted data that were saved during failures
      api.trace(TAG, "Error, placing back old records, no new records will be added " + e.getMessage());
      // Any exception ends here. The old wrapper is restored, which is null if the failure
      // happened while it was being read, and the message is wrapped in code 1000.
      apiError = new ApiError(1000, e.getMessage());
      api.getDataManager().getHpDataManager().setDataWrapper(unencryptedOldLocalHpDataWrapper);
      Log.d(TAG, "exception getting records"+e.getMessage());
    }
    // On success, apiError is the null left by the last deduplication check.
    return apiError;
  }

  /**
   * For each old provider that equals one in the new list, only its annotated fields are copied
   * onto the new one. Old providers missing from the new list are removed from oldProviderList
   * itself, which changes the caller's list. Example: old [A, B] and new [A, C] copies A's
   * annotations onto the new A, removes B from the old list, and leaves C untouched.
   */
  public void updateProviderAnnotations(final List<Provider> oldProviderList, final List<Provider> providerList) {

    List<Provider> toBeRemoved = new ArrayList<>();

    for (Provider oldProvider : oldProviderList) {
      if (providerList.contains(oldProvider)) {
        int index = providerList.indexOf(oldProvider);
        if (index == -1) continue;
        providerList.get(index).copyAnnotatedFieldsOnlyFrom(oldProvider);
      } else {
        toBeRemoved.add(oldProvider);
      }
    }

    // Removal is deferred until after the loop, because removing while iterating the same list
    // would throw ConcurrentModificationException.
    if (toBeRemoved.size() > 0) {
      oldProviderList.removeAll(toBeRemoved);
    }
  }
}
