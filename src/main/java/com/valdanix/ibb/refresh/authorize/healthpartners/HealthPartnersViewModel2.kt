/*
 * Syncs HealthPartners records through the HxServices SDK on background threads (anko doAsync) and
 * reports results to the UI through four LiveData fields, always set inside uiThread. Both public
 * getData overloads end in the private getData, which does the sync. It snapshots the current
 * wrapper, clears it, downloads new health data, converts each health object into wrapper records
 * and carries user annotations over from the snapshot. It then runs drug lookup and deduplication
 * and stores the result. On any exception the private method puts the snapshot back and returns an
 * ApiError; the public callers turn that into an HxException for loadDataErrorNotifier.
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
import com.valdanix.android.hxservices.public_models.common.HxHealthData
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.health_partners.IbbAllergyIntoleranceFactory
import com.valdanix.ibb.api.health_partners.IbbConditionFactory
import com.valdanix.ibb.api.health_partners.IbbImmunizationFactory
import com.valdanix.ibb.api.health_partners.IbbMedicationFactory
import com.valdanix.ibb.api.health_partners.IbbProcedureFactory
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.health_partners.HealthPartnersDataWrapper
import com.valdanix.ibb.models.BaseCondition
import com.valdanix.ibb.models.BaseMedication
import com.valdanix.ibb.models.Condition
import com.valdanix.ibb.models.DrugLookup
import com.valdanix.ibb.models.IBBLog
import com.valdanix.ibb.models.Medication

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime
import org.json.JSONObject

class HealthPartnersViewModel2(application: Application) : AndroidViewModel(application), LifecycleObserver {
    /**
     * Set by both public getData overloads: success always posts true, and failures post the
     * HxException built from the sync's ApiError or from the auth response.
     */
    val loadDataErrorNotifier = MutableLiveData<HxException>()
    val loadDataSuccessNotifier = MutableLiveData<Boolean>()
    /**
     * Set by readPrefs; the success notifier can receive null when no auth is stored, so observers
     * must handle null as "nothing saved" rather than as an error.
     */
    val readPrefsErrorNotifier = MutableLiveData<HxException>()
    val readPrefsSuccessNotifier = MutableLiveData<HealthPartnersAuth>()

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }

    // Loads the records with an existing auth on a background thread
    fun getData(auth: HealthPartnersAuth, careService: CareService, api: Api, progressListener: ProgressListener) {
        api.trace(TAG, "getData()")
        doAsync {
            try {
                // The private overload reports failure by returning an ApiError instead of
                // throwing, so it is rethrown here as an HxException and one catch handles both
                // kinds of failure.
                val apiError = getData(api, careService, auth, progressListener)
                if (apiError != null) {
                    throw HxException(apiError.code, apiError.message ?: "Unknown error")
                }
                uiThread {
                    loadDataSuccessNotifier.value = true
                }
            } catch (e: HxException) {
                // Only this overload writes failures to the user's stored log, with the
                // HxException status code and the current time in millis.
                api.sharedPreferencesUtilsKeys.storeLog(api.userid, IBBLog("Epic", DateTime.now().millis, e.statusCode,
                        e.message!!))
                uiThread { loadDataErrorNotifier.value = e }
            }
        }
    }

    fun readPrefs(api: Api) {
        doAsync {
            try {
                // Reads the encrypted auth under the same "hp_auth_info" key the Uri overload
                // writes; the nullable cast turns a missing entry into null instead of a cast
                // failure.
                val auth = api.sharedPreferencesUtilsKeys.getAuth("hp_auth_info",
                        api.userid, api.aesEncrypter, HealthPartnersAuth::class.java) as HealthPartnersAuth?
                uiThread {
                    if (auth != null) {
                        readPrefsSuccessNotifier.value = auth

                    }else readPrefsSuccessNotifier.value = null
                }
            }catch (e : HxException){
                uiThread {
                    readPrefsErrorNotifier.value = e
                }
            }
        }
    }
    /**
     * Exchanges an authorization callback Uri for a HealthPartnersAuth, saves it, then runs the
     * same sync as the other overload.
     */
    fun getData(api: Api, careService: CareService, uri: Uri, listener: ProgressListener) {
        doAsync {
            try {
                // getAuthFor returns a pair: first is the HTTP status, second is the response
                // body.
                val result = HxServices.api.healthPartnersApi.getAuthFor(uri)
                when (result.first) {
                    200 -> {
                        // The 200 body is parsed as JSON into HealthPartnersAuth and stored before
                        // syncing; the private getData removes it again on success, so the saved
                        // auth only outlives a sync that fails.
                        val auth = Gson().fromJson(result.second, HealthPartnersAuth::class.java)
                        api.sharedPreferencesUtilsKeys.storeAuth(auth, "hp_auth_info",
                                api.userid, api.aesEncrypter, HealthPartnersAuth::class.java)
                        val apiError = getData(api,careService,auth!!,listener)
                        if (apiError != null) {
                            throw HxException(apiError.code, apiError.message ?: "Unknown error")
                        }
                        uiThread {
                            loadDataSuccessNotifier.value = true
                        }
                    }
                    // 401 and 403 both map to the fixed message "Unauthorized"; any other non-200
                    // status uses the response body as the message.
                    403,401->{
                        throw HxException(result.first, "Unauthorized")
                    }
                    else -> {
                        throw HxException(result.first, result.second)
                    }
                }
            } catch(e: HxException) {
                // Unlike the stored-auth overload, failures here are not written to the stored
                // log.
                uiThread { loadDataErrorNotifier.value = e }
            }
        }
    }

    private fun getData(api: Api, careService: CareService, auth: HealthPartnersAuth, progressListener: ProgressListener): ApiError? {
        // Declared outside the try so both catch blocks can restore it; it stays null if the
        // failure happens before the snapshot is read.
        var existingDataWrapper : HealthPartnersDataWrapper? = null
        try {
            HxServices.clearCache()
            api.trace(TAG, "getData()")

            progressListener.transformProgress(ProgressListener.keyHealthPartners, ProgressListener.messageTypeParsing)
            // The snapshot must be taken before clear() on the next line; it is both the rollback
            // state and the source of annotations copied onto new records.
            existingDataWrapper = api.dataManager.healthPartnersDataManager?.getUnencryptedData(api.aesEncrypter)
            api.dataManager.healthPartnersDataManager?.clear()
            api.dataManager.selfEnteredManager!!.getUnencryptedData(api.aesEncrypter)
            api.trace(TAG, "calling sdk createHealthData()")

            progressListener.downloadProgress(ProgressListener.keyHealthPartners, ProgressListener.messageTypeParsing)
            val healthData = HxServices.healthPartnersApi.createHealthData(auth, progressListener, true)
            api.dataManager.data.healthData = healthData
            api.trace(TAG, "calling sdk processNewHealthData()")
            // Hold only the conditions and medications created in this sync, as targets for the
            // annotation copy below; the same objects are also added to the wrapper records.
            val medications = ArrayList<Medication>()
            val conditions = ArrayList<Condition>()
            progressListener.transformProgress(ProgressListener.keyHealthPartners, ProgressListener.messageTypeParsing)
            // Each health object is routed by type to its factory; unmatched types are ignored,
            // and procedures are added only when the factory returns non-null. Safe calls mean
            // records are silently dropped if the manager, wrapper or records list is null.
            healthData.healthObjects.forEach(){
                when(it.type()){
                    OutputModelConstants.condition-> {
                       val condition = IbbConditionFactory().create(it,careService)
                        api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.conditions?.add(condition)
                        conditions.add(condition)
                    }
                    OutputModelConstants.medication-> {
                        val medication = IbbMedicationFactory().create(it, careService)
                        api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.medications?.add(medication)
                        medications.add(medication)
                    }
                    OutputModelConstants.allergy-> {
                        val allergyIntollerance = IbbAllergyIntoleranceFactory().create(it, careService)
                        api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.allergies?.add(allergyIntollerance)
                    }
                    OutputModelConstants.immunization-> {
                        val immunization = IbbImmunizationFactory().create(it, careService)
                        api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.immunizations?.add(immunization)
                    }
                    OutputModelConstants.procedure-> {
                        val procedure = IbbProcedureFactory().create(it, careService)
                        if(procedure!=null)
                            api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.procedures?.add(procedure)
                    }

                }
            }
            progressListener.transformProgress(ProgressListener.keyHealthPartners, ProgressListener.messageTypeParsing)
            val patientList = api.dataManager.data.healthData.patientList
            // Only the first patient of a non-empty list becomes the wrapper's patient.
            if(patientList!=null && patientList.size>0){
                api.dataManager.healthPartnersDataManager?.dataWrapper?.patient = patientList[0]
            }

            val gson = api.gson
            // Annotations are matched by key, copied onto the new records, and unmatched annotated
            // entries are removed from the snapshot's own lists. That changes the object that
            // later failure paths restore.
            if (existingDataWrapper != null) {
                val annotatedRecords = existingDataWrapper.annotatedRecords
                if (annotatedRecords != null) {
                    annotatedRecords.medications?.let { updateMedicationAnnotations(it, medications) }
                    annotatedRecords.conditions?.let { updateConditionAnnotations(it, conditions) }
                }
            }

            // Clearing the local lists does not affect the wrapper, which still holds the same
            // objects.
            medications.clear()
            conditions.clear()

            progressListener.downloadProgress(ProgressListener.keyHealthPartners, ProgressListener.messageTypeParsing)
            val drugLookups = ArrayList<DrugLookup>()

            // One DrugLookup is built for every medication in the wrapper's records, from its
            // code, hash, standard, type name, name, inUse and serviced date.
            api.dataManager.healthPartnersDataManager?.dataWrapper?.records?.medications?.forEach {
                drugLookups.add(DrugLookup(it.code, it.hash, it.standard, it.type.name, it.name, it.inUse,
                        it.servicedDate))
            }


            // The lookup runs only when there is at least one medication. A lookup error only
            // skips saving the drug list and does not fail the sync.
            if (drugLookups.size > 0) {
                val drugListWrapper = api.drugApi.getDrugsWrapperFor(drugLookups)
                if (drugListWrapper.apiError == null) {
                    api.drugApi.saveDrugList(drugListWrapper.drugs)
                }
            }

            // De-duplicate the synced data; on failure the old records are put back

            var apiError = api.conditionsApi.deduplicateConditions()
            // On failure the snapshot is restored and progress completed before throwing. The
            // ApiException catch below restores again and returns code 1000, so a deduplication
            // error with code 500, say, reaches the caller as 1000 with the same message.
            if (apiError != null) {
                api.dataManager.healthPartnersDataManager?.dataWrapper = existingDataWrapper

                progressListener.complete(ProgressListener.keyHealthPartners)
                throw ApiException(apiError.code, apiError.message ?: "Unknown error")
            }

            apiError = api.drugApi.deduplicateMedications()
            if (apiError != null) {
                api.dataManager.healthPartnersDataManager?.dataWrapper = existingDataWrapper

                progressListener.complete(ProgressListener.keyHealthPartners)
                throw ApiException(apiError.code, apiError.message ?: "Unknown error")
            }

            progressListener.transformProgress(ProgressListener.keyHealthPartners, ProgressListener.messageTypeParsing)
            // The wrapper and data are stored, encrypted, only after both deduplications succeed,
            // so a failed sync never persists partial records.
            api.dataManager.healthPartnersDataManager?.store(api.aesEncrypter, api.dataManager.data)

            api.sharedPreferencesUtils.removeVirusNotificationDate()
            // Removes the saved auth after a successful sync, so a later readPrefs posts null.
            api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "hp_auth_info")

            // The last-updated time is keyed by the care service id.
            api.sharedPreferencesUtils.addLastUpdatedDate(careService.id, DateTime.now().millis)
            progressListener.complete(ProgressListener.keyHealthPartners)
            return null

        } catch (e: ApiException) {
            // Both catch blocks behave the same way: they restore the snapshot and return ApiError
            // code 1000 with the exception message. The caller treats any non-null result as
            // failure.
            api.trace(TAG, "Error, placing back old records, no new records will be added ${e.message}")
            val apiError = ApiError(1000, e.message)

            api.dataManager.healthPartnersDataManager?.dataWrapper = existingDataWrapper
            Log.d(TAG, "exception getting records" + e.message)
            return apiError

        } catch (e: Exception) {
            api.trace(TAG, "Error, placing back old records, no new records will be added ${e.message}")
            val apiError = ApiError(1000, e.message)
            api.dataManager.healthPartnersDataManager?.dataWrapper = existingDataWrapper
            Log.d(TAG, "exception getting records" + e.message)
            return apiError
        }

    }

    private fun restoreDataAfterError(api: Api, existingHxHealthData: HxHealthData,
                                      existingDataWrapper: HealthPartnersDataWrapper,
                                      existingSdkHealthData: String?) {
        api.dataManager.hxHealthData= existingHxHealthData
        api.dataManager?.healthPartnersDataManager?.dataWrapper = existingDataWrapper
        if (existingSdkHealthData!=null) {
            try {
                api.dataManager?.data?.healthData=HxServices.api.createHealthObject(JSONObject(existingSdkHealthData));
            }catch (e:Exception){


            }
        }
    }

    /**
     * Matches annotated medications against new ones by a BaseMedication key built from source,
     * type, code, standard and serviced date. The match relies on BaseMedication equality through
     * indexOf.
     */
    fun updateMedicationAnnotations(existingAnotationList: MutableList<Medication>,
                                    newMedications: List<Medication>) {
        val baseMedications = ArrayList<BaseMedication>()

        // Keys are built in the same order as newMedications, so an index into baseMedications is
        // also an index into newMedications.
        for (medication in newMedications) {
            baseMedications.add(BaseMedication(medication.source, medication.type, medication.code, medication.standard, medication.servicedDate))
        }

        val orphans = ArrayList<Medication>()
        for (medication in existingAnotationList) {
            val baseMedication = BaseMedication(medication.source, medication.type, medication.code, medication.standard, medication.servicedDate)

            // indexOf returns the first equal key. With duplicate keys, only the first matching
            // new medication receives the annotations. For example, an annotated entry equal to
            // key 2 copies its fields onto newMedications[2].
            val indexOf = baseMedications.indexOf(baseMedication)
            if (indexOf > -1) {
                val newMedication = newMedications[indexOf]
                newMedication.copyAnnotatedFieldsOnlyFrom(medication)
            } else {
                // object doesn't exist in medication list
                orphans.add(medication)
            }
        }

        if (orphans.size > 0) {
            existingAnotationList.removeAll(orphans)
        }
    }


    /**
     * Same matching as updateMedicationAnnotations, but the BaseCondition key uses billablePeriod
     * where medications use servicedDate.
     */
    fun updateConditionAnnotations(existingAnnotatedConditions: MutableList<Condition>, newConditions: List<Condition>) {
        val baseConditions = ArrayList<BaseCondition>()

        for (condition in newConditions) {
            baseConditions.add(BaseCondition(condition.source, condition.type, condition.code, condition.standard, condition.billablePeriod))
        }

        val orphans = ArrayList<Condition>()
        for (condition in existingAnnotatedConditions) {
            val baseCondition = BaseCondition(condition.source, condition.type, condition.code, condition.standard, condition.billablePeriod)

            // The first equal key wins, and positions line up with newConditions because keys were
            // built in that order.
            val indexOf = baseConditions.indexOf(baseCondition)
            if (indexOf > -1) {
                val newCondition = newConditions[indexOf]
                newCondition.copyAnnotatedFieldsOnlyFrom(condition)
            } else {
                // object doesn't exist in condition list
                orphans.add(condition)
            }
        }

        // Orphans are removed after the loop so the list being iterated is not modified during
        // iteration.
        if (orphans.size > 0) {
            existingAnnotatedConditions.removeAll(orphans)
        }
    }

    companion object {
        /**
         * Used as the tag for both api.trace and Log.d calls.
         */
        private val TAG = "HealthPartnersViewModel2"
    }

}
