/*
 * Turns the paged VA Lighthouse download held in the data manager into stored records. parse reads
 * condition, medication statement, medication order, immunization recommendation and allergy pages
 * in that order. It hands each entry to a sub-parser built in init, and these sub-parsers share
 * one set of provider codes needing lookup. After parsing it translates medication codes through
 * the drug API, carries annotations from the previous wrapper onto the new records, deduplicates
 * medications and conditions, clears the raw pages and stores the wrapper. Connectivity is checked
 * before each network step, and failure paths put the previous wrapper back into the data manager
 * and report an ApiError to the listener or the caller. A helper merges provider annotations, and
 * private helpers can read a mock JSON file from the Downloads folder.
 */
package com.valdanix.ibb.va_lighthouse.parsers

import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.HxHealthData
import com.valdanix.android.hxservices.public_models.lighthouse.LighthouseOauth2Data
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.DrugListWrapper
import com.valdanix.ibb.api.models.fhirdstu2.VaMedicationResource
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseDataWrapper
import com.valdanix.ibb.api.va_lighthouse.parsers.VaLighthouseParserAllergyIntolerance
import com.valdanix.ibb.api.va_lighthouse.parsers.VaLighthouseParserConditions
import com.valdanix.ibb.common.VaLighthouseListener
import com.valdanix.ibb.models.CodeLookup
import com.valdanix.ibb.models.ConditionsProcedures
import com.valdanix.ibb.models.DrugLookup
import com.valdanix.ibb.models.Provider
import com.valdanix.ibb.util.FileUtils
import com.valdanix.ibb.util.Utils
import com.valdanix.ibb.va_lighthouse.VaLighthouseParserUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.CancellationException
import org.joda.time.DateTime

class VaLighthouseDataParser(val authInfo: VaAuthInfo, private val api: Api, private val listener: VaLighthouseListener) {
    private val providers = ArrayList<Provider>()
    private val parserUtils: VaLighthouseParserUtils
    private val utils: Utils
    /**
     * Shared by reference with every sub-parser built in init, so codes gathered by one parser are
     * visible to the rest; being a set, a code added twice is kept once.
     */
    private val npiCodesRequiringLookup: MutableSet<String> = HashSet()
    /**
     * Passed to the conditions, medication statement, medication order and allergy parsers, which
     * all add to this one list.
     */
    private val conditionsRequiringLookup: MutableList<CodeLookup> = ArrayList()
    private var fileUtils: FileUtils? = null

    /**
     * Handed to the immunization recommendation parser; parse sends its contents to the code
     * lookup and the conditions API at its start, before that parser runs within the same call.
     */
    private val conditionsProceduresList = ArrayList<ConditionsProcedures>()

    private val conditionsParser: VaLighthouseParserConditions
    private val medicationsStatementParser: VaLighthouseParserMedicationStatement
    private val medicationOrderParser: VaLighthouseParserMedicationOrder
    private val immunizationRecommendationParser: VaLighthouseParserImmunizationRecommendation
    private val allergyIntoleranceParser: VaLighthouseParserAllergyIntolerance
    private val vaAuth: VaAuth
    private val vaAuthInfo: VaAuthInfo

    private var lighthouseOauth2Data: LighthouseOauth2Data? = null

    /**
     * Copies the token fields of authInfo into vaAuth with updated set to false, then builds each
     * sub-parser over the same api, parserUtils and utils instances so they work on shared state.
     */
    init {
        this.parserUtils = VaLighthouseParserUtils(api)
        this.utils = Utils()
        this.vaAuth = VaAuth()

        vaAuth.access_token = authInfo.accessToken
        vaAuth.expires_in = authInfo.expiresIn
        vaAuth.patient = authInfo.patient
        vaAuth.refresh_token = authInfo.refreshToken

        vaAuth.updated = false

        this.vaAuthInfo = authInfo

        this.conditionsParser = VaLighthouseParserConditions(this.api, this.parserUtils, this.npiCodesRequiringLookup, this.utils, this.conditionsRequiringLookup)
        this.medicationsStatementParser = VaLighthouseParserMedicationStatement(authInfo, this.api, this.parserUtils, this.npiCodesRequiringLookup, this.utils, this.conditionsRequiringLookup)
        this.medicationOrderParser = VaLighthouseParserMedicationOrder(authInfo, this.api, this.parserUtils, this.npiCodesRequiringLookup, this.utils, this.conditionsRequiringLookup)
        this.immunizationRecommendationParser = VaLighthouseParserImmunizationRecommendation(authInfo, this.api, this.parserUtils, this.npiCodesRequiringLookup, this.utils, this.conditionsProceduresList)
        this.allergyIntoleranceParser = VaLighthouseParserAllergyIntolerance(authInfo, this.api, this.parserUtils, this.npiCodesRequiringLookup, this.utils, this.conditionsRequiringLookup)
    }

    /**
     * Parses the downloaded VA Lighthouse records, translates coded information, carries over the
     * existing annotations, deduplicates and stores the result. On failure the existing data wrapper is restored.
     */
    @Throws(Exception::class)
    fun parse(tempHealthData: HealthData, hxHealthData: HxHealthData?, existingDataWrapper: VaLighthouseDataWrapper, existingSdkHealthData: String, existingHxHealthData: HxHealthData): ApiError? {
        // Success and the first offline exit return null; every other exit returns an ApiError,
        // and any exception thrown inside is caught below and turned into an ApiError through
        // restoreOnFailure.
        try {
            VaAuth(authInfo.accessToken, authInfo.expiresIn, authInfo.tokenType, authInfo.scope, authInfo.state, authInfo.refreshToken, authInfo.patient, false)

            api.trace("VaLighthouseParserAsyncTask()", "getConditionsOrProceduresFor list size=" + conditionsProceduresList.size)
            // Codes for the collected list are resolved before the conditions API is called with
            // the same list and the VA_LIGHTHOUSE service.
            parserUtils.getCodesForConditionsProceduresList(conditionsProceduresList)
            // If the map holds no VA_LIGHTHOUSE entry, the !! throws, the generic catch below
            // turns that into a TASK_CANCELLED error, and the previous wrapper is restored.
            val service = api.sourceIdCareServicesMap["VA_LIGHTHOUSE"]
            api.conditionsApi.getConditionsOrProceduresFor(service!!, conditionsProceduresList)

            api.trace("VaLighthouseParserAsyncTask()", "getConditionsOrProceduresFor getting Conditions()")
            val conditionDataManager = api.dataManager.vaLighthouseDataManager!!
            // count is shared by all the sections below and never reset, so with two non-empty
            // condition pages the first medication page logs count=2.
            var count = 0
            // Pages are read in order, and a page whose entry list is null or empty is skipped.
            for (conditionRecordTemp in conditionDataManager.dataWrapper.conditionRecords) {
                if (conditionRecordTemp.entry == null || conditionRecordTemp.entry.size == 0) {
                    continue
                }
                conditionRecordTemp?.entry?.forEach { x ->
                    listener.updateProgress("Processing conditions...")
                    val type = x.resource!!.resourceType
                    // Matches types whose lowercase form starts with condition, so Condition gives
                    // indexOf 0 and is parsed, while other resource types in the page are skipped.
                    if (type.lowercase(Locale.getDefault()).indexOf("Condition".lowercase(Locale.getDefault())) == 0) {
                        conditionsParser!!.parse(x.resource!!)
                    }
                }
                Log.i(TAG, "count=$count")
                count++
            }
            api.trace("VaLighthouseParserAsyncTask()", "getting Medications()")
            // Filled by the statement parser across all pages of this call; every parse call
            // receives this same map.
            val medicationStatements = HashMap<String, VaMedicationResource>()
            val medicationStatementDataManager = api.dataManager.vaLighthouseDataManager!!
            for (data in medicationStatementDataManager.dataWrapper.medicationStatementRestPagingData) {
                // Unlike the condition loop, a null or empty page here ends the loop, so later
                // medication statement pages are not read.
                if (data.entry == null || data.entry.size == 0) {
                    break
                }
                data.entry.forEach { x ->
                    listener.updateProgress("Processing medications...")
                    medicationsStatementParser!!.parse(medicationStatements, x.resource)
                }
                Log.i(TAG, "count=$count")
                count++
            }
            api.trace("VaLighthouseParserAsyncTask()", "getting MedicationOrders()")
            val medicationOrders = HashMap<String, VaMedicationResource>()
            val medicationOrderDataManager = api.dataManager.vaLighthouseDataManager!!
            for (data in medicationOrderDataManager.dataWrapper.medicationOrderRestPagingData) {
                // As with statements, the first null or empty order page stops reading the
                // remaining order pages.
                if (data.entry == null || data.entry.size == 0) {
                    break
                }
                data.entry.forEach { x ->
                    listener.updateProgress("Processing medications...")
                    medicationOrderParser!!.parse(medicationOrders, x.resource)
                }
                Log.i(TAG, "count=" + count)
                count++
            }

            api.trace("VaLighthouseParserAsyncTask()", "getting Immunizations()")
            val immunizationRecommendationDataManager = api.dataManager.vaLighthouseDataManager!!
            for (immunizationRecommendationRecord in immunizationRecommendationDataManager.dataWrapper.immunizationRecommendationRecords) {
                // A null or empty page is skipped and reading continues with the next one, as for
                // conditions.
                if (immunizationRecommendationRecord.entry == null || immunizationRecommendationRecord.entry.size == 0) {
                    continue
                }
                immunizationRecommendationRecord.entry.forEach { x ->
                    listener.updateProgress("Processing immunizations...")
                    immunizationRecommendationParser!!.parse(x.resource)
                }
                Log.i(TAG, "count=$count")
                count++
            }

            api.trace("VaLighthouseParserAsyncTask()", "getting AllergyIntolerance()")
            val allergyIntoleranceDataManager = api.dataManager.vaLighthouseDataManager!!
            for (allergyIntoleranceRecord in allergyIntoleranceDataManager.dataWrapper.allergyIntoleranceRecords) {
                if (allergyIntoleranceRecord.entry == null || allergyIntoleranceRecord.entry.size == 0) {
                    continue
                }
                api.trace("VaLighthouseParserAsyncTask()", "processing allergies...")
                // This check repeats the guard above and is always true at this point; the page is
                // parsed only after the empty-page skip has been passed.
                if (allergyIntoleranceRecord.entry != null && allergyIntoleranceRecord.entry.size > 0) {
                    allergyIntoleranceRecord.entry.forEach { x ->
                        listener.updateProgress("Processing allergies...")
                        allergyIntoleranceParser!!.parse(x.resource)
                    }
                }
                api.trace("VaLighthouseParserAsyncTask()", "after processing allergies...")
                Log.i(TAG, "count=$count")
                count++
            }

            api.trace("VaLighthouseParserAsyncTask()", "getting AllergyIntolerance()")
            // This offline exit returns null rather than an error; the caller learns of it only
            // through the listener's cancelProgress, after the previous wrapper is put back.
            if (!api.networkUtils.isOnline) {
                api.trace("VaLighthouseParserAsyncTask()", "user is offline! cancelling")
                api.dataManager.vaLighthouseDataManager!!.dataWrapper = existingDataWrapper
                listener.cancelProgress(ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"))
                return null
            }

            listener.updateProgress("Translating coded information...")
            // Make sure that all coded information is represented in human readable form.
            api.trace("VaLighthouseParserAsyncTask()", "Now translating to readable data")


            if (api.networkUtils.isOnline) {
                // Reads the medications now held in the data manager's records, which the parsers
                // above filled; a null or empty list skips the drug lookup entirely.
                var medications = api.dataManager?.vaLighthouseDataManager?.dataWrapper?.records?.medications
                if (medications != null && medications.size > 0) {
                    api.trace("VaLighthouseParserAsyncTask()", "updating medication descriptions")
                    val medicationLookups: MutableList<DrugLookup> = ArrayList<DrugLookup>()
                    for (medication in medications) {
                        val drugLookup = DrugLookup(
                            medication.code, medication.hash, medication.standard,
                            medication.type.name, medication.name, medication.inUse, medication.servicedDate
                        )
                        medicationLookups.add(drugLookup)
                    }
                    Log.d(TAG, "calling getDrugsWrapperFor()")
                    val drugsWrapper: DrugListWrapper? = api.drugApi.getDrugsWrapperFor(medicationLookups)
                    // A returned apiError aborts the update: the previous wrapper goes back, the
                    // listener is told, and the same error is returned without saving the drug
                    // list.
                    if (drugsWrapper!!.apiError != null) {
                        Log.d(TAG, "drugsWrapper size=" + drugsWrapper.drugs.size)
                        api.dataManager.vaLighthouseDataManager!!.dataWrapper = existingDataWrapper
                        listener.cancelProgress(drugsWrapper.apiError)
                        return drugsWrapper.apiError
                    }

                    api.drugApi.saveDrugList(drugsWrapper.drugs)
                }
                Log.d(TAG, "isONline")
                // Connectivity is checked again before each network step; each offline branch
                // below restores the wrapper, notifies the listener with NETWORK_NOT_FOUND and
                // throws, and the generic catch then returns a TASK_CANCELLED error without
                // notifying a second time.
                if (api.networkUtils.isOnline) {
                    api.trace("doInBackground()", "updating annotations")
                    val conditions = api.dataManager?.vaLighthouseDataManager?.dataWrapper?.records?.conditions
                    val immunizations = api.dataManager?.vaLighthouseDataManager?.dataWrapper?.records?.immunizations
                    val allergies = api.dataManager?.vaLighthouseDataManager?.dataWrapper?.records?.allergies
                    if (hxHealthData != null) {
                        HxServices.api.updateAnnotations(existingHxHealthData, hxHealthData)
                    }
                    // Each sub-parser matches annotations from the previous wrapper's annotated
                    // records to the new records; medications go through the statement parser
                    // only.
                    conditionsParser!!.updateAnnotations(existingDataWrapper.annotatedRecords.conditions, conditions)
                    medicationsStatementParser!!.updateAnnotations(existingDataWrapper.annotatedRecords.medications, medications)
                    immunizationRecommendationParser!!.updateAnnotations(existingDataWrapper.annotatedRecords.immunizations, immunizations)
                    allergyIntoleranceParser!!.updateAnnotations(existingDataWrapper.annotatedRecords.allergies, allergies)
                    // After the update calls, the current wrapper takes over the previous
                    // wrapper's annotatedRecords object.
                    api.dataManager?.vaLighthouseDataManager?.dataWrapper?.annotatedRecords = existingDataWrapper.annotatedRecords
                    if (api.networkUtils.isOnline) {
                        Log.d(TAG, "dedup")
                        api.trace("VaLighthouseDataParser()", "deduplicating medications")
                        // A non-null result means deduplication failed: the else branch restores,
                        // notifies and throws an ApiException carrying that error's code and
                        // message, which the first catch returns as an ApiError.
                        val deduplicateMedicationsApiError = api.drugApi.deduplicateMedications()
                        if (deduplicateMedicationsApiError == null) {
                            if (api.networkUtils.isOnline) {
                                Log.d(TAG, "dedup cond")
                                api.trace("VaLighthouseDataParser()", "deduplicating conditions")
                                api.conditionsApi.deduplicateConditions()
                                listener.updateProgress("Securely storing your medical record...")
                                Log.d(TAG, "save record count")
                                Log.d(TAG, "store")
                                api.trace("doInBackground()", "encrypting records.")

                                // The raw paged records and the observation and diagnostic report
                                // bundles are nulled only here, after all parsing and
                                // deduplication, and before the record count is saved and the
                                // wrapper is stored.
                                api.dataManager.vaLighthouseDataManager?.dataWrapper?.conditionRecords = null
                                api.dataManager?.vaLighthouseDataManager?.dataWrapper?.setMedicationStatementPagerData(null)
                                api.dataManager?.vaLighthouseDataManager?.dataWrapper?.setMedicationOrderPagerData(null)
                                api.dataManager?.vaLighthouseDataManager?.dataWrapper?.immunizationRecommendationRecords = null
                                api.dataManager?.vaLighthouseDataManager?.dataWrapper?.allergyIntoleranceRecords = null
                                api.dataManager?.vaLighthouseDataManager?.dataWrapper?.observationBundle = null
                                api.dataManager?.vaLighthouseDataManager?.dataWrapper?.diagnosticReportBundle = null
                                api.saveVaLighthouseRecordCount()
                                // Passes api.aesEncrypter along with the data manager's data to
                                // store.
                                api.dataManager.vaLighthouseDataManager!!.store(api.aesEncrypter, api.dataManager.data)


                                // The broadcast goes out only after store returns, and the
                                // last-downloaded date below is written only on this success path.
                                val intent = Intent("action_va_observations")
                                intent.action = "action_va_observations"
                                Log.d(TAG, "sending local broadcast")
                                LocalBroadcastManager.getInstance(api.appContext).sendBroadcast(intent)


                                api.sharedPreferencesUtils.saveVaLighthouseLastDownloadedDate(DateTime.now())


                                api.trace("VaLighthouseDataParser()", "VaLighthouseDataParser() complete")
                                return null
                            } else {
                                api.dataManager.vaLighthouseDataManager!!.dataWrapper = existingDataWrapper
                                listener.cancelProgress(ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"))
                                throw Exception("offline")
                            }
                        } else {
                            api.dataManager.vaLighthouseDataManager!!.dataWrapper = existingDataWrapper
                            listener.cancelProgress(ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"))
                            throw ApiException(deduplicateMedicationsApiError.code, deduplicateMedicationsApiError.message)
                        }
                    } else {
                        api.trace("VaLighthouseDataParser()", "user is offline! cancelling")
                        api.dataManager.vaLighthouseDataManager!!.dataWrapper = existingDataWrapper
                        listener.cancelProgress(ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"))
                        throw Exception("offline")
                    }
                } else {
                    api.trace("doInBackground()", "user is offline! cancelling")
                    api.dataManager.vaLighthouseDataManager!!.dataWrapper = existingDataWrapper
                    listener.cancelProgress(ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"))
                    throw Exception("offline")
                }
            } else {
                Log.d(TAG, "offline")
                api.dataManager.vaLighthouseDataManager!!.dataWrapper = existingDataWrapper
                listener.cancelProgress(ApiError(ApiError.NETWORK_NOT_FOUND, "Your Offline, update failed"))
                throw Exception("offline")
            }
        } catch (ex: ApiException) {
            Log.d(TAG, "ApiException parse() exception code=" + ex.httpStatusCode + ", message=" + ex.message)
            return restoreOnFailure(existingDataWrapper, ApiError(ex.httpStatusCode, ex.message))
        } catch (ex: HxException) {
            Log.d(TAG, "parse() exception code=" + ex.statusCode + ", message=" + ex.message)
            return restoreOnFailure(existingDataWrapper, ApiError(ex.statusCode, ex.message))
        } catch (ex: CancellationException) {
            Log.d(TAG, "parse(): CancellationException $ex")
            Log.d(TAG, "VaLighthouseDataParser(): return CancellationException")
            // A CancellationException keeps its own message, while any other unexpected exception
            // gets the fixed message below.
            return restoreOnFailure(existingDataWrapper, ApiError(ApiError.TASK_CANCELLED, ex.message))
        } catch (e: Exception) {
            return restoreOnFailure(existingDataWrapper, ApiError(ApiError.TASK_CANCELLED, "Error processing medical data. Task canceled"))
        }
    }

    /**
     * Restores the previous wrapper and notifies the listener only when the manager holds a
     * different wrapper, compared by identity. Branches that already restored and notified before
     * throwing pass through without a second cancelProgress, and a null manager is left alone. The
     * error is returned in every case.
     */
    private fun restoreOnFailure(existingDataWrapper: VaLighthouseDataWrapper, error: ApiError): ApiError {
        val manager = api.dataManager.vaLighthouseDataManager
        if (manager != null && manager.dataWrapper !== existingDataWrapper) {
            manager.dataWrapper = existingDataWrapper
            listener.cancelProgress(error)
        }
        return error
    }

    /**
     * Carries annotations from annotatedList onto equal providers in newProviders and prunes the
     * rest, using Provider equality. For annotated [A, B] and new [B, C], the first equal B in
     * newProviders gets B's annotated fields, A is collected for removal, and annotatedList ends
     * as [B]; C is left unchanged and is not added.
     */
    fun updateProviderAnnotations(annotatedList: MutableList<Provider>, newProviders: List<Provider>) {
        val removeList: MutableList<Provider> = ArrayList<Provider>()
        for (p in annotatedList) {
            if (newProviders.contains(p)) {
                newProviders[newProviders.indexOf(p)].copyAnnotatedFieldsOnlyFrom(p)
            } else {
                removeList.add(p)
            }
        }
        // Removal waits until after the loop because removing from annotatedList while iterating
        // over it would throw ConcurrentModificationException.
        if (removeList.size > 0) {
            annotatedList.removeAll(removeList)
        }
    }

    /**
     * Returns the absolute path of a file in the public Downloads directory whose lowercase name
     * starts with health_data_mock_ and ends with .json, or null when there is no such directory
     * or no match. For example Health_Data_Mock_1.JSON matches, but my_health_data_mock_.json does
     * not, since the prefix must sit at index 0. When several match, the first element of the
     * array from listFiles is used.
     */
    private val mockFile: String?
        private get() {
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path)

            if (directory.isDirectory()) {
                val files = directory.listFiles { dir, name ->
                    val lowercaseName = name.lowercase(Locale.getDefault())
                    if (lowercaseName.endsWith(".json")) {
                        if (lowercaseName.indexOf("health_data_mock_") == 0) {
                            return@listFiles true
                        } else {
                            return@listFiles false
                        }
                    } else {
                        return@listFiles false
                    }
                }
                // listFiles returns null when the directory cannot be listed, hence the null check
                // before indexing.
                if (files != null && files.size > 0) {
                    if (files!!.size > 0) {
                        return files[0].absolutePath
                    }
                }
            }
            return null
        }

    /**
     * Reads the whole mock file as one UTF-8 string, returning null when no mock file is found or
     * an IOException is thrown.
     */
    private fun loadFromExternalStorage(): String? {
        var stream: InputStream? = null
        var bytes: ByteArray? = null
        try {
            val mockFile = mockFile ?: return null
            stream = FileInputStream(File(mockFile))
            // The buffer is sized from available() and filled by a single read call.
            bytes = ByteArray(stream.available())
            stream.read(bytes)
            stream.close()
            return String(bytes, Charset.forName("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * Delegates cancellation to HxServices.cancelAllRequests; nothing held by this class is reset.
     */
    fun cancel() {
        // cancel the tasks
        HxServices.cancelAllRequests()
    }

    companion object {
        private const val TAG = "VaLighthouseDataParser"
    }
}
