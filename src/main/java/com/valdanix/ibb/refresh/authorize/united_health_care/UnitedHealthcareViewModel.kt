/*
 * Drives the UnitedHealthcare import: it reads stored credentials, exchanges a redirect Uri for
 * tokens, downloads health data through HxServices and merges it into the app's local records. The
 * public entry points run their work on anko background threads. They report results through the
 * four LiveData notifiers, which are set on the UI thread, and report progress through the
 * supplied ProgressListener. Both public getData overloads end in the private getData, which
 * returns each caught exception as an ApiError instead of throwing. Credentials are stored
 * encrypted in shared preferences under one key, which hasAuth, readPrefs and every storeAuth call
 * share.
 */
package com.valdanix.ibb.refresh.authorize.united_health_care

import android.app.Application
import android.net.Uri
import android.util.Base64
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.epic.IbbProviderFactory
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.careSource.Configuration
import com.valdanix.ibb.api.models.unitedhealthcare.UnitedHealthcareDataWrapper
import com.valdanix.ibb.api.unitedhealthcare.IbbConditionFactory
import com.valdanix.ibb.api.unitedhealthcare.IbbImmunizationFactory
import com.valdanix.ibb.api.unitedhealthcare.IbbMedicationFactory
import com.valdanix.ibb.api.unitedhealthcare.IbbProcedureFactory
import com.valdanix.ibb.models.BaseCondition
import com.valdanix.ibb.models.Condition
import com.valdanix.ibb.models.DrugLookup
import com.valdanix.ibb.models.IBBLog
import com.valdanix.ibb.models.Medication

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * ViewModel for the UnitedHealthcare connect screen. Observers should watch the success and error
 * notifier pairs, because the async methods return nothing directly.
 */
class UnitedHealthcareViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver {

    /**
     * Set to the stored auth, or to null when none is stored, so observers can tell "not
     * connected" apart from a read failure, which goes to readPrefsErrorNotifier.
     */
    val readPrefsSuccessNotifier: MutableLiveData<UnitedHealthcareAuth> = MutableLiveData()
    val readPrefsErrorNotifier: MutableLiveData<HxException> = MutableLiveData()
    /**
     * Carries the same CareService that was passed in, so an observer knows which source finished
     * loading.
     */
    val loadDataSuccessNotifier: MutableLiveData<CareService> = MutableLiveData()
    val loadDataErrorNotifier: MutableLiveData<HxException> = MutableLiveData()


    companion object {
        // Used as the Log.d tag by the failure handlers in the private getData.
        var TAG = "UnitedHealthcareViewModel"
    }

    /**
     * Synchronous read of the encrypted auth, so it should not be called on the main thread if
     * getAuth does disk or crypto work. It returns null when nothing is stored under the key.
     */
    fun hasAuth(api: Api): UnitedHealthcareAuth? {
        return api.sharedPreferencesUtilsKeys.getAuth(
            "unitedhealthcare_auth_info",
            api.userid,
            api.aesEncrypter,
            UnitedHealthcareAuth::class.java
        ) as UnitedHealthcareAuth?
    }

    /**
     * Async form of hasAuth. Only an HxException is routed to readPrefsErrorNotifier; a successful
     * read always lands on readPrefsSuccessNotifier, even when the value is null.
     */
    fun readPrefs(api: Api) {
        api.trace("UnitedHealthcareViewModel", "readPrefs()")
        doAsync {
            try {
                val auth = api.sharedPreferencesUtilsKeys.getAuth(
                    "unitedhealthcare_auth_info",
                    api.userid,
                    api.aesEncrypter,
                    UnitedHealthcareAuth::class.java
                )

                uiThread {
                    if (auth == null) {
                        readPrefsSuccessNotifier.value = null
                    } else {
                        readPrefsSuccessNotifier.value = auth as UnitedHealthcareAuth
                    }
                }
            }
            catch (e: HxException) {
                uiThread {
                    readPrefsErrorNotifier.value = e
                }
            }
        }
    }

    /**
     * Refreshes data with an auth the caller already holds and skips the token exchange. A
     * non-null ApiError from the private getData is turned into an HxException with the same code
     * and message.
     */
    fun getData(auth: UnitedHealthcareAuth, careService: CareService, api: Api, progressListener: ProgressListener) {
        api.trace("UnitedHealthcareViewModel", "getData()")
        doAsync {
            try {
                val apiError = getData(api, careService, auth, progressListener)

                if (apiError != null) {
                    uiThread {
                        Log.d("error" , "error.message=${apiError.message} ${apiError.code}")
                        loadDataErrorNotifier.value = HxException(apiError.code, apiError.message)
                    }
                }
                else {
                    uiThread {
                        loadDataSuccessNotifier.value = careService
                    }
                }
            }
            catch (e: HxException) {
                uiThread {
                    loadDataErrorNotifier.value = e
                }
            }
        }
    }


    /**
     * Completes the sign-in: it exchanges the redirect Uri for tokens, stores them encrypted, then
     * runs the import. The catch block handles an HxException from the auth steps, and also writes
     * an IBBLog entry before it notifies observers.
     */
    fun getData(api: Api, careService: CareService, uri: Uri, listener: ProgressListener) {
        doAsync {
            try {
                api.trace("UnitedHealthcareViewModel", "calling getAuthFor()")
                var pair = HxServices.api.unitedHealthcareApi.getAuthFor(uri)
                api.trace("UnitedHealthcareViewModel", "after getAuthFor()")
                // getAuthFor returns a pair of status and body. 200 goes straight on, 401 or 403
                // trigger one reAuth attempt, and any other status ends the flow. For example, 500
                // is thrown as HxException(500, body).
                if (pair.first != 200) {
                    if (pair.first != 403 && pair.first != 401) {
                        api.trace("UnitedHealthcareViewModel", "throwing exception pair.first=${pair.first}")
                        throw HxException(pair.first, pair.second)
                    }
                    // the stored auth was rejected, try to refresh it
                    val auth = Gson().fromJson(
                        pair.second,
                        UnitedHealthcareAuth::class.java
                    )
                    // On a 401 or 403 the body is parsed as an auth and passed to reAuth. The flow
                    // continues only if reAuth answers 200.
                    val result =
                        HxServices.api.unitedHealthcareApi.reAuth(auth!!)
                    if (result.first != 200) {
                        api.trace("UnitedHealthcareViewModel", "throwing exception result.first=${result.first}")
                        throw HxException(pair.first, "Unauthorized")
                    }
                    // Replacing pair means the body parsed and stored next is the refreshed auth,
                    // not the rejected one.
                    pair = result
                }
                api.trace("UnitedHealthcareViewModel", "encrypting and storing auth")
                val auth = Gson().fromJson(
                    pair.second,
                    UnitedHealthcareAuth::class.java
                )
                // The auth is saved before the import, so tokens stay stored even if the data
                // download below fails.
                api.sharedPreferencesUtilsKeys.storeAuth(
                    auth,
                    "unitedhealthcare_auth_info",
                    api.userid,
                    api.aesEncrypter,
                    UnitedHealthcareAuth::class.java
                )
                api.trace("UnitedHealthcareViewModel", "getData()")
                val apiError = getData(api, careService, auth!!, listener)
                uiThread {
                    if (apiError != null) loadDataErrorNotifier.value = HxException(apiError.code, apiError.message)
                    else loadDataSuccessNotifier.value = careService
                }
            }
            catch (e: HxException) {
                // A null exception message is stored as an empty string, because the IBBLog
                // message is given a non-null value here.
                api.sharedPreferencesUtilsKeys.storeLog(api.userid, IBBLog("UnitedHealthcare", DateTime.now().millis, e.statusCode, e.message ?: ""))
                uiThread {
                    loadDataErrorNotifier.value = e
                }
            }
        }
    }

    /**
     * Runs the import in two guarded phases and returns null on success or an ApiError on failure.
     * The first phase snapshots the old data, clears it and fetches new data. The second phase
     * maps the fetched objects into records, carries annotations over, deduplicates and stores the
     * result. Both phases share the same failure handlers.
     */
    private fun getData(api: Api, careService: CareService, auth: UnitedHealthcareAuth, progressListener: ProgressListener): ApiError? {
        var unencryptedData: UnitedHealthcareDataWrapper? = null
        val data: HealthData

        // Every ApiException becomes ApiError code 1000 with the exception's message, whatever its
        // own code was. The UnitedHealthcare data wrapper is also set to null.
        fun handleApiFailure(apiException: ApiException): ApiError {
                api.trace(
                    "UnitedHealthcareViewModel",
                    "Error, placing back old records, no new records will be added ${apiException.message}"
                )
                val apiError = ApiError(
                    1000,
                    apiException.message
                )
                api.dataManager.unitedHealthcareDataManager?.dataWrapper = null
                Log.d(TAG, "exception getting records" + apiException.message)
            return apiError
        }

        // Same handling as handleApiFailure, for any other exception. That includes
        // NullPointerException from the !! checks and index or JSON errors in the parsing below.
        fun handleFailure(exception: Exception): ApiError {
                    api.trace(
                        "UnitedHealthcareViewModel",
                        "Error, placing back old records, no new records will be added ${exception.message}"
                    )
                    val apiError = ApiError(
                        1000,
                        exception.message
                    )
                    api.dataManager.unitedHealthcareDataManager?.dataWrapper = null

                    Log.d(TAG, "exception getting records" + exception.message)
            return apiError
        }

        try {
            // Clears the HxServices cache before the fetch, so the fetched data is not mixed with
            // cached objects.
            HxServices.clearCache()
            progressListener.transformProgress(
                ProgressListener.keyUnitedHealthcare,
                ProgressListener.messageTypeParsing
            )

            // Must run before the clear a few lines down: unencryptedData is the only copy of the
            // previous records. It is used later for annotation transfer and for restoring the
            // wrapper if deduplication fails.
            unencryptedData = api.dataManager.unitedHealthcareDataManager!!.getUnencryptedData(api.aesEncrypter)


            // delete existing data
            //

            api.getHxHealthData(api.aesEncrypter)
            // Drops the in-memory Hx health data and clears the UnitedHealthcare manager, so the
            // records are rebuilt from the new download only.
            api.dataManager.hxHealthData = null
            api.dataManager?.unitedHealthcareDataManager?.clear()

            // Passes the app's current healthData to HxServices as JSON, serialized with Gson,
            // before new data is requested.
            HxServices.api.createHealthObject(JSONObject(Gson().toJson(api.dataManager.data.healthData, HealthData::class.java)))
            // If the patient is null or the call returns null, the !! throws. The generic catch
            // then reports the failure as error code 1000.
            data =  HxServices.api.unitedHealthcareApi.createHealthData(auth.patient!!, auth, progressListener, true)!!
            // The SDK marks the auth as updated when it changed it during the fetch, and only then
            // is it saved again, under the same key as the initial store.
            if (auth.updated) {
                Log.d("auth", "saving tokean")
                Log.d("auth", "auth updated=${auth.updated}")
                api.sharedPreferencesUtilsKeys.storeAuth(
                    auth,
                    "unitedhealthcare_auth_info",
                    api.userid,
                    api.aesEncrypter,
                    UnitedHealthcareAuth::class.java
                )
            }
        }
        catch (apiException: ApiException) {
            return handleApiFailure(apiException)
        }
        catch (exception: Exception) {
            return handleFailure(exception)
        }

        // Second phase. It runs only after data was fetched, so data is always assigned here.
        try {

                // the patient id is read from the payload part of the access token
                val chunks = auth.access_token!!.split(".")
                // The token's second dot-separated segment is decoded as URL-safe Base64 and read
                // as a Configuration. If the token has fewer than two segments, the
                // IndexOutOfBoundsException is returned as code 1000.
                val decodeString = Base64.decode(chunks[1], Base64.URL_SAFE)
                val json = String(decodeString, charset("UTF-8"))
                val configuration = Gson().fromJson(json, Configuration::class.java)
                api.trace("UnitedHealthcareViewModel", "calling sdk createHealthData()")
                auth.patient = configuration.patient

                progressListener.downloadProgress(ProgressListener.keyUnitedHealthcare, ProgressListener.messageTypeParsing)

            // The fetched data replaces the app's healthData before the records are built from it.
            api.dataManager.data.healthData = data
            api.trace("UnitedHealthcareViewModel", "calling sdk processNewHealthData()")
                progressListener.transformProgress(ProgressListener.keyCareSource, ProgressListener.messageTypeParsing)

                var newMedications = mutableListOf<Medication>()
                var newConditions = mutableListOf<Condition>()
                // Each health object is sorted by type. Allergies and observations are skipped,
                // and a procedure the factory returns as null is dropped. The adds go through safe
                // calls, so nothing is added when the wrapper or a list is null. newConditions and
                // newMedications still collect their objects in that case.
                for (ho in data.healthObjects) {
                    when (ho.type()) {
                        OutputModelConstants.allergy -> {

                        }
                        OutputModelConstants.condition -> {
                            val condition = IbbConditionFactory().create(ho, careService)
                            api.dataManager.unitedHealthcareDataManager?.dataWrapper?.records?.conditions?.add(condition)
                            newConditions.add(condition)
                        }
                        OutputModelConstants.immunization -> {
                            val imm = IbbImmunizationFactory().create(ho, careService)
                            api.dataManager.unitedHealthcareDataManager?.dataWrapper?.records?.immunizations?.add(imm)

                        }
                        OutputModelConstants.medication -> {
                            val medication = IbbMedicationFactory().create(ho, careService)
                            api.dataManager.unitedHealthcareDataManager?.dataWrapper?.records?.medications?.add(medication)
                            newMedications.add(medication)
                        }
                        OutputModelConstants.observation -> {
                        }
                        OutputModelConstants.procedure -> {
                            val procedure = IbbProcedureFactory().create(ho, careService)
                            if (procedure != null) {
                                api.dataManager.unitedHealthcareDataManager?.dataWrapper?.records?.procedures?.add(procedure)
                            }
                        }
                        OutputModelConstants.provider -> {
                            api.dataManager.unitedHealthcareDataManager?.dataWrapper?.records?.providers?.add(IbbProviderFactory().createFromHo(ho, careService))
                        }
                    }
                }

                // Only the first patient in the list is kept, and an empty or null list leaves the
                // wrapper's patient unchanged.
                val patientList = data.patientList
                if (patientList != null && patientList.isNotEmpty()) {
                    api.dataManager.unitedHealthcareDataManager?.dataWrapper?.patient = patientList[0]
                }

                /////////////////////////
                progressListener.transformProgress(ProgressListener.keyCareSource, ProgressListener.messageTypeParsing)

                val gson = api.gson
                // carry the saved annotations over to the new conditions
                //

                if (unencryptedData != null) {
                    if (unencryptedData.annotatedRecords?.medications != null) {
                    }

                    if (unencryptedData.annotatedRecords?.conditions != null) {
                        this.updateConditionAnnotations(
                            unencryptedData.annotatedRecords!!.conditions,
                            newConditions
                        )
                    }
                }

                // Clearing only empties the local lists. The condition and medication objects
                // added to the wrapper's records stay there, along with any annotations copied
                // onto them.
                newMedications.clear()
                newConditions.clear()

                // collect drugs for lookup
                //

                progressListener.downloadProgress(ProgressListener.keyUnitedHealthcare, ProgressListener.messageTypeParsing)

                // One DrugLookup is built for each medication now in the records. The drug API is
                // called only when at least one exists, and its result is saved only when it
                // returns no apiError; otherwise that save is skipped and the import continues.
                val drugLookups = mutableListOf<DrugLookup>()
                if (api.dataManager.unitedHealthcareDataManager?.dataWrapper?.records?.medications != null) {

                    for (m in api.dataManager.unitedHealthcareDataManager?.dataWrapper?.records?.medications!!) {
                        drugLookups.add(
                            DrugLookup(
                                m.code,
                                m.hash,
                                m.standard,
                                m.type.name,
                                m.name,
                                m.inUse,
                                m.servicedDate
                            )
                        )
                    }
                }
                if (drugLookups.size > 0) {
                    val drugResponse = api.drugApi.getDrugsWrapperFor(drugLookups)
                    if (drugResponse.apiError == null) {
                        api.drugApi.saveDrugList(drugResponse.drugs)
                    }
                }
                // A deduplication error puts the previous wrapper back, marks progress complete
                // and throws an ApiException. The catch below returns that exception as ApiError
                // code 1000 with its message, not with the original code.
                var apiError = api.conditionsApi.deduplicateConditions()
                if (apiError != null) {
                    // attempt to recover unencrypted data in case of failure
                    //
                    api.dataManager.unitedHealthcareDataManager?.dataWrapper = unencryptedData
                    progressListener.complete(ProgressListener.keyCareSource)
                    throw ApiException(
                        apiError.code, apiError.message ?: "Unknown error"
                    )
                }

                apiError = api.drugApi.deduplicateMedications()
                if (apiError != null) {
                    // attempt to recover unencrypted data in case of failure
                    //
                    api.dataManager.unitedHealthcareDataManager?.dataWrapper = unencryptedData
                    progressListener.complete(ProgressListener.keyCareSource)
                    throw ApiException(
                        apiError.code, apiError.message ?: "Unknown error"
                    )
                }

                // Copies the npis JSON array into a list. With length 0 the range 0..-1 is empty,
                // so updateNpiCodes gets an empty list. A missing key makes org.json throw, and
                // that error is returned as code 1000.
                val npis = HxServices.api.internalDataManager.getJSONArray("npis")
                val listOfNpi = ArrayList<String>()
                for (i in 0..npis.length()-1) {
                    listOfNpi.add(npis.getString(i))
                }
                api.updateNpiCodes(listOfNpi)


                progressListener.transformProgress(ProgressListener.keyUnitedHealthcare, ProgressListener.messageTypeParsing)

                /////////////////////////
            api.dataManager.unitedHealthcareDataManager?.store(api.aesEncrypter, api.dataManager.data)
                /////////////////////////

                api.sharedPreferencesUtils.removeVirusNotificationDate()

                // Records the finish time under this care service's id. This runs only when every
                // earlier step succeeded.
                api.sharedPreferencesUtils.addLastUpdatedDate(careService.id, DateTime.now().millis)


                progressListener.complete(ProgressListener.keyUnitedHealthcare)
            // A null result means success to both public getData overloads, which then notify
            // loadDataSuccessNotifier.
            return null
        }
        catch (apiException: ApiException) {
            return handleApiFailure(apiException)
        }
        catch (exception: Exception) {
           return handleFailure(exception)
        }
    }

    /**
     * Moves user annotations from previously saved conditions onto the new ones and removes saved
     * conditions that no longer match. A match means equal BaseCondition values built from source,
     * type, code, standard and billablePeriod. The key list is built in the same order as
     * newConditions, so indexOf maps back to the right condition. Example: with new [A, B] and
     * saved [B, C], B's annotations go to newConditions[1] and C is removed, leaving saved [B].
     */
    fun updateConditionAnnotations(
        existingAnnotatedConditions: MutableList<Condition>,
        newConditions: List<Condition>
    ) {
        val conditionsToRemove = mutableListOf<Condition>()

        val baseConditions = mutableListOf<BaseCondition>()
        for (c in newConditions) {
            val baseCondition = BaseCondition(c.source, c.type, c.code, c.standard, c.billablePeriod)
            baseConditions.add(baseCondition)
        }

        for (sc in existingAnnotatedConditions) {
            // compare each newly acquired oc/hd condition
            // with the saved conditions and transfer the annotated data if exists
            //
            val baseCondition = BaseCondition(sc.source, sc.type, sc.code, sc.standard, sc.billablePeriod)
            if (baseConditions.contains(baseCondition)) {
                // indexOf returns the first match, so when two new conditions share a key only the
                // first one gets the annotations.
                newConditions[baseConditions.indexOf(baseCondition)].copyAnnotatedFieldsOnlyFrom(sc)
            } else {
                conditionsToRemove.add(sc)
            }
        }

        if (conditionsToRemove.size > 0) {
            // Removal happens after the loop, because removing during the for-each would break
            // iteration over the same list.
            existingAnnotatedConditions.removeAll(conditionsToRemove)
        }
    }
}
