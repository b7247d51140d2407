/*
 * Imports CareSource health records into the app's local data store and reports the outcome to the
 * UI through LiveData notifiers. Each public entry point runs its work in a doAsync background
 * block and sets notifiers only inside uiThread blocks. The Uri overload of getData first trades
 * the redirect Uri for an auth, retrying with reAuth on 401 or 403, stores it encrypted, then
 * calls the private getData. That private method rebuilds records from scratch, carries condition
 * annotations over, looks up drugs, deduplicates and stores, returning an ApiError instead of
 * throwing. hasAuth and readPrefs read the stored auth under the "caresource_auth_info" key.
 */
package com.valdanix.ibb.refresh.authorize.caresource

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
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.careSource.IbbConditionFactory
import com.valdanix.ibb.api.careSource.IbbImmunizationFactory
import com.valdanix.ibb.api.careSource.IbbMedicationFactory
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.DrugListWrapper
import com.valdanix.ibb.api.models.careSource.Configuration
import com.valdanix.ibb.models.BaseCondition
import com.valdanix.ibb.models.Condition
import com.valdanix.ibb.models.DrugLookup
import com.valdanix.ibb.models.IBBLog
import com.valdanix.ibb.models.Medication
import com.valdanix.ibb.models.Provider
import java.nio.charset.Charset
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime

/**
 * Also registered as a LifecycleObserver, though no lifecycle callbacks are declared here.
 */
class CareSourceViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    /**
     * Receives the CareService that was imported, only after the private getData returned null.
     */
    val loadDataSuccessNotifier = MutableLiveData<CareService>()
    /**
     * Receives either a thrown HxException or an ApiError wrapped into an HxException with the
     * same code and message.
     */
    val loadDataErrorNotifier = MutableLiveData<HxException>()
    /**
     * A null value here means no auth is stored, not a failure.
     */
    val readPrefsSuccessNotifier = MutableLiveData<CareSourceAuth>()
    val readPrefsErrorNotifier = MutableLiveData<HxException>()

    /**
     * Imports with an auth the caller already has, so no token exchange or auth storage happens
     * here.
     */
    fun getData(auth: CareSourceAuth, careService: CareService, api: Api, progressListener: ProgressListener) {
        api.trace("CareSourceViewModel", "getData()")

        doAsync {
            try{

                val apiError: ApiError? = getData(api, careService, auth, progressListener)
                if(apiError != null)
                    uiThread {
                        loadDataErrorNotifier.value = HxException(apiError.code,apiError.message)
                    }
                else uiThread {
                    loadDataSuccessNotifier.value = careService
                }
            }catch (e: HxException){
                uiThread {
                    loadDataErrorNotifier.value = e
                }
            }
        }
    }

    /**
     * Runs synchronously on the calling thread, unlike readPrefs, and reads the same key.
     */
    fun hasAuth(api:Api):CareSourceAuth? {
        return api.sharedPreferencesUtilsKeys.getAuth("caresource_auth_info", api.userid,api.aesEncrypter,CareSourceAuth::class.java) as CareSourceAuth?
    }

    fun readPrefs(api: Api) {
        api.trace("CareSourceViewModel","readPrefs()");
        doAsync {
            try {
                val auth = api.sharedPreferencesUtilsKeys.getAuth("caresource_auth_info", api.userid,api.aesEncrypter,CareSourceAuth::class.java)


                uiThread {
                    // Posts null when nothing is stored, so observers must handle a null success
                    // value.
                    if (auth == null) readPrefsSuccessNotifier.value = null else readPrefsSuccessNotifier.value = auth as CareSourceAuth
                }
            } catch (e: HxException) {

                uiThread {
                    readPrefsErrorNotifier.value = e
                }
            }
        }
    }

    fun getData(api: Api, careService: CareService, uri: Uri, listener: ProgressListener) {
        doAsync {
            try {
                api.trace("CareSourceViewModel", "calling getAuthFor()")
                // The pair holds the HTTP status first and the response body second.
                var pair = HxServices.api.careSourceApi.getAuthFor(uri)
                api.trace("CareSourceViewModel", "after getAuthFor()")
                if (pair.first != 200) {

                    // Only 401 and 403 get a retry; the failed body is still parsed as an auth so
                    // reAuth has something to refresh.
                    if(pair.first == 403 || pair.first == 401) {
                        val auth: CareSourceAuth = Gson().fromJson<CareSourceAuth>(pair.second, CareSourceAuth::class.java)
                        val result = HxServices.api.careSourceApi.reAuth(auth)

                        if (result.first != 200) {
                            api.trace("CareSourceViewModel", "throwing exception result.first=" + result.first)
                            throw HxException(pair.first, "Unauthorized")
                        }
                        pair = result
                    }
                    else {
                        api.trace("CareSourceViewModel", "throwing exception pair.first=" + pair.first)
                        // Any other non-200 status fails with the raw body as the message.
                        throw HxException(pair.first, pair.second)
                    }
                }

                api.trace("CareSourceViewModel", "encrypting and storing auth")
                // When reAuth succeeds, the stored auth is parsed from the reAuth result, not from
                // the failed getAuthFor response body.
                val auth: CareSourceAuth = Gson().fromJson<CareSourceAuth>(pair.second, CareSourceAuth::class.java)
                // The auth is saved before the import; the private getData removes it only on its
                // success path, so after a failed import it stays stored for readPrefs or hasAuth.
                api.sharedPreferencesUtilsKeys.storeAuth(auth, "caresource_auth_info", api.userid,api.aesEncrypter,CareSourceAuth::class.java)
                api.trace("CareSourceViewModel", "getData()")
                // The private overload returns errors rather than throwing, so its result decides
                // which notifier fires.
                val apiError: ApiError? = getData(api, careService, auth, listener)

                uiThread {
                    if (apiError != null) loadDataErrorNotifier.value = HxException(apiError.code, apiError.message)
                    else loadDataSuccessNotifier.value = careService
                }
            } catch (e: HxException) {
                // The log entry is labelled "Medicare" and falls back to an empty message when the
                // exception has none.
                api.sharedPreferencesUtilsKeys.storeLog(api.userid, IBBLog("Medicare", DateTime.now().millis, e.statusCode, e.message ?: ""))
                uiThread {
                    loadDataErrorNotifier.value = e
                }
            }
        }
    }



    /**
     * Returns null on success and an ApiError with code 1000 for any Exception, after clearing the
     * data wrapper.
     */
    private fun getData(api: Api, careService: CareService, auth: CareSourceAuth, progressListener: ProgressListener):ApiError? {
        try{
            HxServices.clearCache()
            progressListener.transformProgress(ProgressListener.keyHealthPartners, ProgressListener.messageTypeParsing)

            // keep the current state so it can be restored if deduplication fails
            val unencryptedCurrentState = api.dataManager.careSourceDataManager!!.getUnencryptedData(api.aesEncrypter)
            api.getHxHealthData(api.aesEncrypter)
            // clear in memory as well
            api.dataManager.hxHealthData = null
            // Clearing before rebuilding keeps the new records from being appended to the previous
            // import.
            api.dataManager.careSourceDataManager?.clear()

            var hxHealthData = api.dataManager.data.healthData
            Gson().toJson(hxHealthData, HealthData::class.java)
            hxHealthData = HealthData()
            // A fresh, empty HealthData is installed before the SDK fills a new one.
            api.dataManager.data.healthData = hxHealthData

            api.careSourceApi.setCareService(careService)

            // the patient is read from the body of the access token
            val split = auth.access_token?.split(".");
            // The token is split on dots and the middle segment taken, e.g. "a.b.c" gives "b"; a
            // null token or one without a dot throws here and ends in the generic catch.
            var base64EncodedBody = split!![1]
            // The body is decoded as URL-safe base64, as used by access tokens.
            val bytes = Base64.decode(base64EncodedBody, Base64.URL_SAFE);
            val body = String(bytes, Charset.forName("UTF-8"));
            // Only the patient field of the decoded body is used, both for the auth and for
            // createHealthData.
            val authInfo = Gson().fromJson<Configuration>(body, Configuration::class.java);


            api.trace("CareSourceViewModel", "calling sdk createHealthData()");
            auth.patient =authInfo.patient;
            progressListener.downloadProgress(ProgressListener.keyCareSource, ProgressListener.messageTypeParsing)
            hxHealthData = HxServices.careSourceApi.createHealthData(authInfo.patient, auth, progressListener, true)

            api.dataManager.data.healthData = hxHealthData

            api.trace("CareSourceViewModel", "calling sdk processNewHealthData()");

            progressListener.transformProgress(ProgressListener.keyCareSource, ProgressListener.messageTypeParsing)
            val medications: MutableList<Medication> = ArrayList()
            val conditions: MutableList<Condition> = ArrayList()
            // Objects are dispatched by type; allergy and procedure objects match a branch but are
            // skipped.
            for (obj in hxHealthData.healthObjects) {
                val type = obj.type()
                if (type == OutputModelConstants.condition) {
                    val condition = IbbConditionFactory().create(obj, careService)
                    api.dataManager.careSourceDataManager?.dataWrapper?.records?.conditions?.add(condition)
                    // The same Condition instance goes into the wrapper and the local list, so
                    // annotations copied later through the list also reach the stored record.
                    conditions.add(condition)
                } else if (type == OutputModelConstants.medication) {
                    val medication = IbbMedicationFactory().create(obj, careService)
                    api.dataManager.careSourceDataManager?.dataWrapper?.records?.medications?.add(medication)
                    medications.add(medication)
                } else if (type == OutputModelConstants.allergy) {
                } else if (type == OutputModelConstants.immunization) {
                    val immunization = IbbImmunizationFactory().create(obj, careService)
                    api.dataManager.careSourceDataManager?.dataWrapper?.records?.immunizations?.add(immunization)
                    // Immunizations are kept only in the wrapper; their organization may add a
                    // provider.
                    if(immunization.organization != null) {
                        val provider = Provider(immunization.organization.businessName)
                        provider.enumerationType = OutputModelConstants.NPI2
                        provider.setSource(careService.id)

                        val businessName = immunization.organization?.businessName
                        // A provider is added only if no equal Provider built from the business
                        // name alone is present; if the providers list is null the comparison is
                        // false and nothing is added.
                        if(businessName != null && api.dataManager.careSourceDataManager?.dataWrapper?.records?.providers?.contains(Provider(businessName)) == false)
                            api.dataManager.careSourceDataManager?.dataWrapper?.records?.providers?.add(provider)
                    }
                } else if (type == OutputModelConstants.procedure) {
                }
            }

            val patientList = api.dataManager.data.healthData.patientList
            if(patientList != null && patientList.size > 0)
                // When several patients are returned, only the first is set on the wrapper.
                api.dataManager.careSourceDataManager?.dataWrapper?.setPatient(patientList[0])

            progressListener.transformProgress(ProgressListener.keyCareSource, ProgressListener.messageTypeParsing)
            api.getGson()
            // Annotations come from the state saved before clearing, since the wrapper now holds
            // only new records.
            if (unencryptedCurrentState != null && unencryptedCurrentState.annotatedRecords != null) {

                val mConditions = unencryptedCurrentState.annotatedRecords.conditions
                if (mConditions != null)
                    updateConditionAnnotations(mConditions, conditions)
            }
            // Only the local lists are emptied; the records stay in the wrapper.
            medications.clear()
            conditions.clear()


            progressListener.downloadProgress(ProgressListener.keyCareSource, ProgressListener.messageTypeParsing)

            // look up drug information for the imported medications
            val drugLookupList: MutableList<DrugLookup> = ArrayList()
            val recordMedications = api.dataManager.careSourceDataManager?.dataWrapper?.records?.medications
            if (recordMedications != null) {
                for (medication in recordMedications) {
                    // One lookup is built per medication in the wrapper, not only those from this
                    // import loop.
                    drugLookupList.add(DrugLookup(medication.code, medication.hash, medication.standard, medication.type.name, medication.name, medication.inUse, medication.servicedDate))

                }
            }
            if (drugLookupList.size > 0) {
                val drugs: DrugListWrapper = api.drugApi.getDrugsWrapperFor(drugLookupList)
                // A failed drug lookup is ignored and the import continues without saving drugs.
                if (drugs.apiError == null) {
                    api.drugApi.saveDrugList(drugs.drugs)
                }
            }

            // A deduplication failure restores the saved state and throws; the catch below turns
            // it into an ApiError with code 1000, so an error with code 500 reaches the caller as
            // 1000.
            var apiError: ApiError? = api.conditionsApi.deduplicateConditions()
            if (apiError != null) {
                api.dataManager.careSourceDataManager?.setDataWrapper(unencryptedCurrentState)
                progressListener.complete(ProgressListener.keyCareSource)
                throw ApiException(apiError.code, if ((apiError.message != null)) (apiError.message) else "Unknown error")
            }
            apiError = api.drugApi.deduplicateMedications()
            if (apiError != null)
            {
                api.dataManager.careSourceDataManager?.setDataWrapper(unencryptedCurrentState)
                progressListener.complete(ProgressListener.keyCareSource)
                throw ApiException(apiError.code, if ((apiError.message != null)) (apiError.message) else "Unknown error")
            }

            progressListener.transformProgress(ProgressListener.keyCareSource, ProgressListener.messageTypeParsing)
            // Records are stored encrypted only after both deduplications succeeded.
            api.dataManager.careSourceDataManager?.store(api.aesEncrypter, api.dataManager.data);

            api.sharedPreferencesUtils.removeVirusNotificationDate()

            api.sharedPreferencesUtilsKeys.removeAuth(api.userid,"caresource_auth_info");
            // The last-updated time is keyed by the service id.
            api.sharedPreferencesUtils.addLastUpdatedDate(careService.id, DateTime.now().millis)

            progressListener.complete(ProgressListener.keyCareSource)
            return null;
        } catch (e: ApiException) {
            api.trace("CareSourceViewModel", "Error, placing back old records, no new records will be added " + e.message)
            // Every failure uses code 1000; the message may be null when the exception has none.
            val apiError = ApiError(1000, e.message)
            api.dataManager.careSourceDataManager?.dataWrapper = null
            Log.d(TAG, "exception getting records"+e.message);
            return apiError
        } catch (e: java.lang.Exception) {
            api.trace("CareSourceViewModel", "Error, placing back old records, no new records will be added " + e.message)
            val apiError = ApiError(1000, e.message)

            api.dataManager.careSourceDataManager?.dataWrapper = null
            Log.d(TAG, "exception getting records"+e.message);
            return apiError
        }
    }

    /**
     * this method matches the annotations between the 2 lists...
     *
     * the comparison uses BaseCondition objects built from source, type, code, standard and billable period;
     * existing conditions without a match are removed from the existing list
     *
     * @param existingAnnotatedConditions
     * @param newConditions
     */
    fun updateConditionAnnotations(existingAnnotatedConditions: MutableList<Condition>, newConditions: List<Condition>) {
        // newBaseConditions is built in the same order as newConditions, so an index found in one
        // addresses the other.
        val newBaseConditions: MutableList<BaseCondition> = ArrayList()
        for (newCondition in newConditions) {
            newBaseConditions.add(BaseCondition(newCondition.source, newCondition.type, newCondition.code, newCondition.standard,newCondition.billablePeriod))
        }
        val deleted: MutableList<Condition> = ArrayList()
        for (existingCondition in existingAnnotatedConditions) {
            val existingBaseCondition = BaseCondition(existingCondition.source, existingCondition.type, existingCondition.code, existingCondition.standard,existingCondition.billablePeriod)
            // Matching relies on BaseCondition equality; indexOf takes the first match, so with
            // duplicate keys only the first new condition gets the annotations.
            if (newBaseConditions.contains(existingBaseCondition)) {
                newConditions[newBaseConditions.indexOf(existingBaseCondition)].copyAnnotatedFieldsOnlyFrom(existingCondition)
            } else {
                // For example, existing [A, B] and new [B', C] copy B's annotations onto B' and
                // remove A from the existing list; C is left as it is.
                deleted.add(existingCondition)
            }
        }
        if (deleted.size > 0) existingAnnotatedConditions.removeAll(deleted)
    }

    companion object {
        /**
         * Used as the Log tag in the catch blocks of the private getData.
         */
        var TAG = "CareSourceViewModel"
    }
}
