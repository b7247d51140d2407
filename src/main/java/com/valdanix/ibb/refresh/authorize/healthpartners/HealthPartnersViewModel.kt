/*
 * Runs a HealthPartners records sync off the main thread and reports the outcome to the UI through
 * LiveData. A sync starts either from a stored auth object or from a redirect Uri that is first
 * exchanged for one and saved encrypted. Both paths end in the private getData, which snapshots
 * the current health data, fetches fresh data, merges it, rebuilds the record lists, carries user
 * annotations over and stores the result. An exception in its main try block restores the snapshot
 * and comes back as an ApiError, which the callers turn into an HxException on
 * loadDataErrorNotifier. Work runs in anko doAsync blocks, and every LiveData value is set inside
 * uiThread.
 */
package com.valdanix.ibb.refresh.authorize.healthpartners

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
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.epic.IbbAllergyIntoleranceFactory
import com.valdanix.ibb.api.epic.IbbConditionFactory
import com.valdanix.ibb.api.epic.IbbImmunizationFactory
import com.valdanix.ibb.api.epic.IbbMedicationFactory
import com.valdanix.ibb.api.epic.IbbProviderFactory
import com.valdanix.ibb.api.humana.IbbProcedureFactory
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.DrugListWrapper
import com.valdanix.ibb.api.models.health_partners.HealthPartnersDataWrapper
import com.valdanix.ibb.database.NpiProvider
import com.valdanix.ibb.models.BaseCondition
import com.valdanix.ibb.models.BaseMedication
import com.valdanix.ibb.models.Condition
import com.valdanix.ibb.models.DrugLookup
import com.valdanix.ibb.models.IBBLog
import com.valdanix.ibb.models.Medication

import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * Keeps no sync state of its own beyond the four notifiers; all record data lives in the Api's
 * data manager and shared preferences, which are passed in on each call.
 */
class HealthPartnersViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    /**
     * Receives the HxException of a failed sync. That is either a converted ApiError with code
     * 1000 or an auth failure carrying the HTTP status.
     */
    val loadDataErrorNotifier: MutableLiveData<HxException> = MutableLiveData()
    /**
     * Set to true only after the private getData returned null, which means the merged data was
     * stored.
     */
    val loadDataSuccessNotifier: MutableLiveData<Boolean> = MutableLiveData()
    val readPrefsErrorNotifier: MutableLiveData<HxException> = MutableLiveData()
    /**
     * Receives the stored auth, or null when none is stored.
     */
    val readPrefsSuccessNotifier: MutableLiveData<HealthPartnersAuth?> = MutableLiveData()


    /**
     * Syncs with an auth object the caller already holds, for example one delivered by readPrefs.
     */
    fun getData(auth: HealthPartnersAuth, careService: CareService, api: Api, progressListener: ProgressListener) {
        api.trace(TAG, "getData()")
        doAsync {
            try {
                val error = getData(api, careService, auth,progressListener)
                // Turns the returned ApiError into an HxException so that the single catch below
                // reports both failure kinds the same way.
                if (error != null) throw HxException(error.code, error.message ?: "Unknown error")
                uiThread { loadDataSuccessNotifier.value = true }
            } catch (e: HxException) {
                // This entry point alone writes an IBBLog entry, labelled "Epic", holding the
                // status code and message of the failure.
                api.sharedPreferencesUtilsKeys.storeLog(api.userid, IBBLog("Epic", DateTime.now().millis, e.statusCode, e.message!!))
                uiThread { loadDataErrorNotifier.value = e }
            }
        }
    }

    fun readPrefs(api: Api) {
        doAsync {
            try {
                // Reads the encrypted auth stored under "hp_auth_info" for this user. A successful
                // sync removes that key, so null is the normal result after a completed sync.
                val auth = api.sharedPreferencesUtilsKeys.getAuth("hp_auth_info", api.userid, api.aesEncrypter, HealthPartnersAuth::class.java) as HealthPartnersAuth?
                uiThread {
                    if (auth != null) {
                        readPrefsSuccessNotifier.value = auth
                    } else {
                        readPrefsSuccessNotifier.value = null
                    }
                }
            } catch (e: HxException) {
                uiThread { readPrefsErrorNotifier.value = e }
            }
        }
    }

    /**
     * Syncs after an authorization redirect. The Uri is exchanged for an auth object, which is
     * stored before the records are fetched.
     */
    fun getData(api: Api,
                careService: CareService,
                uri: Uri,
                progressListener: ProgressListener) {
        doAsync {
            var auth: HealthPartnersAuth?
            try {
                // The response is a pair of HTTP status code and body; the body is parsed as JSON
                // only on 200.
                var authResponse = HxServices.api.healthPartnersApi.getAuthFor(uri)
                if (authResponse.first == 200) {
                    auth = Gson().fromJson(authResponse.second, HealthPartnersAuth::class.java)
                    api.sharedPreferencesUtilsKeys.storeAuth(auth, "hp_auth_info", api.userid, api.aesEncrypter, HealthPartnersAuth::class.java)
                    // The auth is stored before the fetch, so it stays saved if the sync fails;
                    // the private getData deletes it again only on success.
                    val error = getData(api, careService, auth!!, progressListener)
                    if (error != null) throw HxException(error.code, error.message ?: "Unknown error")
                    uiThread { loadDataSuccessNotifier.value = true }
                } else if (authResponse.first == HttpURLConnection.HTTP_FORBIDDEN ||
                        authResponse.first == HttpURLConnection.HTTP_UNAUTHORIZED) // Send unauthorized for both 401 and 403 error codes
                {
                    throw HxException(authResponse.first, "Unauthorized")
                } else {
                    // Any other status code is reported with the response body as its message.
                    throw HxException(authResponse.first, authResponse.second)
                }
            } catch (e: HxException) {
                uiThread { loadDataErrorNotifier.value = e }
            }
        }
    }
    /**
     * Returns null on success, or an ApiError with code 1000 after restoring the snapshot taken at
     * the start.
     */
    private fun getData(api: Api,
                        careService: CareService,
                        auth: HealthPartnersAuth, progressListener: ProgressListener): ApiError? {

        // The three snapshots are declared outside the try so that both catch blocks can hand them
        // to restoreDataAfterError.
        var existingHxHealthData:HxHealthData? = api.getHxHealthData(api.aesEncrypter)
        var existingDataWrapper: HealthPartnersDataWrapper? = null
        var existingSdkHealthData: String? = null
        try {
            api.trace(TAG, "getData()")
            existingDataWrapper = api.dataManager.healthPartnersDataManager?.getUnencryptedData(api.aesEncrypter)
            // The wrapper is read before clear(); reversing the order would snapshot an emptied
            // wrapper.
            api.dataManager.healthPartnersDataManager?.clear()
            // The JSON round trip gives data a separate copy of the old health data, used only to
            // choose the merge rule below. The string is also what restoreDataAfterError parses
            // back.
            existingSdkHealthData = Gson().toJson(api.dataManager.data.healthData, HealthData::class.java)
            var data: HealthData =
                    HxServices.api.createHealthObject(JSONObject(existingSdkHealthData))

            api.dataManager.selfEnteredManager!!.getUnencryptedData(api.aesEncrypter)

            api.trace(TAG, "calling sdk createHealthData()")
            HxServices.clearCache()
            // Reset so that the different-source branch adds observations to an empty object and
            // not to the old one.
            api.dataManager.data.healthData = HealthData()
            var newHealthData = HxServices.healthPartnersApi.createHealthData(auth, progressListener, true)

            // Merge rules, decided by the first object of each list. With no previous objects, the
            // fetched data is taken whole. With the same sourceId, newHealthData replaces everything.
            // With a different sourceId, only objects whose type is "observation"
            // (case-insensitive) are added to the emptied health data. If newHealthData is empty but
            // old data existed, healthData stays empty.
            if (data.healthObjects.size > 0) {
                if (newHealthData.healthObjects.size > 0) {
                    if (data.healthObjects[0].sourceId() != newHealthData.healthObjects[0].sourceId()) {
                        // Different source: only the new observations are added to the current health data
                        for (obj in newHealthData.healthObjects) {
                            if (obj.type().lowercase(Locale.getDefault()) == "observation") {
                                api.dataManager.data.healthData.healthObjects.add(obj)
                            }
                        }

                    } else {
                        api.dataManager.data.healthData = newHealthData
                    }
                }
            } else {
                api.dataManager.data.healthData = newHealthData
            }

            api.trace(TAG, "calling sdk processNewHealthData()")


            val medications = ArrayList<Medication>()
            val conditions = ArrayList<Condition>()
            val dbProviders = ArrayList<NpiProvider>()

             // The patient is taken from the merged health data, and only its first entry is used.
             // A different-source merge that adds only observations may leave patientList empty,
             // and then no patient is set.
             if (api.dataManager.data.healthData.patientList != null &&
                    api.dataManager.data.healthData.patientList!!.size > 0) {
                 api.dataManager.healthPartnersDataManager?.dataWrapper?.setPatient(api.dataManager.data.healthData.patientList!!.get(0))
            }

            // Records are built from newHealthData, not from the merged health data. So a
            // different-source fetch still yields all of its conditions, medications and other
            // records.
            for (healthObject in newHealthData.healthObjects) {
                when {
                    healthObject.type() == OutputModelConstants.condition -> {
                        val condition = IbbConditionFactory().create(healthObject, careService)
                        api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.conditions?.add(condition)
                        conditions.add(condition)
                    }
                    healthObject.type() == OutputModelConstants.medication -> {
                        val medication = IbbMedicationFactory().create(healthObject, careService)
                        api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.medications?.add(medication)
                        medications.add(medication)
                    }
                    healthObject.type() == OutputModelConstants.allergy -> {
                        IbbAllergyIntoleranceFactory().create(healthObject, careService)
                    }
                    healthObject.type() == OutputModelConstants.immunization -> {
                        val immunization = IbbImmunizationFactory().create(healthObject, careService)
                        api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.immunizations?.add(immunization)
                    }
                    healthObject.type() == OutputModelConstants.provider -> {
                        val provider = IbbProviderFactory().create(healthObject, careService)
                        // The overload without careService yields the NpiProvider that is written
                        // to the database further down, while the first one goes into the wrapper
                        // records.
                        val dbProvider = IbbProviderFactory().create(healthObject)
                        api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.providers?.add(provider)
                        dbProviders.add(dbProvider)
                    }
                    healthObject.type() == OutputModelConstants.procedure -> {
                        val procedure = IbbProcedureFactory().create(healthObject, careService)
                        // The procedure factory may return null; such objects are dropped.
                        if (procedure != null) {
                            api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.procedures?.add(procedure)
                        }
                    }
                }
            }

            api.gson


            // Carry the annotations of the previous records over to the new ones
            val existingAnnotatedRecords = existingDataWrapper?.annotatedRecords
            // The local medications and conditions lists hold the same objects that were added to
            // the wrapper records, so annotations copied onto them end up in the stored records.
            if (null != existingAnnotatedRecords) {
                existingAnnotatedRecords?.medications?.let {
                    updateMedicationAnnotations(existingAnotationList = it, newMedications = medications)
                }
                existingAnnotatedRecords?.conditions?.let {
                    updateConditionAnnotations(it, conditions)
                }
            }
            // Only the local lists are emptied; the wrapper records keep their entries.
            medications.clear()
            conditions.clear()


            // Retrieve drugs informations from IBB if needed
            val drugLookups = ArrayList<DrugLookup>()

            // Builds one DrugLookup per medication now in the wrapper, including any it held
            // before the loop above.
            api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.medications?.forEach { medication ->
                val drugLookup = DrugLookup(
                        medication.code,
                        medication.hash,
                        medication.standard,
                        medication.type.name,
                        medication.name,
                        medication.inUse,
                        medication.servicedDate
                )

                drugLookups.add(drugLookup)
            }

            if (drugLookups.size > 0) {
                val drugListWrapper: DrugListWrapper = api.drugApi.getDrugsWrapperFor(drugLookups)
                // A failed drug lookup is not fatal; the drug list is simply not saved and the
                // sync goes on.
                if (drugListWrapper.apiError == null) {
                    api.drugApi.saveDrugList(drugListWrapper.drugs)
                }
            }
            // Deduplicate conditions
            api.conditionsApi.deduplicateConditions()?.let {
                // Example: when condition deduplication returns an error, the old wrapper is put
                // back, progress is marked complete and the ApiException goes to the catch below.
                // There the snapshot is restored again and the caller gets an ApiError with code
                // 1000.
                api.dataManager.healthPartnersDataManager?.dataWrapper = existingDataWrapper
                progressListener.complete(ProgressListener.keyHealthPartners)
                throw  ApiException(it.code, it.message?:"Unknown error")
            }

            // Deduplicate medications
            api.drugApi.deduplicateMedications()?.let {
                api.dataManager.healthPartnersDataManager?.dataWrapper = existingDataWrapper
                progressListener.complete(ProgressListener.keyHealthPartners)
                throw  ApiException(it.code, it.message?:"Unknown error")
            }


            // Insert the providers into the DB
            api.insertNpiProvidersIntoDb(dbProviders)

            // Update the conditions
            api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.conditions?.let {
                api.conditionsApi.updateConditions(careService, it)
            }

            // Persists the wrapper together with the current data; until this call the new records
            // exist only in memory.
            api.dataManager.healthPartnersDataManager?.store(api.aesEncrypter, api.dataManager.data)

            api.sharedPreferencesUtils.removeVirusNotificationDate()

            // The stored auth is deleted after a successful sync, so the next sync needs a fresh
            // authorization.
            api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "hp_auth_info")

            api.sharedPreferencesUtils.addLastUpdatedDate(careService.id, DateTime.now().millis)
        } catch (e: ApiException){
            api.trace(TAG, "Error, placing back old records, no new records will be added "+e.message)
            // The original error code is replaced by 1000; only the message is kept.
            var error = ApiError(1000, e.message)
            restoreDataAfterError(api,existingHxHealthData, existingDataWrapper, existingSdkHealthData)
            return error
        } catch (e : Exception) {
            api.trace(TAG, "Error, placing back old records, no new records will be added "+e.message)
            var error = ApiError(1000, e.message)
            restoreDataAfterError(api,existingHxHealthData, existingDataWrapper, existingSdkHealthData)
            Log.d(TAG, "exception getting records"+e.message)
            return error
        }
        return null
    }


    /**
     * Puts back the three snapshots taken at the start of the private getData: the HxHealthData,
     * the wrapper and the health data JSON.
     */
    private fun restoreDataAfterError(api: Api,
                                      existingHxHealthData: HxHealthData?,
                                      existingDataWrapper: HealthPartnersDataWrapper?,
                                      existingSdkHealthData: String?
    ) {

        apply {
            api.dataManager.hxHealthData = existingHxHealthData
            api.dataManager?.healthPartnersDataManager?.dataWrapper = existingDataWrapper
            try {
                // A null snapshot or a parse failure leaves healthData as the failed sync left it,
                // because the exception is swallowed.
                existingSdkHealthData?.let { api.dataManager?.data?.healthData = HxServices.api.createHealthObject(JSONObject(it)) }
            } catch (e: Exception) {

            }
        }
    }
    /**
     * Matches each previously annotated medication against the new ones by source, type, code,
     * standard and servicedDate, as BaseMedication equality judges them. A match copies the
     * annotations onto the new medication; previously annotated medications without a match are
     * dropped from existingAnotationList.
     */
    fun updateMedicationAnnotations(existingAnotationList: MutableList<Medication>, newMedications: List<Medication>) {

        val emrbaseMedication = ArrayList<BaseMedication>()

        // The keys are built in the order of newMedications, so a key's index is also the index of
        // its medication.
        newMedications.forEach {
            emrbaseMedication.add(BaseMedication(it.source,
                    it.type,
                    it.code,
                    it.standard,
                    it.servicedDate)
            )
        }

        val entriesToBeRemoved = ArrayList<Medication>()

        existingAnotationList.forEach {
            val medication = BaseMedication(it.source, it.type, it.code, it.standard, it.servicedDate)
            if (emrbaseMedication.contains(medication)) {
                val index = emrbaseMedication.indexOf(medication)
                // indexOf returns the first match, so if two new medications share a key, only the
                // first one gets the annotations. Example: new [A, B] and existing [B', C'] where
                // B' matches B: B receives B's annotations through index 1, and C' is removed,
                // leaving [B'].
                newMedications[index].copyAnnotatedFieldsOnlyFrom(it)
            } else {
                entriesToBeRemoved.add(it)
            }
        }

        // Removal is collected and done after the loop so the list is not changed while forEach
        // walks it.
        if (entriesToBeRemoved.size > 0) {
            existingAnotationList.removeAll(entriesToBeRemoved)
        }
    }

    /**
     * Same matching as updateMedicationAnnotations, with billablePeriod in place of servicedDate
     * in the key.
     */
    fun updateConditionAnnotations(existingAnnotatedConditions: MutableList<Condition>, newConditions: List<Condition>) {

        val emrbaseConditionList = ArrayList<BaseCondition>()

        newConditions.forEach {
            emrbaseConditionList.add(BaseCondition(it.source,
                    it.type,
                    it.code,
                    it.standard,
                    it.billablePeriod)
            )
        }

        val entriesToBeRemoved = ArrayList<Condition>()

        existingAnnotatedConditions.forEach {
            val condition = BaseCondition(it.source, it.type, it.code, it.standard, it.billablePeriod)
            if (emrbaseConditionList.contains(condition)) {
                val index = emrbaseConditionList.indexOf(condition)
                newConditions[index].copyAnnotatedFieldsOnlyFrom(it)
            } else {
                entriesToBeRemoved.add(it)
            }
        }

        if (entriesToBeRemoved.size > 0) {
            existingAnnotatedConditions.removeAll(entriesToBeRemoved)
        }
    }

    /**
     * Does nothing when the observed lifecycle resumes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }

    companion object {
        /**
         * Tag used for api.trace and Log.d output.
         */
        private const val TAG = "HealthPartnersViewModel"
    }

}
