/*
 * Downloads VA observation and procedure data through HxServices, stores it, then turns the FHIR
 * record lists held in the VA Lighthouse data wrapper into app records. Five per-resource parsers,
 * built in the constructor, do the conversion, and they share the npiCodesRequiringLookup set, the
 * Utils and parser-utils objects and, for four of them, the conditionsRequiringLookup list.
 * parse() snapshots the wrapper and HxHealthData first, and many failure paths restore the wrapper
 * from that snapshot. It then runs download, code lookup, parsing, drug translation, annotation
 * merge, deduplication and encrypted storage in that order. Failures come back as an ApiError
 * rather than being thrown, and the listener gets progress text and, on some paths, a
 * cancelProgress call.
 */
package com.valdanix.ibb.va_lighthouse.parsers;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.ProcessDataResponse;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.android.hxservices.public_models.Transaction;
import com.valdanix.android.hxservices.public_models.common.HxHealthData;
import com.valdanix.android.hxservices.public_models.lighthouse.LighthouseOauth2Data;
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;
import com.valdanix.ibb.api.models.DrugListWrapper;
import com.valdanix.ibb.api.models.fhirdstu2.AllergyIntoleranceEntry;
import com.valdanix.ibb.api.models.fhirdstu2.AllergyIntoleranceRecord;
import com.valdanix.ibb.api.models.fhirdstu2.ConditionEntry;
import com.valdanix.ibb.api.models.fhirdstu2.ConditionRecord;
import com.valdanix.ibb.api.models.fhirdstu2.ImmunizationRecommendationEntry;
import com.valdanix.ibb.api.models.fhirdstu2.ImmunizationRecommendationRecord;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationOrderRestPagingData;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationStatementRestPagingData;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationUrlOrderWrapper;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationUrlStatementWrapper;
import com.valdanix.ibb.api.models.fhirdstu2.VaMedicationResource;
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseDataWrapper;
import com.valdanix.ibb.api.va_lighthouse.parsers.VaLighthouseParserAllergyIntolerance;
import com.valdanix.ibb.api.va_lighthouse.parsers.VaLighthouseParserConditions;
import com.valdanix.ibb.common.VaLighthouseListener;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DrugLookup;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.util.FileUtils;
import com.valdanix.ibb.util.Utils;
import com.valdanix.ibb.va_lighthouse.VaLighthouseParserUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlin.Pair;

import org.joda.time.DateTime;

public class VaLighthouseDataParserOld {
    private static final String TAG = "VaLighthouseDataParser";
    private Api api;

    private FileUtils fileUtils;
    private List<ConditionsProcedures> conditionsProceduresList;
    private VaAuthInfo vaAuthInfo;
    /**
     * Initialised at the field so it already exists when the constructor hands it to all five
     * parsers, which collect provider codes into this one shared set.
     */
    private Set<String> npiCodesRequiringLookup = new HashSet<String>();
    private ArrayList<Provider> providers = new ArrayList<>();
    /**
     * Shared by the conditions, medication statement, medication order and allergy parsers, so
     * codes gathered by any of them end up in one list.
     */
    private List<CodeLookup> conditionsRequiringLookup = new ArrayList<>();
    private LighthouseOauth2Data lighthouseOauth2Data;
    /**
     * Token holder passed to processData; its updated flag, reset in the constructor, is how
     * parse() learns that the tokens were refreshed.
     */
    private VaAuth vaAuth;

    private VaLighthouseListener listener;

    private VaLighthouseParserConditions conditionsParser;
    private VaLighthouseParserMedicationStatement medicationsStatementParser;
    private VaLighthouseParserMedicationOrder medicationOrderParser;
    private VaLighthouseParserImmunizationRecommendation immunizationRecommendationParser;
    private VaLighthouseParserAllergyIntolerance allergyIntoleranceParser;

    private Utils utils;

    private VaLighthouseParserUtils parserUtils;

    /**
     * Copies the stored tokens and patient into a VaAuth, then builds the parsers around the
     * shared collections, so a new instance starts with empty shared lists.
     */
    public VaLighthouseDataParserOld(VaAuthInfo vaAuthInfo, Api api, VaLighthouseListener listener) {
        this.conditionsProceduresList = new ArrayList<>();
        this.api = api;

        this.listener = listener;

        this.parserUtils = new VaLighthouseParserUtils(api);
        this.utils = new Utils();

        vaAuth = new VaAuth();
        vaAuth.setAccess_token(vaAuthInfo.getAccessToken());
        vaAuth.setExpires_in(vaAuthInfo.getExpiresIn());
        vaAuth.setPatient(vaAuthInfo.getPatient());
        vaAuth.setRefresh_token(vaAuthInfo.getRefreshToken());
        // Starting false means the flag is true after processData only if the service refreshed
        // the tokens, which is the only case parse() writes them back.
        vaAuth.setUpdated(false);

        this.vaAuthInfo = vaAuthInfo;

        this.conditionsParser = new VaLighthouseParserConditions(api, parserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.medicationsStatementParser = new VaLighthouseParserMedicationStatement(vaAuthInfo, api, parserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        this.medicationOrderParser = new VaLighthouseParserMedicationOrder(vaAuthInfo, api, parserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
        // Unlike the others, the immunization recommendation parser gets conditionsProceduresList,
        // the list parse() later hands to the code lookup and to getConditionsOrProceduresFor.
        this.immunizationRecommendationParser = new VaLighthouseParserImmunizationRecommendation(vaAuthInfo, api, parserUtils, npiCodesRequiringLookup, utils, conditionsProceduresList);
        this.allergyIntoleranceParser = new VaLighthouseParserAllergyIntolerance(vaAuthInfo, api, parserUtils, npiCodesRequiringLookup, utils, conditionsRequiringLookup);
    }

    /**
     * Returns null on success, an ApiError on failure, and also null when the first offline check
     * after allergy parsing cancels; in that case the error has already gone to the listener
     * through cancelProgress.
     */
    public ApiError parse() throws Exception {

        // Snapshot taken before any download; it is the rollback target on failure and also the
        // source of the old annotations merged into the new records.
        VaLighthouseDataWrapper recordsBeforeAnnotationUpdate = api.getDataManager().getVaLighthouseDataManager().
                getUnencryptedData(api.getAesEncrypter());

        // Snapshot of the stored health data, restored in the first catch-all and used as the old
        // side of updateAnnotations.
        HxHealthData hxHealthDataBeforeAnnotationUpdate = api.getHxHealthData(api.getAesEncrypter());

        HxHealthData healthData = null;

        try {
            this.listener.updateProgress ("Downloading VA health data...");
            api.trace ("VaLighthouseDataParser()", "getting Observations()");
            Log.d(TAG, "getting Observations");
            // Only observation and procedure chunks are requested from the service in this call.
            List<HxServices.ChunkType> chunkTypes= new ArrayList<>();
            chunkTypes.add(HxServices.ChunkType.CT_VA_LH_OBSERVATION);
            chunkTypes.add(HxServices.ChunkType.CT_VA_LH_PROCEDURE);
            Pair<ProcessDataResponse, Transaction> vaResult = HxServices.INSTANCE.getVaApi().processData(vaAuth, chunkTypes);

            ProcessDataResponse response = vaResult.component1();
            // Tokens the service refreshed are persisted whatever the count, so a response with
            // no data does not leave the new tokens only in vaAuth.
            if (vaAuth.getUpdated()) {
                vaAuthInfo.setAccessToken(vaAuth.getAccess_token());
                vaAuthInfo.setRefreshToken(vaAuth.getRefresh_token());
                api.getSharedPreferencesUtilsKeys().storeVaAuthInfo(api.getUserid(), api.getAesEncrypter(), vaAuthInfo);
            }
            // A zero count skips the storing of health data, so healthData stays null and the
            // annotation merge further down is skipped.
            if (response.getCount() > 0) {
                api.trace ("VaLighthouseDataParser()", "processData() responded with Tx data count=" + response.getCount());

                // component2 is read only when the count is positive, so an empty response never
                // fetches transaction data.
                Transaction tx = vaResult.component2();

                String json = HxServices.INSTANCE.getTransactionData(tx);

                api.trace ("VaLighthouseDataParser()", "processData() getTransactionData()");
                // Any failure here, including one from storeHxHealthData, becomes an HxException
                // with code -3, which the outer HxException catch turns into an ApiError.
                try {
                    api.trace ("VaLighthouseDataParser()", "processData() getTransactionData()");
                    healthData = null;
                    api.trace ("VaLighthouseDataParser()", "processData() getTransactionData() returned json");
                    this.listener.updateProgress ("Processing VA health data...");
                    Gson gson = new Gson();
                    healthData = gson.fromJson(json, HxHealthData.class);
                    api.storeHxHealthData(healthData, json, api.getAesEncrypter());
                    // Runs only after the health data was parsed and stored without an exception.
                    api.getSharedPreferencesUtils().removeVirusNotificationDate();
                } catch (JsonSyntaxException e) {
                    api.trace ("VaLighthouseDataParser()", " bad json " + e.getMessage());
                    throw new HxException(-3, " bad json returned from getTransactionData() " + e.getMessage());
                } catch (Exception e) {
                    api.trace ("VaLighthouseDataParser()", " processData() getTransactionData() returned json invalid");
                    throw new HxException(-3, "Json returned from getTransactionData was invalid");
                }
            }
            else {
                api.trace ("VaLighthouseDataParser()", "processData() no Observations or Procedures");
            }

        } catch (HxException e) {
            Log.d(TAG,"HxException exception code=" + e.getStatusCode() + ", message=" + e.getMessage());
            return new ApiError(e.getStatusCode(), e.getMessage());
        } catch (CancellationException e) {
            Log.d(TAG, "VaLighthouseDataParser: CancellationException " + e.getMessage());
            Log.d(TAG, "VaLighthouseDataParser: return CancellationException");
            return new ApiError(ApiError.TASK_CANCELLED, e.getMessage ());
        }

        catch (Exception e) {
            // rollback to the previous DataWrapper contents, ie no changes
            api.getDataManager().getVaLighthouseDataManager().setDataWrapper(recordsBeforeAnnotationUpdate);
            api.getDataManager().setHxHealthData(hxHealthDataBeforeAnnotationUpdate);

            return new ApiError(ApiError.TASK_CANCELLED, "Error processing health data. Task canceled");
        }

        api.trace("VaLighthouseParserAsyncTask()", "getConditionsOrProceduresFor list size=" + conditionsProceduresList.size());
        // This must run before getConditionsOrProceduresFor, which consumes the same list. It adds
        // the codes of the downloaded conditions, immunization recommendations and allergies.
        parserUtils.getCodesForConditionsProceduresList(conditionsProceduresList);

        CareService careService = api.getSourceIdCareServicesMap().get("VA_LIGHTHOUSE");

        // Runs against the care service stored under the key "VA_LIGHTHOUSE", using the list after
        // the code lookup has filled it.
        api.getConditionsApi().getConditionsOrProceduresFor(careService, conditionsProceduresList);

        try {
            api.trace ("VaLighthouseParserAsyncTask()", "getConditionsOrProceduresFor getting Conditions()");

            // parse the Conditions
            int count = 0;
            for (ConditionRecord conditionRecord: api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getConditionRecords()) {
                // A break, not a continue: the first record with a null or empty entry list ends
                // the loop. With records [A with 3 entries, B empty, C with 2], C is never parsed.
                if (conditionRecord.entry == null || conditionRecord.entry.size() == 0) {
                    break;
                }

                for (ConditionEntry conditionEntry : conditionRecord.entry) {
                    listener.updateProgress ("Processing conditions...");
                    String resourceType = conditionEntry.resource.resourceType;
                    // Case-insensitive prefix test: "condition" and "CONDITION" both pass,
                    // "Observation" does not. A null resourceType throws here and falls into the
                    // catch-all that restores the wrapper.
                    if (resourceType.toLowerCase().indexOf("Condition".toLowerCase()) == 0) {
                        conditionsParser.parse(conditionEntry.resource);
                    }
                }

                Log.i(TAG, "count=" + count);
                count++;
            }

            // parse the MedicationStatements
            api.trace ("VaLighthouseParserAsyncTask()", "getting Medications()");
            HashMap<String, VaMedicationResource> vaMedicationResourceHashMap = new HashMap<>();
            for (MedicationStatementRestPagingData medicationStatementRestPagingData:
                    api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getMedicationStatementRestPagingData()) {
                if (medicationStatementRestPagingData.entry == null || medicationStatementRestPagingData.entry.size() == 0) {
                    break;
                }

                for (MedicationUrlStatementWrapper mediationStatementWrapper : medicationStatementRestPagingData.entry) {
                    listener.updateProgress ("Processing medications...");
                    medicationsStatementParser.parse(vaMedicationResourceHashMap, mediationStatementWrapper.resource);
                }

                Log.i(TAG, "count=" + count);
                count++;
            }

            // parse the MedicationOrders
            api.trace ("VaLighthouseParserAsyncTask()", "getting MedicationOrders()");
            vaMedicationResourceHashMap = new HashMap<>();
            for (MedicationOrderRestPagingData medicationOrderRestPagingData:
                    api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getMedicationOrderRestPagingData()) {
                if (medicationOrderRestPagingData.entry == null || medicationOrderRestPagingData.entry.size() == 0) {
                    break;
                }

                for (MedicationUrlOrderWrapper mediationOrderWrapper : medicationOrderRestPagingData.entry) {
                    listener.updateProgress ("Processing medications...");
                    medicationOrderParser.parse(vaMedicationResourceHashMap, mediationOrderWrapper.resource);
                }

                Log.i(TAG, "count=" + count);
                count++;
            }

            // parse the ImmunizationsRecommendations
            api.trace ("VaLighthouseParserAsyncTask()", "getting Immunizations()");
            // Same break rule as the condition loop: an empty entry list stops all later
            // immunization records.
            for (ImmunizationRecommendationRecord immunizationRecommendationRecord:
                    api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getImmunizationRecommendationRecords()) {
                if (immunizationRecommendationRecord.entry == null || immunizationRecommendationRecord.entry.size() == 0) {
                    break;
                }

                for (ImmunizationRecommendationEntry immunizationRecommendationEntry : immunizationRecommendationRecord.entry) {
                    listener.updateProgress ("Processing immunizations...");
                    immunizationRecommendationParser.parse(immunizationRecommendationEntry.resource);
                }

                Log.i(TAG, "count=" + count);
                count++;
            }

            // parse the AllergyIntolerances
            api.trace ("VaLighthouseParserAsyncTask()", "getting AllergyIntolerance()");
            // Same break rule again, so the inner null and size check can never be false once it
            // is reached.
            for (AllergyIntoleranceRecord allergyIntoleranceRecord:
                    api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getAllergyIntoleranceRecords()) {
                if (allergyIntoleranceRecord.entry == null || allergyIntoleranceRecord.entry.size() == 0) {
                    break;
                }

                api.trace ("VaLighthouseParserAsyncTask()", "processing allergies...");
                if (allergyIntoleranceRecord.entry != null && allergyIntoleranceRecord.entry.size() > 0) {
                    for (AllergyIntoleranceEntry allergyIntoleranceEntry : allergyIntoleranceRecord.entry) {
                        listener.updateProgress ("Processing allergies...");
                        allergyIntoleranceParser.parse(allergyIntoleranceEntry.resource);
                    }
                }
                api.trace ("VaLighthouseParserAsyncTask()", "after processing allergies...");

                Log.i(TAG, "count=" + count);
                count++;
            }

            api.trace ("VaLighthouseParserAsyncTask()", "getting AllergyIntolerance()");
            // This offline check returns null after cancelProgress, while the later ones throw;
            // the thrown Exception reaches the final catch, which restores the wrapper again and
            // returns a TASK_CANCELLED ApiError.
            if (!api.getNetworkUtils().isOnline()) {
                api.trace("VaLighthouseParserAsyncTask()", "user is offline! cancelling");
                // rollback to the previous DataWrapper contents, ie no changes
                api.getDataManager().getVaLighthouseDataManager().setDataWrapper(recordsBeforeAnnotationUpdate);
                listener.cancelProgress(new ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"));
                return null;
            }

            listener.updateProgress ("Translating coded information...");

            // Now we have observations we can convert them from codes to readable text
            api.trace ("VaLighthouseParserAsyncTask()", "Now translating to readable data");

            if (!api.getNetworkUtils().isOnline()) {
                Log.d(TAG, "offline");
                // rollback to the previous DataWrapper contents, ie no changes
                api.getDataManager().getVaLighthouseDataManager().setDataWrapper(recordsBeforeAnnotationUpdate);
                listener.cancelProgress(new ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"));
                throw new Exception("offline");
            }

            // Medications already built by the parsers; the same list is used for the drug lookup
            // and later for the annotation merge.
            List<Medication> medications = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getMedications();
            if (medications.size() > 0) {
                // update the names in the list using the hashes
                api.trace ("VaLighthouseParserAsyncTask()", "updating medication descriptions");
                List<DrugLookup> drugs = new ArrayList<>();
                // One DrugLookup per medication, carrying code, hash, standard, type name, name,
                // in-use flag and serviced date, so the drug API can match names by hash.
                for (Medication medication : medications) {
                    DrugLookup drugLookup = new DrugLookup(medication.getCode(), medication.getHash(), medication.getStandard(), medication.getType().name(),
                            medication.getName(), medication.getInUse(), medication.getServicedDate());
                    drugs.add(drugLookup);
                }

                // A single batch call for all medications. On an error the wrapper is restored,
                // the listener is told, and the same ApiError is returned.
                DrugListWrapper drugsWrapper = api.getDrugApi().getDrugsWrapperFor(drugs);
                if (drugsWrapper.apiError != null) {
                    Log.d(TAG, "drugsWrapper size="+drugsWrapper.drugs.size());
                    // rollback to the previous DataWrapper contents, ie no changes
                    api.getDataManager().getVaLighthouseDataManager().setDataWrapper(recordsBeforeAnnotationUpdate);
                    listener.cancelProgress(drugsWrapper.apiError);
                    return drugsWrapper.apiError;
                }

                // Reached only when the lookup has no error; with an empty medication list the
                // whole drug lookup and save are skipped.
                api.getDrugApi().saveDrugList(drugsWrapper.drugs);
            }

            Log.d(TAG, "isONline");

            if (!api.getNetworkUtils().isOnline()) {
                api.trace ("doInBackground()", "user is offline! cancelling");
                // rollback to the previous DataWrapper contents, ie no changes
                api.getDataManager().getVaLighthouseDataManager().setDataWrapper(recordsBeforeAnnotationUpdate);
                listener.cancelProgress(new ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"));
                throw new Exception("offline");
            }

            api.trace ("doInBackground()", "updating annotations");
            // Taken after the drug save, from the current wrapper's records, so the annotation
            // merge works on the lists that will be stored.
            ArrayList<Condition> conditions = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getConditions();
            ArrayList<Immunization> immunizations = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getImmunizations();
            ArrayList<Allergy> allergies = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getAllergies();

            // merge the annotations with the new data
            if (healthData != null) {
                HxServices.INSTANCE.getApi().updateAnnotations (hxHealthDataBeforeAnnotationUpdate, healthData);
            }

            // Each parser copies annotations from the snapshot's annotated records onto the
            // matching new records; medications go only through the statement parser.
            conditionsParser.updateAnnotations(recordsBeforeAnnotationUpdate.getAnnotatedRecords().getConditions(), conditions);
            medicationsStatementParser.updateAnnotations(
                    recordsBeforeAnnotationUpdate.getAnnotatedRecords().getMedications(), medications);
            immunizationRecommendationParser.updateAnnotations(
                    recordsBeforeAnnotationUpdate.getAnnotatedRecords().getImmunizations(), immunizations);
            allergyIntoleranceParser.updateAnnotations(
                    recordsBeforeAnnotationUpdate.getAnnotatedRecords().getAllergies(), allergies);

            if (recordsBeforeAnnotationUpdate != null) {
                // Puts the snapshot's annotated records onto the current wrapper, so the stored
                // wrapper keeps them.
                api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setAnnotatedRecords(recordsBeforeAnnotationUpdate.getAnnotatedRecords());
            }

            if (!api.getNetworkUtils().isOnline()) {
                api.trace ("VaLighthouseDataParser()", "user is offline! cancelling");
                // rollback to the previous DataWrapper contents, ie no changes
                api.getDataManager().getVaLighthouseDataManager().setDataWrapper(recordsBeforeAnnotationUpdate);
                listener.cancelProgress(new ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"));
                throw new Exception("offline");
            }

            Log.d(TAG, "dedup");
            api.trace ("VaLighthouseDataParser()", "deduplicating medications");
            // A non-null result means deduplication failed. The listener then receives a network
            // error, while the thrown ApiException reaches the ApiException catch, so the caller
            // gets the dedup code and message.
            ApiError deduplicateMedicationsApiError = api.getDrugApi().deduplicateMedications();
            if (deduplicateMedicationsApiError != null) {
                // rollback to the previous DataWrapper contents, ie no changes
                api.getDataManager().getVaLighthouseDataManager().setDataWrapper(recordsBeforeAnnotationUpdate);
                listener.cancelProgress(new ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"));
                throw new ApiException(deduplicateMedicationsApiError.getCode(), deduplicateMedicationsApiError.getMessage());
            }

            if (!api.getNetworkUtils().isOnline()) {
                // rollback to the previous DataWrapper contents, ie no changes
                api.getDataManager().getVaLighthouseDataManager().setDataWrapper(recordsBeforeAnnotationUpdate);
                listener.cancelProgress(new ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"));
                throw new Exception("offline");
            }

            Log.d(TAG, "dedup cond");
            api.trace ("VaLighthouseDataParser()", "deduplicating conditions");
            api.getConditionsApi().deduplicateConditions();

            this.listener.updateProgress ("Securely storing your medical record...");

            Log.d(TAG, "save record count");

            Log.d(TAG, "store");
            // clean up "non essential" data
            api.trace ("doInBackground()", "encrypting records.");

            // The raw FHIR lists and bundles are cleared before storing, so only processed records
            // are encrypted and saved; after this, the parsing loops would find nothing.
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setConditionRecords (null);
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setMedicationStatementPagerData (null);
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setMedicationOrderPagerData (null);
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setImmunizationRecommendationRecords (null);
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setAllergyIntoleranceRecords (null);
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setObservationBundle (null);
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setDiagnosticReportBundle (null);

            // The record count is saved before the encrypted store, from the wrapper as it stands
            // after the clean-up.
            api.saveVaLighthouseRecordCount();
            api.getDataManager().getVaLighthouseDataManager().store(api.getAesEncrypter(), null);

            // Set only on the full success path; every failure returns or throws before this line.
            api.getSharedPreferencesUtils().saveVaLighthouseLastDownloadedDate(DateTime.now());

            api.trace ("VaLighthouseDataParser()", "VaLighthouseDataParser() complete");

            return null;

        } catch (ApiException e) {
            Log.d(TAG, "observervations exception code=" +e.getHttpStatusCode() +", message=" + e.getMessage());
            return new ApiError(e.getHttpStatusCode(), e.getMessage());
        }
        catch (HxException e) {
            Log.d(TAG,"observervations exception code=" + e.getStatusCode() + ", message=" + e.getMessage());
            return new ApiError(e.getStatusCode(), e.getMessage());
        }
        catch (CancellationException e) {
            Log.d(TAG, "VaLighthouseDataParser(): CancellationException " + e.toString());
            Log.d(TAG, "VaLighthouseDataParser(): return CancellationException");
            return new ApiError(ApiError.TASK_CANCELLED, e.getMessage ());
        }
        catch (Exception e) {
            api.getDataManager().getVaLighthouseDataManager().setDataWrapper (recordsBeforeAnnotationUpdate);

            return new ApiError(ApiError.TASK_CANCELLED, "Error processing medical data. Task canceled");
        }
    }

    /**
     * For each provider in oldProviders that also appears in newProviders, the matching new entry
     * receives the old entry's annotated fields through copyAnnotatedFieldsOnlyFrom. Old providers
     * with no match are removed from oldProviders, so the first list is changed in place. Matching
     * uses Provider.equals through contains and indexOf, so only the first equal entry in
     * newProviders is updated.
     */
    public void updateProviderAnnotations(List<Provider> oldProviders, List<Provider> newProviders) {
        List<Provider> toBeDeleted = new ArrayList<>();
        // Example: old [A, B], new [A2, C], with A equal to A2. A2 gets A's annotated fields, B is
        // collected, and old becomes [A]; C stays in new unannotated.
        for (Provider oldProvider: oldProviders) {
            if (newProviders.contains (oldProvider)) {
                newProviders.get(newProviders.indexOf(oldProvider)).copyAnnotatedFieldsOnlyFrom (oldProvider);
            }
            else {
                toBeDeleted.add (oldProvider);
            }
        }

        // remove any entries which are no longer valid
        if (toBeDeleted.size() > 0) {
            oldProviders.removeAll(toBeDeleted);
        }
    }

    /**
     * Looks in the public Downloads directory for a file whose lower-cased name starts with
     * "health_data_mock_" and ends with ".json", and returns the first listed match's absolute
     * path or null.
     */
    private String getMockFile() {
        String pathForDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        File downloadDirectory = new File(pathForDownloads);
        String path=null;
        if (downloadDirectory.isDirectory()) {
            File[] list = downloadDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Both tests use the lower-cased name, so "Health_Data_Mock_1.JSON" matches as
                    // well.
                    return name.toLowerCase().endsWith(".json") && name.toLowerCase().indexOf("health_data_mock_")==0;
                }
            });
            // listFiles returns null when the directory cannot be read, and its order is
            // unspecified, so with several matches any one of them may be picked.
            if (list!= null && list.length>0 && list.length > 0) {
                path = list[0].getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * Reads the mock file as UTF-8. A missing mock file or an IOException returns null.
     */
    private String loadFromExternalStorage() {
        try {
            String path = getMockFile();
            if (path == null) {
                return null;
            }
            InputStream is = new FileInputStream(new File(path));
            // available() is taken as the whole file size, and a single read fills a buffer of
            // that size.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");

            return json;

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * Cancels every pending HxServices request, not only this parser's; if the download in parse
     * then ends with a CancellationException, parse returns a TASK_CANCELLED ApiError.
     */
    public void cancel() {
        HxServices.INSTANCE.cancelAllRequests();
    }

}
