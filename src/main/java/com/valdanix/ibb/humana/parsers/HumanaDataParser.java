/*
 * Rebuilds the Humana health records held in memory from downloaded EOB bundles, resolves their
 * codes, drugs and providers through the Api, and stores the result encrypted. The parse method
 * first keeps the decrypted existing records as a rollback copy and empties the current record
 * lists. It then passes each usable bundle entry to the medication, provider and condition
 * sub-parsers and runs the condition, NPI and drug lookups. The sub-parsers share the NPI set and
 * condition list owned here, so the constructor must wire them before parse runs. On a caught
 * exception or a lost network, the rollback copy is put back and an ApiError is returned.
 */
package com.valdanix.ibb.humana.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;
import com.valdanix.ibb.api.models.DrugListWrapper;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.Entry;
import com.valdanix.ibb.api.models.humana.HumanaDataWrapper;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.self_entered.SelfEnteredDataWrapper;
import com.valdanix.ibb.common.MedicareActivityHelper;
import com.valdanix.ibb.medicare.parsers.MedicareParserAllergies;
import com.valdanix.ibb.medicare.parsers.MedicareParserDiagnosticsTests;
import com.valdanix.ibb.medicare.parsers.MedicareParserErVisits;
import com.valdanix.ibb.medicare.parsers.MedicareParserHomeHealthCare;
import com.valdanix.ibb.medicare.parsers.MedicareParserHospitalizations;
import com.valdanix.ibb.medicare.parsers.MedicareParserImagingStudies;
import com.valdanix.ibb.medicare.parsers.MedicareParserMedicalEquipment;
import com.valdanix.ibb.medicare.parsers.MedicareParserOutpatientVisits;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DrugLookup;
import com.valdanix.ibb.models.HumanaDataRecords;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class HumanaDataParser {
    private static final String TAG = "HumanaDataParser";
    private Api api;

    private HumanaParserUtils humanaParserUtils;
    private Utils utils;
    private HumanaParserConditions humanaParserConditions;
    private HumanaParserMedications humanaParserMedications;
    private HumanaParserProviders humanaParserProviders;

    private MedicareParserHomeHealthCare medicareParserHomeHealthCare;
    private MedicareParserHospitalizations medicareParserHospitalizations;
    private MedicareParserDiagnosticsTests cmsParserDiagnosticTests;
    private MedicareParserImagingStudies medicareParserImagingStudies;
    private MedicareParserErVisits medicareParserErVisits;
    private MedicareParserAllergies medicareParserAllergies;
    private MedicareParserOutpatientVisits medicareParserOutpatientVisits;
    private HumanaParserImmunizations humanaParserImmunizations;
    private MedicareParserMedicalEquipment medicareParserMedicalEquipment;

    /**
     * Passed by reference to the condition and medication sub-parsers and to each provider parse
     * call, so all of them add to one set; as a HashSet, an NPI seen in many entries is looked up
     * once. At the end of parse, each code of at least ten characters becomes a Provider.
     */
    private Set<String> npiCodesRequiringLookup = new HashSet<>();
    /**
     * Filled from npiCodesRequiringLookup near the end of parse and then set as the records'
     * provider list.
     */
    private ArrayList<Provider> providers = new ArrayList<>();
    private List<Medication> immunizationMedicationList = new ArrayList<>();
    /**
     * Handed only to HumanaParserConditions in the constructor, which holds it for its own use.
     */
    private List<CodeLookup> conditionsRequiringLookup = new ArrayList<>();
    /**
     * Filled by getCodesForConditionsProceduresList and then passed whole to the conditions API,
     * which turns the codes into plain language.
     */
    private List<ConditionsProcedures> conditionsProceduresList = new ArrayList<>();
    private MedicareActivityHelper.MedicareListener listener;

    /**
     * Utils and HumanaParserUtils are built first because all three Humana sub-parsers take them.
     * The shared NPI set and condition list are passed in here, so they must exist before any of
     * the parsers is created.
     */
    public HumanaDataParser(Api api, MedicareActivityHelper.MedicareListener listener) {
        this.api = api;
        this.listener = listener;
        this.humanaParserUtils = new HumanaParserUtils(api);
        this.utils = new Utils();
        this.humanaParserConditions = new HumanaParserConditions(api, humanaParserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.humanaParserMedications = new HumanaParserMedications(api, humanaParserUtils, npiCodesRequiringLookup, utils);
        this.humanaParserProviders = new HumanaParserProviders(api, humanaParserUtils, utils);
    }

    /**
     * Returns null on success, including the early return when no new codes come back, and an
     * ApiError otherwise. For example, an HxException with status 401 yields ApiError(401,
     * message), while a thrown Exception("offline") yields ApiError(1000, "offline"). Before
     * returning an error, the rollback copy replaces the manager's data wrapper whenever that copy
     * is non-null.
     */
    public ApiError parse(HumanaAuth humanaAuth, CareService cs) {
        HumanaDataWrapper existingHumanaRecords = null;

        try {
            api.trace(TAG, "parse()");
            listener.updateProgress("Loading existing Humana data");
            // Loaded before anything is cleared, so it still holds the previous download and can
            // be restored by each failure and offline path.
            existingHumanaRecords = api.getDataManager().getHumanaManager().getUnencryptedData(api.getAesEncrypter());
            listener.updateProgress("Loading Self Entered data");
            SelfEnteredDataWrapper selfEnteredDataWrapper = api.getDataManager().getSelfEnteredManager().getUnencryptedData(api.getAesEncrypter());

            // clear previous records

            api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getMedications().clear();
            // Only the record lists are emptied. The bundle list stays, because the loop below
            // parses it again into these lists. It is dropped only after both deduplication steps
            // succeed.
            api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getConditions().clear();
            api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getAllergies().clear();
            api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getImmunizations().clear();
            api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getProcedures().clear();
            api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getProviders().clear();

            listener.updateProgress("Processing information...");
            // The same records object is read again after the bundle loop, when medications are
            // counted and providers are set.
            HumanaDataRecords cmsDataRecords = api.getDataManager().getHumanaManager().getDataWrapper().getRecords();

            // makes sure we have all the Codes we need for Conditions and Procedures

            api.trace(TAG,"getting codes to resolve");
            if(cs==null) { api.trace(TAG,"cs is null");}
            if(cs.getId()==null) { api.trace(TAG,"cs.getId() is null");} else { api.trace(TAG,"cs.getId()" + cs.getId());}
            if(conditionsProceduresList==null) { api.trace(TAG,"conditionsProceduresList= null");} else {
                api.trace(TAG,"conditionsProceduresList.size()=" + conditionsProceduresList.size());
            }
            if (humanaParserUtils==null) { api.trace(TAG,"humanaParserUtils is null");}
            listener.updateProgress("Loading Humana Conditions and Procedure codes");
            // The returned count decides the early exit after the bundle loop: zero means no new
            // codes, so the old records are restored and parse ends successfully without the
            // network steps.
            int size = humanaParserUtils.getCodesForConditionsProceduresList(api, cs, humanaAuth, cs.getId(), conditionsProceduresList, listener);
            api.trace(TAG,"after resolving codes size=" +size + "cs.id="+ cs.getId());


            // Converts the Condition and Procedure codes to plain language

            if(api.getConditionsApi()==null) { api.trace(TAG,"api.getConditionsApi() = null"); }
            api.trace(TAG,"Looking up Condition and Procedures");
            listener.updateProgress("Looking up Conditions and Procedures");
            // The conditions lookup is skipped when the previous step found no codes.
            if (conditionsProceduresList.size()>0) {
                api.getConditionsApi().getConditionsOrProceduresFor(cs,conditionsProceduresList);
            }
            
            api.trace(TAG,"Looking up Condition and Procedures");

            List<Entry> entries = new ArrayList<>();
            api.trace(TAG, "parsing bundles");
            listener.updateProgress("Getting EOB from Humana");
            int count = 0;
            // count counts only bundles that have at least one entry, because empty bundles skip
            // the increment through continue.
            for (Bundle b : api.getDataManager().getHumanaManager().getDataWrapper().getBundleList()) {
                // An empty or missing entry list skips only this bundle.
                if ((b.entry == null) || (b.entry.size() == 0)) {
                    continue;
                }

                for (Entry e : b.entry) {

                    // Entries without a resource or resource id cannot be matched and are ignored.
                    if ((e.resource == null) || (e.resource.id == null)) {
                        continue;
                    }
                    // Cancelled claims contribute nothing: no medications, providers or
                    // conditions.
                    if ((e.resource.status != null) && (e.resource.status.equals("cancelled"))) {
                        continue;
                    } else {
                        String type = null;
                        if (e.resource.type != null) {
                            // type stays null when the resource has no type. Each surviving entry
                            // goes to the medication and provider parsers, but only entries whose
                            // type resolves to "professional" reach the condition parser; an entry
                            // of any other type yields medications and providers only.
                            type = humanaParserUtils.getType(e.resource.type);
                        }
                        listener.updateProgress("Getting Medications");
                        humanaParserMedications.parse(e.resource);
                        listener.updateProgress("Getting Providers");
                        // The provider parser adds any NPIs it finds to the shared set that is
                        // resolved after the loop.
                        humanaParserProviders.parse(e.resource, npiCodesRequiringLookup);
                        if ((type != null) && (type.equals("professional"))) {
                            listener.updateProgress("Looing for a Condition");
                            humanaParserConditions.parse(e.resource);
                        }
                    }
                }
                Log.i(TAG, "count=" + count);
                count++;
                api.trace(TAG, "completed parsing count=" + count);
            }


            // Reached after the bundles are parsed, so the cleared lists were refilled. Even so,
            // the rollback copy replaces them and the download date is still saved, which marks
            // this run as complete.
            if (size == 0) {
                api.trace(TAG, "no data returning");
                if (existingHumanaRecords != null) {
                    api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
                }
                api.getSharedPreferencesUtils().saveMedicareLastDownloadedDate(DateTime.now());
                listener.updateProgress("Completed");
                return null;
            }

            listener.updateProgress("Checking network");

            // The NPI and drug lookups that follow go through the Api. Without a network the old
            // records are restored, and the thrown exception is turned into ApiError(1000,
            // "offline") by the generic handler below.
            if (!api.getNetworkUtils().isOnline()) {
                api.trace(TAG, "Offline resorting old records");
                if (existingHumanaRecords != null) {
                    api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
                }
                listener.cancelProgress();
                throw new Exception("offline");
            }

            api.trace(TAG, "resolving npi codes found");
            listener.updateProgress("Looking up NPI codes");
            // The set is copied into a new list because updateNpiCodes takes a list.
            api.updateNpiCodes(new ArrayList<String>(npiCodesRequiringLookup));

            api.trace(TAG, "matching carrier records for hospitalizations");

            // Online was just confirmed above, so the else branch only runs if the connection
            // drops in between. That branch restores the old records and throws "offline".
            if (api.getNetworkUtils().isOnline()) {

                Log.d(TAG, "medications size=" + cmsDataRecords.getMedications().size());
                // The drug lookup runs only when medications exist. NDC immunizations are added to
                // the same request, so without medications they are not looked up here.
                if (cmsDataRecords.getMedications().size() > 0) {
                    api.trace(TAG, "resolving medications");
                    List<Medication> cmsDataMedications = cmsDataRecords.getMedications();

                    List<Immunization> cmsImmunizations = api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getImmunizations();

                    Log.d(TAG, "2 medications size=" + cmsDataMedications.size());

                    listener.updateProgress("Decoding medications");
                    List<DrugLookup> drugsForLookup = new ArrayList<>();
                    for (Medication m : cmsDataMedications) {
                        // The hash is the code followed by the standard's string form, so one code
                        // under two standards gives two distinct lookup keys.
                        String h = m.getCode() + m.getStandard().toString();
                        DrugLookup d = new DrugLookup(m.getCode(), h, m.getStandard(), m.getType().name(), m.getName(), m.getInUse(), m.getServicedDate());
                        drugsForLookup.add(d);
                    }

                    // Only NDC-coded immunizations are sent for drug lookup. They are always
                    // marked in use and dated by the start of their serviced period.
                    for (Immunization m : cmsImmunizations) {
                        if (m.getStandard()== Api.Standard.ndc) {
                            String h = m.getCode() + m.getStandard().toString();
                            DrugLookup d = new DrugLookup(m.getCode(), h, m.getStandard(), m.getType().name(), m.getName(), true, m.getServicedPeriod().start);
                            drugsForLookup.add(d);
                        }
                    }

                    // All medications and NDC immunizations go out in one batch request.
                    DrugListWrapper drugListWrapper = api.getDrugApi().getDrugsWrapperFor(drugsForLookup);

                    // A non-null apiError aborts parse: the old records are restored and the error
                    // is returned directly rather than thrown. Otherwise the resolved drugs are
                    // saved.
                    if (drugListWrapper.apiError != null) {

                        Log.d(TAG, "drugsWrapper size=" + drugListWrapper.drugs.size());

                        api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
                        listener.cancelProgress();
                        return drugListWrapper.apiError;
                    } else {
                        api.getDrugApi().saveDrugList(drugListWrapper.drugs);
                    }
                }

                // remove immunizations from list
                List<Drug> list = api.getDataManager().getDrugList();
                // The probe object carries only the drug's hash, so List.remove finds a match only
                // if the medication's equals compares on hash. It removes at most the first
                // matching medication for each drug marked "immunization".
                if (list != null) {
                    for (Drug drug : list) {
                        if (drug.getApiType().equalsIgnoreCase("immunization")) {
                            MedicareMedication medicareMedication = new MedicareMedication();
                            medicareMedication.setHash(drug.getHash());
                            api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getMedications().remove(medicareMedication);
                        }
                    }
                }

                api.trace(TAG, "resolving immunizations");
                List<Immunization> immunizations = api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getImmunizations();
                // Iterating from the end keeps the remaining indices valid while elements are
                // removed. For example, with three items, removing index 2 leaves indices 0 and 1
                // unchanged for the next steps.
                for (int i = immunizations.size() - 1; i >= 0; i--) {
                    Immunization immunization = immunizations.get(i);
                    // Immunizations under other standards, and all of them when the drug list is
                    // null, are kept unchanged.
                    if (immunization.getStandard() == Api.Standard.ndc) {
                        BaseDrug drug = new BaseDrug(immunization.getCode(), immunization.getStandard(), immunization.getHash());
                        if (list != null) {
                            // indexOf matches through BaseDrug's equals. An NDC immunization with
                            // no matching drug, or whose drug's API type is not "immunization", is
                            // dropped. A match is enriched with the drug's US name, A-code,
                            // details, proprietary name and CVX short description.
                            int current = list.indexOf(drug);
                            if (current == -1) {
                                immunizations.remove(immunization);
                            } else {
                                Drug drug1 = list.get(current);
                                if (!drug1.getApiType().equalsIgnoreCase("immunization")) {
                                    immunizations.remove(immunization);
                                } else {
                                    immunization.setName(drug1.getUsDrugName());
                                    immunization.setAcode(list.get(current).getACode());
                                    immunization.setAcodeLongDescription(list.get(current).getDrugDetails());
                                    immunization.setAcodeVaccineName(list.get(current).getProprietaryName());
                                    immunization.setCvxShortDescription(drug1.getCvxShortDescription());
                                }

                                Log.d(TAG, "parse: ");

                            }
                        }
                    }
                }

                Gson gson = api.getGson();

                Log.d(TAG, "update annotations");
                api.trace(TAG, "updating annotations");
                listener.updateProgress("Applying annotations for conditions");
                // Carries user annotations from the previous conditions onto the newly parsed ones
                // before providers are built.
                if (existingHumanaRecords != null) {
                    humanaParserConditions.updateAnnotations(existingHumanaRecords.getAnnotatedRecords().getConditions(), cmsDataRecords.getConditions());
                }

                if (existingHumanaRecords != null) {
                    existingHumanaRecords.getAnnotatedRecords().getProcedures();
                }

                api.trace(TAG, "updating providers");
                listener.updateProgress("Securely storing records\u2026");
                Log.d(TAG, "npicodes");
                // Codes shorter than ten characters are skipped because an NPI has ten digits; for
                // example, "123" produces no provider while "1234567890" does.
                for (String code : npiCodesRequiringLookup) {
                    if (code.length() < 10) {
                        continue;
                    }
                    Provider provider = new Provider(code);
                    provider.setType(Api.ModelType.HUMANA);
                    provider.setSource(Api.ModelType.HUMANA.name());
                    this.providers.add(provider);
                }

                Log.d(TAG, "setting providers");
                // Replaces the provider list cleared at the start with the one built from NPIs,
                // with each entry typed and sourced as HUMANA.
                cmsDataRecords.setProviders(this.providers);

                Log.d(TAG, "update provider annotations");
                listener.updateProgress("Applying annotations for Providers");
                if (existingHumanaRecords != null) {
                    // Updates the annotated provider list from the previous records in place, so
                    // that it keeps only providers still present in the new list.
                    this.updateProviderAnnotations(existingHumanaRecords.getAnnotatedRecords().getProviders(), cmsDataRecords.getProviders());
                }
                Log.d(TAG, "self entered");
                api.trace(TAG, "updating self entered data");
                // The self-entered records are rebuilt item by item from gson clones and installed
                // as a fresh wrapper. Only conditions, medications, allergies and immunizations
                // are carried over.
                SelfEnteredDataWrapper newSelfEnteredDataRecords = new SelfEnteredDataWrapper();
                listener.updateProgress("Applying self entered data");
                for (Condition c : selfEnteredDataWrapper.getRecords().getConditions()) {
                    Condition newCondition = c.clone(gson);
                    newSelfEnteredDataRecords.getRecords().getConditions().add(newCondition);
                }


                for (Medication m : selfEnteredDataWrapper.getRecords().getMedications()) {
                    Medication newMedication = m.clone(gson);
                    newSelfEnteredDataRecords.getRecords().getMedications().add(newMedication);
                }

                for (Allergy a : selfEnteredDataWrapper.getRecords().getAllergies()) {
                    Allergy newAllergy = a.clone(gson);
                    newSelfEnteredDataRecords.getRecords().getAllergies().add(newAllergy);
                }

                for (Immunization i : selfEnteredDataWrapper.getRecords().getImmunizations()) {
                    Immunization newImmunization = i.clone(gson);
                    newSelfEnteredDataRecords.getRecords().getImmunizations().add(newImmunization);
                }

                api.getDataManager().getSelfEnteredManager().setDataWrapper(newSelfEnteredDataRecords);

                // Connectivity is checked again before each deduplication call; losing it restores
                // the old records and aborts with "offline".
                if (!api.getNetworkUtils().isOnline()) {
                    if (existingHumanaRecords != null) {
                        api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
                    }
                    listener.cancelProgress();
                    throw new Exception("offline");
                }
                Log.d(TAG, "dedup meds");
                listener.updateProgress("Deduplicating medications");

                api.trace(TAG, "deduplicating medications");
                // A non-null error restores the old records, cancels progress and is rethrown as
                // an ApiException carrying the error's code and message. The same pattern follows
                // for conditions.
                ApiError deduplicateUserMedicationsError = api.getDrugApi().deduplicateMedications();
                
                if (deduplicateUserMedicationsError != null) {
                    if (existingHumanaRecords != null) {
                        api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
                    }
                    listener.cancelProgress();
                    throw new ApiException(deduplicateUserMedicationsError.getCode(), deduplicateUserMedicationsError.getMessage());
                }

                if (!api.getNetworkUtils().isOnline()) {
                    api.trace(TAG, "isOffline returning!!");
                    if (existingHumanaRecords != null) {
                        api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
                    }
                    listener.cancelProgress();
                    throw new Exception("offline");
                }
                Log.d(TAG, "dedup cond");
                api.trace(TAG, "deduplicating conditions");
                ApiError deduplicateUserConditionsError = api.getConditionsApi().deduplicateConditions();
                if (deduplicateUserConditionsError!=null) {
                    if (existingHumanaRecords != null) {
                        api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
                    }
                    listener.cancelProgress();
                    api.trace(TAG, "dedup error " + deduplicateUserConditionsError.getMessage());
                    throw new ApiException(deduplicateUserConditionsError.getCode(), deduplicateUserConditionsError.getMessage());
                }
                // The raw bundles are cleared only after both deduplication steps succeed, so the
                // later store does not include them. Any earlier exit leaves them in place.
                api.getDataManager().getHumanaManager().getDataWrapper().setBundleList(null);
                Log.d(TAG, "save record count");
                api.saveHumanaRecordCount();

                api.trace(TAG, "encrypting records");
                // Condition annotations are applied again here, after deduplication, and
                // medication annotations are applied for the first time, before the records are
                // stored.
                if (existingHumanaRecords != null) {
                    humanaParserConditions.updateAnnotations(existingHumanaRecords.getAnnotatedRecords().getConditions(), cmsDataRecords.getConditions());
                }
                if (existingHumanaRecords != null) {
                    humanaParserMedications.updateAnnotations(existingHumanaRecords.getAnnotatedRecords().getMedications(), cmsDataRecords.getMedications());
                }
                listener.updateProgress("Saving");

                // Writes the manager's current records through the AES encrypter; nothing is
                // persisted on the failure paths above.
                api.getDataManager().getHumanaManager().store(api.getAesEncrypter(), null);

                api.getSharedPreferencesUtils().saveMedicareLastDownloadedDate(DateTime.now());
                // The download date is recorded and the virus notification date is removed only
                // when a full run reaches this point.
                api.getSharedPreferencesUtils().removeVirusNotificationDate();
                listener.updateProgress("Complete");
                api.trace(TAG, "Complete");
                return null;
            } else {
                api.trace(TAG, "offline returning!!");
                Log.d(TAG, "offline");
                api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
                listener.cancelProgress();
                throw new Exception("offline");
            }

        }

        catch( HxException e) {
            // HxException keeps its own status code in the returned ApiError, while all other
            // exceptions below map to the fixed code 1000.
            api.trace(TAG, "HxException, placing back old records, no new records will be added code=" + e.getStatusCode() + ", message=" + e.getMessage());
            ApiError apiError = new ApiError(e.getStatusCode(), e.getMessage());
            if (existingHumanaRecords != null) {
                api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
                Log.d(TAG, "hxexception getting records" + e.getMessage());
            }
            return apiError;
        }
        catch (Exception e) {
            api.trace(TAG, "Error, placing back old records, no new records will be added " + e.getMessage());
            // Every other exception gets code 1000, including the "offline" exceptions thrown
            // above, so callers tell them apart only by the message.
            ApiError res = new ApiError(1000,e.getMessage());
            if (existingHumanaRecords != null) {
                api.getDataManager().getHumanaManager().setDataWrapper(existingHumanaRecords);
            }
            Log.d(TAG, "exception getting records" + e.getMessage());
            return res;
        }

    }

    /**
     * For each provider in old that equals one in set, the annotated fields are copied from the
     * old provider onto the matching new one. Old providers with no match are removed from old in
     * place. For example, old [A, B] and set [A, C] copy A's annotations onto set's A and leave
     * old as [A]. Removal waits until after the loop because removing from a list during a
     * for-each over it throws ConcurrentModificationException.
     */
    public void updateProviderAnnotations(List<Provider> old, List<Provider> set) {
        List<Provider> removeList = new ArrayList<>();
        for(Provider p: old) {
            if (set.contains(p)) {
                int pos = set.indexOf(p);
                if (pos == -1) {
                    continue;
                }
                Provider current = set.get(pos);
                current.copyAnnotatedFieldsOnlyFrom(p);
            } else {
                removeList.add(p);
            }
        }
        if (removeList.size()>0) {
            old.removeAll(removeList);
        }
    }
}
