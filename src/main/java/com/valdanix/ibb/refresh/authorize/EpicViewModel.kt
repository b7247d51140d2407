/*
 * Loads a user's Epic health records on a background thread and reports the outcome to the UI
 * through LiveData notifiers. Both public getData entry points end in the private getData. That
 * method snapshots the current Epic data wrapper and SDK health data, downloads fresh data with
 * the given EpicAuth, merges it, and turns each health object into app records; it then carries
 * user annotations across, looks up drugs, deduplicates and stores the result. On any exception it
 * restores the snapshots and returns an ApiError instead of throwing. The URI entry point first
 * exchanges a redirect URI for an EpicAuth and stores it encrypted, where readPrefs later finds
 * it.
 */
package com.valdanix.ibb.refresh.authorize

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.Gson
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.HxHealthData
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.epic.EpicAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.epic.IbbAllergyIntoleranceFactory
import com.valdanix.ibb.api.epic.IbbConditionFactory
import com.valdanix.ibb.api.epic.IbbImmunizationFactory
import com.valdanix.ibb.api.epic.IbbMedicationFactory
import com.valdanix.ibb.api.epic.IbbProviderFactory
import com.valdanix.ibb.api.humana.IbbProcedureFactory
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.epic.EpicDataWrapper
import com.valdanix.ibb.database.NpiProvider
import com.valdanix.ibb.models.BaseCondition
import com.valdanix.ibb.models.BaseMedication
import com.valdanix.ibb.models.Condition
import com.valdanix.ibb.models.DrugLookup
import com.valdanix.ibb.models.IBBLog
import com.valdanix.ibb.models.Medication
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * The load methods report through the first notifier pair and readPrefs through the second; every
 * notifier is set with value inside uiThread, because LiveData only accepts value on the main
 * thread.
 */
class EpicViewModel(application: Application): AndroidViewModel(application), LifecycleObserver {

    companion object {
        private const val TAG = "EpicViewModel"
    }

    val loadDataSuccessNotifier: MutableLiveData<Boolean> = MutableLiveData()
    val loadDataErrorNotifier: MutableLiveData<HxException> = MutableLiveData()
    /**
     * A null value here is a normal result meaning no EpicAuth is stored for this user, not an
     * error.
     */
    val readPrefsSuccessNotifier: MutableLiveData<EpicAuth?> = MutableLiveData()
    val readPrefsErrorNotifier: MutableLiveData<HxException> = MutableLiveData()

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {

    }

    /**
     * Loads with an EpicAuth the caller already holds, for example one returned by readPrefs.
     */
    fun getData(auth: EpicAuth, careService: CareService, api: Api, progressListener: ProgressListener) {
        api.trace(TAG, "getData()")

        doAsync {
            try {
                // The private overload reports most failures as a returned ApiError rather than an
                // exception, so the error is converted to an HxException with the same code and
                // message before it is posted.
                val error = getData(api, careService, auth, progressListener)
                uiThread {
                    if (error != null) {
                        loadDataErrorNotifier.value = HxException(error.code, error.message)
                    } else {
                        loadDataSuccessNotifier.value = true
                    }
                }
            } catch (e: HxException) {
                // An HxException that escapes is also written to the user's stored log, tagged
                // "Epic" with the current time and status code, before observers are told.
                api.sharedPreferencesUtilsKeys.storeLog(api.userid,
                    IBBLog("Epic", DateTime.now().millis, e.statusCode, e.message!!))
                uiThread {
                    loadDataErrorNotifier.value = e
                }
            }
        }
    }

    /**
     * Handles the redirect URI from the Epic authorization flow: the URI is exchanged for an auth
     * response, which is parsed, stored and then used for a normal load.
     */
    fun getData(api: Api, careService: CareService, uri: Uri, progressListener: ProgressListener) {

        doAsync {
            try {
                Log.d("verbose", "uri=$uri")

                val pair = HxServices.api.epicApi.getAuthFor(uri)
                // Only a 200 status carries an auth JSON body; 401 and 403 become a fixed
                // "Unauthorized" message, and any other status passes the response body through as
                // the message.
                if(pair.first == 200) {
                    val auth = Gson().fromJson(pair.second, EpicAuth::class.java)

                    // The auth is stored encrypted under "epic_auth_info" before loading, so
                    // readPrefs can find it even if the download then fails.
                    api.sharedPreferencesUtilsKeys.storeAuth(auth,
                        "epic_auth_info",
                        api.userid,
                        api.aesEncrypter,
                        EpicAuth::class.java
                    )

                    val error = getData(api, careService, auth, progressListener)
                    if (error != null) {
                        uiThread {
                            loadDataErrorNotifier.value = HxException(error.code, error.message)
                        }
                    } else {
                        uiThread {
                            loadDataSuccessNotifier.value = true
                        }
                    }
                } else if(pair.first == 403 || pair.first == 401) {
                    throw HxException(pair.first, "Unauthorized")
                } else {
                    throw HxException(pair.first, pair.second)
                }
            } catch (e: HxException) {
                uiThread {
                    loadDataErrorNotifier.value = e
                }
            }
        }
    }

    fun readPrefs(api: Api) {
        doAsync {
            try {
                // Reads the same encrypted "epic_auth_info" entry written by the URI path and by
                // token updates during a load.
                val auth = api.sharedPreferencesUtilsKeys.getAuth(
                    "epic_auth_info",
                    api.userid,
                    api.aesEncrypter,
                    EpicAuth::class.java) as EpicAuth?

                uiThread {
                    if(auth != null) {
                        readPrefsSuccessNotifier.value = auth
                    } else {
                        readPrefsSuccessNotifier.value = null
                    }
                }
            } catch (e: HxException) {
                uiThread {
                    readPrefsErrorNotifier.value = e
                }
            }
        }
    }

    /**
     * Returns null on success or an ApiError with code 1000 on failure. Every ApiException or
     * other Exception is caught, and the caught paths restore the snapshots. Control can only
     * leave the method through one of those two returns or through an Error.
     */
    private fun getData(api: Api, careService: CareService, auth: EpicAuth, progressListener: ProgressListener): ApiError? {
        // Captured before the try so that the catch blocks can hand it to restoreDataAfterError.
        val healthData = api.getHxHealthData(api.aesEncrypter)
        var oldDataWrapper:EpicDataWrapper? = null
        var oldSdkHealthData: String? = null

        try {
            api.trace(TAG, "getData()")

            /* Make a copy of the existing data wrapper so we can restore if an error occurs. */
            oldDataWrapper = api.dataManager.epicManager?.getUnencryptedData(api.aesEncrypter)

            /* Clear existing data. */
            api.dataManager.epicManager?.clear()

            /* Reload existing SDK data health data as its own object, clear existing SDK data. */
            progressListener.transformProgress(
                ProgressListener.keyEpic,
                ProgressListener.messageTypeParsing)
            // The JSON string is both a snapshot for restoring after an error and the source of a
            // separate HealthData copy that is not affected when data.healthData is replaced
            // below.
            oldSdkHealthData = api.gson.toJson(
                api.dataManager.data.healthData, HealthData::class.java
            )

            progressListener.downloadProgress(
                ProgressListener.keyEpic,
                ProgressListener.messageTypeParsing)
            val existingHealthData: HealthData = HxServices.api.createHealthObject(JSONObject(oldSdkHealthData))

            /* Reload existing self entered data. */
            api.dataManager.selfEnteredManager!!.getUnencryptedData(api.aesEncrypter)

            /* Create new health data. */
            api.trace(TAG, "calling sdk createHealthData()")
            HxServices.clearCache()

            // From here data.healthData starts empty, so a failure before the merge would leave
            // nothing in it unless restoreDataAfterError puts the snapshot back.
            api.dataManager.data.healthData = HealthData()
            progressListener.downloadProgress(
                ProgressListener.keyEpic,
                ProgressListener.messageTypeParsing)
            val newHealthData = HxServices.epicApi.createHealthData(
                auth,
                progressListener,
                true
            )
            // If the auth object comes back from the download flagged as updated, it is stored
            // again under the same key so later readPrefs calls return the changed values.
            if(auth.updated) {
                Log.d("auth", "saving token")
                Log.d("auth", "auth updated=${auth.updated}")

                api.sharedPreferencesUtilsKeys.storeAuth(auth, "epic_auth_info", api.userid, api.aesEncrypter, EpicAuth::class.java)
            }
            progressListener.transformProgress(
                ProgressListener.keyEpic,
                ProgressListener.messageTypeParsing)

            /* Merge the new health data with the existing health data. */
            if(existingHealthData.healthObjects.size > 0) {
                if(newHealthData.healthObjects.size > 0) {
                    // Only the first health object of each set is compared. If the sources match,
                    // the new download replaces the old data entirely.
                    if(existingHealthData.healthObjects[0].sourceId() == newHealthData.healthObjects[0].sourceId()) {
                        /* Same source as the existing data, just replace existing health data
                         * with the new data.
                         */

                        api.dataManager.data.healthData = newHealthData
                    } else {
                        /* Different source: keep only the new observations; the existing
                         * health objects stay in their own provider's observations file.
                       */
                        for(obj in newHealthData.healthObjects) {
                            // In the different-source case only observation objects are added, to
                            // the health data that was reset to empty before the download, so
                            // other new types are not kept in data.healthData. They are still
                            // turned into wrapper records by the loop further down, which reads
                            // newHealthData.
                            when(obj.type().lowercase(Locale.getDefault())) {
                                "observation" -> {
                                    api.dataManager.data.healthData.healthObjects.add(obj)
                                }
                                else -> { }
                            }
                        }
                    }
                }
            } else {
                /* No existing records available, just save whatever was retrieved. */
                api.dataManager.data.healthData = newHealthData
            }

            /* Process new health data into appropriate data wrapper objects. */
            val newMedications: ArrayList<Medication> = ArrayList()
            val newConditions: ArrayList<Condition> = ArrayList()
            val npiProviders = ArrayList<NpiProvider>()

            api.trace(TAG, "calling sdk processNewHealthData()")

            // The first entry of the patient list, if any, becomes the wrapper's patient; an empty
            // or null list leaves the patient unchanged.
            api.dataManager.data.healthData.patientList?.let {
                if(it.size > 0){
                    api.dataManager.epicManager?.dataWrapper?.patient = it[0]
                }
            }

            progressListener.parsingProgress(
                ProgressListener.keyEpic,
                ProgressListener.messageTypeParsing)
            // Each object type maps to one records list, and newConditions and newMedications keep
            // their own references for the annotation step. Types with no branch are skipped.
            for(obj in newHealthData.healthObjects) {
                when(obj.type()) {

                    OutputModelConstants.condition -> {
                        val condition = IbbConditionFactory().create(obj, careService)
                        api.dataManager.epicManager?.dataWrapper?.records?.conditions?.add(condition)
                        newConditions.add(condition)
                    }

                    OutputModelConstants.medication -> {
                        val medication = IbbMedicationFactory().create(obj, careService)
                        api.dataManager.epicManager?.dataWrapper?.records?.medications?.add(medication)
                        newMedications.add(medication)
                    }

                    OutputModelConstants.allergy -> {
                        api.dataManager.epicManager?.dataWrapper?.records?.allergies?.add(
                            IbbAllergyIntoleranceFactory().create(obj, careService))
                    }

                    OutputModelConstants.immunization -> {
                        api.dataManager.epicManager?.dataWrapper?.records?.immunizations?.add(
                            IbbImmunizationFactory().create(obj,
                                careService
                            ))
                    }

                    OutputModelConstants.provider -> {
                        api.dataManager.epicManager?.dataWrapper?.records?.providers?.add(
                            IbbProviderFactory().create(obj,
                                careService
                            ))
                        // A provider is built twice: once with the care service for the wrapper
                        // records, and once without it for the NPI database insert near the end.
                        npiProviders.add(
                            IbbProviderFactory().create(obj))
                    }

                    OutputModelConstants.procedure -> {
                        IbbProcedureFactory().create(obj, careService)?.let {
                            if(it.id == "TRRo1BjAvoNeqeSdcG7yevQO5QSbjj-z.uD20K4ghpnsB") {
                                Log.d("verbose","id=${it.id}")
                            }
                            api.dataManager.epicManager?.dataWrapper?.records?.procedures?.add(it)
                        }
                    }
                }
            }

            // Provider objects are dropped after conversion. When the same-source branch assigned
            // newHealthData to data.healthData, both names refer to one object, so the stored
            // health data loses its providers too.
            newHealthData.healthObjects.removeIf { it.type() == "provider" }

            val gson = api.gson

            progressListener.transformProgress(
                ProgressListener.keyEpic,
                ProgressListener.messageTypeParsing)

            /* Copy annotated fields for all unchanged records. */
            oldDataWrapper?.annotatedRecords?.medications?.let {
                // Annotations from the previous wrapper are copied onto matching new records, and
                // old annotated entries with no match are dropped.
                updateMedicationAnnotations(it, newMedications)
            }
            oldDataWrapper?.annotatedRecords?.conditions?.let {
                updateConditionAnnotations(it, newConditions)
            }

            // These lists held only references used for matching; the records themselves stay in
            // the wrapper.
            newMedications.clear()
            newConditions.clear()

            /* Update any drug descriptions we may not have for new medications. */
            progressListener.downloadProgress(
                ProgressListener.keyEpic,
                ProgressListener.messageTypeParsing)
            val drugLookupList = ArrayList<DrugLookup>()

            // Every medication now in the wrapper's records goes into a single lookup. If the
            // lookup reports an apiError, the drug list is simply not saved and the load
            // continues.
            api.dataManager.epicManager?.dataWrapper?.records?.medications?.let {
                for (med in it) {
                    drugLookupList.add(
                        DrugLookup(
                            med.code, med.hash, med.standard,
                            med.type.name, med.name, med.inUse,
                            med.servicedDate
                        )
                    )
                }
            }
            if(drugLookupList.size > 0) {
                val drugsResult = api.drugApi.getDrugsWrapperFor(drugLookupList)
                if(drugsResult.apiError == null) {
                    api.drugApi.saveDrugList(drugsResult.drugs)
                }
            }

            progressListener.downloadProgress(
                ProgressListener.keyEpic,
                ProgressListener.messageTypeParsing)
            // A deduplication error puts the old wrapper back, marks progress complete and throws.
            // The ApiException catch below then restores the snapshots again and returns code 1000
            // with the same message.
            api.conditionsApi.deduplicateConditions()?.let {
                api.dataManager.epicManager?.setDataWrapper(oldDataWrapper)
                progressListener.complete(ProgressListener.keyEpic)
                throw ApiException(it.code, it.message ?: "Unknown error")
            }

            api.drugApi.deduplicateMedications()?.let {
                api.dataManager.epicManager?.setDataWrapper(oldDataWrapper)
                progressListener.complete(ProgressListener.keyEpic)
                throw ApiException(it.code, it.message ?: "Unknown error")
            }

            api.insertNpiProvidersIntoDb(npiProviders)

            api.dataManager.epicManager?.dataWrapper?.records?.conditions?.let {
                api.conditionsApi.updateConditions(careService, it)
            }

            progressListener.transformProgress(
                ProgressListener.keyEpic,
                ProgressListener.messageTypeParsing)

            // Persists the merged wrapper and health data. The two preference updates after it
            // happen only when every earlier step succeeded.
            api.dataManager.epicManager?.store(api, api.aesEncrypter, api.dataManager.data)

            api.sharedPreferencesUtils.removeVirusNotificationDate()
            // The last-updated time is keyed by the care service id, so each service keeps its own
            // timestamp.
            api.sharedPreferencesUtils.addLastUpdatedDate(
                careService.id, DateTime.now().millis)
            progressListener.complete(ProgressListener.keyEpic)
            return null

        } catch (e: ApiException) {
            api.trace(TAG, "Error, placing back old records, no new records will be added ${e.message}")
            // The original exception's code is not kept; both catch blocks return 1000 with the
            // exception's message.
            val error = ApiError(1000, e.message)
            /* No record change, restore all objects to original state. */
            restoreDataAfterError(api, healthData, oldDataWrapper, oldSdkHealthData)
            return error
        } catch (e: Exception) {
            api.trace(TAG, "Error, placing back old records, no new records will be added ${e.message}")
            val error = ApiError(1000, e.message)
            /* No record change, restore all objects to original state. */
            restoreDataAfterError(api, healthData, oldDataWrapper, oldSdkHealthData)

            Log.d(TAG, "exception getting records${e.message}")
            return error
        }
    }

    /**
     * Puts back the three snapshots taken at the start of a load. A null wrapper or hxHealthData
     * snapshot is written back as null.
     */
    private fun restoreDataAfterError(api: Api,
                                      existingHxHealthData: HxHealthData?,
                                      existingDataWrapper: EpicDataWrapper?,
                                      existingSdkHealthData: String?) {
        api.dataManager.hxHealthData = existingHxHealthData
        api.dataManager?.epicManager?.setDataWrapper(existingDataWrapper)
        // The SDK health data is rebuilt only if the JSON snapshot was taken; if parsing it fails,
        // the current data.healthData is left as it is.
        existingSdkHealthData?.let {
            try {
                api.dataManager?.data?.healthData =
                    HxServices.api.createHealthObject(JSONObject(it))
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Matches records by a key built from source, type, code, standard and serviced date. The
     * match relies on BaseMedication equality through contains and indexOf. For example, with
     * annotated [A, B] and new [B2, C], where B2 has B's key, B2 receives B's annotated fields and
     * A is removed from the annotated list.
     */
    fun updateMedicationAnnotations(existingAnotationList: MutableList<Medication>,
                                    newMedications: List<Medication>
    ) {
        val mapNewMeds: ArrayList<BaseMedication> = ArrayList()
        for(med in newMedications) {
            mapNewMeds.add(
                BaseMedication(
                    med.source, med.type, med.code, med.standard, med.servicedDate)
            )
        }

        val removeList: ArrayList<Medication> = ArrayList()

        for (med in existingAnotationList) {
            val baseMed = BaseMedication(
                med.source, med.type, med.code, med.standard, med.servicedDate)
            if (mapNewMeds.contains(baseMed)) {
                // indexOf returns the first equal key, so when several new medications share a key
                // only the first one receives the annotations.
                newMedications[mapNewMeds.indexOf(baseMed)]
                    .copyAnnotatedFieldsOnlyFrom(med)
            } else {
                removeList.add(med)
            }
        }
        if (removeList.size > 0) {
            // Removal happens after the loop because changing existingAnotationList while
            // iterating over it would throw ConcurrentModificationException.
            existingAnotationList.removeAll(removeList)
        }
    }

    /**
     * Works the same way as the medication version, but the key uses the billable period instead
     * of the serviced date. Unmatched annotated conditions are removed, and matched ones copy
     * their annotated fields onto the first new condition with an equal key.
     */
    fun updateConditionAnnotations(existingAnnotatedConditions: MutableList<Condition>,
                                   newConditions: List<Condition>) {

        val mapConditions: ArrayList<BaseCondition> = ArrayList()
        for(cond in newConditions) {
            mapConditions.add(
                BaseCondition(
                    cond.source, cond.type, cond.code,
                    cond.standard, cond.billablePeriod
                )
            )
        }


        val removeList: ArrayList<Condition> = ArrayList()

        for (cond in existingAnnotatedConditions) {
            val baseCond = BaseCondition(
                cond.source, cond.type, cond.code,
                cond.standard, cond.billablePeriod
            )
            if (mapConditions.contains(baseCond)) {
                newConditions[mapConditions.indexOf(baseCond)]
                    .copyAnnotatedFieldsOnlyFrom(cond)
            } else {
                removeList.add(cond)
            }
        }
        if (removeList.size > 0) {
            // As with medications, the removals are collected and applied after the loop so the
            // list is not modified while it is being iterated.
            existingAnnotatedConditions.removeAll(removeList)
        }

    }
}
