/*
 * Loads a user's stored health data on a background coroutine and publishes the result, or an
 * error, through LiveData. decryptProfile first makes sure the care-service lookup map exists,
 * rebuilding and saving it once behind a stored flag. It then asks every manager on
 * api.dataManager for its unencrypted data, and loads drug, condition and blood-pressure state
 * from shared preferences, running one-time migrations on the way. When the device is online and
 * the user has medications or conditions, checkForUpdates compares server and local timestamps and
 * starts refreshes. All LiveData writes are posted to the main looper.
 */
package com.valdanix.ibb.summary

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.careSource.CareSourceDataWrapper
import com.valdanix.ibb.api.models.epic.EpicDataWrapper
import com.valdanix.ibb.api.models.hp.HpDataWrapper
import com.valdanix.ibb.api.models.humana.HumanaDataWrapper
import com.valdanix.ibb.api.models.valdanix_services.Drug
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper
import com.valdanix.ibb.api.models.myhealthevet.VaDataWrapper
import com.valdanix.ibb.api.models.self_entered.SelfEnteredDataWrapper
import com.valdanix.ibb.api.models.tricare.TricareDataWrapper
import com.valdanix.ibb.api.models.unitedhealthcare.UnitedHealthcareDataWrapper
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseDataWrapper
import com.valdanix.ibb.care_services.CareServices
import com.valdanix.ibb.models.ConditionsProcedures
import com.valdanix.ibb.models.SelfEnteredBloodPressure
import com.valdanix.ibb.models.UserProfile
import com.valdanix.ibb.models.UserProfiles
import com.valdanix.ibb.profiles.Profiles
import com.valdanix.ibb.util.Utils
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Holds three LiveData outputs that a screen observes: decryptedProfile on success, userProfiles
 * for the profile list, and errorNotifier for failures. Nothing here keeps a reference to the Api
 * or the listener, because the caller passes them into each method.
 */
class DecryptionViewModel(private var count: Long = 0) : ViewModel(), LifecycleObserver {

    companion object {
        const val COUNT_KEY = "CountKey"

        /**
         * Tag used for the log lines in this class; some log calls use other literal tags instead.
         */
        val TAG = "DecryptionViewModel"
    }

    /**
     * Set only by decryptProfiles, always from the main thread through a posted runnable.
     */
    val userProfiles = MutableLiveData<UserProfiles>()
    /**
     * Set to the profile passed into decryptProfile, and only after every load step for that
     * profile has finished without an exception.
     */
    val decryptedProfile = MutableLiveData<UserProfile>()
    /**
     * Receives an ApiException with code 1001 when the work inside the try block fails, or code -1
     * or the original exception when something escapes to the coroutine handler.
     */
    val errorNotifier = MutableLiveData<ApiException>()

    /**
     * Parses the server's lastUpdated string in checkForUpdates. ZZ expects an offset with a
     * colon, such as +00:00, so a string without an offset or in another layout makes
     * parseDateTime throw.
     */
    private val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ")

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }

    /**
     * Loads everything a profile view needs into api.dataManager, in a fixed order. The
     * care-service map is built first, because the conditions migration reads its MEDICARE entry.
     * The provider wrappers come next, then drugs, conditions and flags, and the update check runs
     * last. The function returns at once; the outcome arrives through decryptedProfile or
     * errorNotifier.
     */
    fun decryptProfile(prof: UserProfile, filesDir: File, api: Api,listener: Profiles.Listener) {

        // Exceptions thrown inside the try block are caught there and never reach this handler. It
        // receives only throwables that escape that block and are rethrown by await, and it
        // reports them on the main thread.
        val handler = CoroutineExceptionHandler { _, ex ->
            when (ex) {
                is ApiException -> {
                    val statusCode = ex.httpStatusCode
                    Handler(Looper.getMainLooper()).post {
                        errorNotifier.value = ex
                    }

                }
                else -> {
                    Handler(Looper.getMainLooper()).post {
                        errorNotifier.value = ApiException(-1,ex.message)
                    }
                }
            }
        }
        // launch only waits on the async result; the real work runs on Dispatchers.Default, so the
        // disk and network calls stay off the main thread.
        GlobalScope.launch(handler) {
            // The Boolean produced here is the return value of Handler.post, meaning whether the
            // runnable was queued. It does not tell whether the load succeeded.
            val res = GlobalScope.async(Dispatchers.Default) {
                var result = false
                try {
                    // The TypeToken subclasses keep the generic types so Gson can deserialize a
                    // map of lists and a plain list of CareService.
                    val mapType = object : TypeToken<Map<String, List<CareService>>>() {

                    }.type
                    val typeToken = object : TypeToken<List<CareService>>() {

                    }.type
                    // The care services map is rebuilt once when upgrading to version 724
                    if (724 < "724".toInt() || api.sharedPreferencesUtils.hasUpgraded("724") != false) {
                        api.sourceIdCareServicesMap = api.sharedPreferencesUtils.careServicesMap
                    } else {
                        // The rebuild merges three sources: the service catalogue as JSON grouped
                        // by a name key, the user's saved list of care services, and the stored
                        // last-downloaded dates per provider.
                        val data = HxServices.api.careServices
                        val tempCareServices = Gson().fromJson<Map<String,List<CareService>>>(data,mapType)
                        val savedCareServices = api.sharedPreferencesUtils.myCareServicesList
                        val savedCareServicesList = Gson().fromJson<MutableList<CareService>>(savedCareServices,typeToken)
                        // A set is used so a service added again below is not stored twice, as
                        // long as CareService equality treats the two as the same.
                        var mutableCareServices = savedCareServicesList.toMutableSet()
                        var careServiceMap = HashMap<String,CareService>()
                        var tempCareServicesData = CareServices.CareServicesData(tempCareServices,savedCareServicesList)
                        // Every service is indexed by its id. Services of the eight listed emrType
                        // values are also indexed under the type name. When several services share
                        // a type, the last one seen in the iteration wins.
                        for (entry in tempCareServices){
                            val instName = entry.key
                            for (careService in entry.value) {
                                careServiceMap[careService.id] = careService
                                // Debug logging only; it does not affect the map.
                                if (careService.displayName.lowercase(Locale.getDefault()).indexOf("kaiser") != -1) {
                                    Log.d("kaiser", "id=" + careService.id + ", type=" + careService.displayName)
                                }
                                if (careService.emrType == "MEDICARE") {
                                    careServiceMap["MEDICARE"] = careService
                                } else if (careService.emrType == "VA_LIGHTHOUSE") {
                                    careServiceMap["VA_LIGHTHOUSE"] = careService
                                } else if (careService.emrType == "HEALTH_PARTNERS") {
                                    careServiceMap["HEALTH_PARTNERS"] = careService
                                } else if (careService.emrType == "HUMANA") {
                                    careServiceMap["HUMANA"] = careService
                                } else if (careService.emrType == "UNITED_HEALTHCARE") {
                                    careServiceMap["UNITED_HEALTHCARE"] = careService
                                } else if (careService.emrType == "CARE_SERVICE") {
                                    careServiceMap["CARE_SERVICE"] = careService
                                } else if (careService.emrType == "VA") {
                                    careServiceMap["VA"] = careService
                                } else if (careService.emrType == "TRICARE") {
                                    careServiceMap["TRICARE"] = careService
                                }
                            }
                        }
                        // A fixed entry for self-entered data, so records whose source is
                        // SelfEntered still resolve to a CareService.
                        val selfEnteredCareService =
                            CareService("SelfEntered", "SelfEntered", "SelfEntered", null, "", "", "", null, true, "SelfEntered", "SelfEntered")
                        careServiceMap["SelfEntered"] = selfEnteredCareService
                        // The map is saved to preferences and assigned to api. A later run that
                        // takes the first branch reads back this saved copy.
                        api.sharedPreferencesUtils.saveSourceIdCareServiceMap(careServiceMap)
                        api.sourceIdCareServicesMap = careServiceMap
                        Log.d("mapsize", "mapsize=" + api.sourceIdCareServicesMap.size)
                        // For each of these five provider types, a stored last-downloaded date
                        // other than -1 means the user had downloaded from that provider. That
                        // service is added to the user's list, and the date is recorded again
                        // under the service's id.
                        if (api.sourceIdCareServicesMap.containsKey("MEDICARE")) {
                            var careService = api.sourceIdCareServicesMap["MEDICARE"] as CareService
                            var medicareLastDownloadedDate = api.sharedPreferencesUtils.medicareLastDownloadedDate
                            if (medicareLastDownloadedDate != -1.toLong()) {
                                mutableCareServices.add(careService)
                                api.sharedPreferencesUtils.addLastUpdatedDate(careService.id, medicareLastDownloadedDate)
                            }
                        }
                        if (api.sourceIdCareServicesMap.containsKey("VA")) {
                            var careService = api.sourceIdCareServicesMap["VA"] as CareService
                            var vaLastDownloadedDate = api.sharedPreferencesUtils.vaLastDownloadedDate
                            if (vaLastDownloadedDate != -1.toLong()) {
                                mutableCareServices.add(careService)
                                api.sharedPreferencesUtils.addLastUpdatedDate(careService.id, vaLastDownloadedDate)
                            }
                        }
                        if (api.sourceIdCareServicesMap.containsKey("TRICARE")) {
                            var careService = api.sourceIdCareServicesMap["TRICARE"] as CareService
                            var tricareLastDownloadedDate = api.sharedPreferencesUtils.tricareLastDownloadedDate
                            if (tricareLastDownloadedDate != -1.toLong()) {
                                mutableCareServices.add(careService)
                                api.sharedPreferencesUtils.addLastUpdatedDate(careService.id, tricareLastDownloadedDate)
                            }
                        }
                        if (api.sourceIdCareServicesMap.containsKey("HUMANA")) {
                            var careService = api.sourceIdCareServicesMap["HUMANA"] as CareService
                            var humanaLastDownloadedDate = api.sharedPreferencesUtils.humanaLastDownloadedDate
                            if (humanaLastDownloadedDate != -1.toLong()) {
                                mutableCareServices.add(careService)
                                api.sharedPreferencesUtils.addLastUpdatedDate(careService.id, humanaLastDownloadedDate)
                            }
                        }
                        if (api.sourceIdCareServicesMap.containsKey("VA_LIGHTHOUSE")) {
                            var careService = api.sourceIdCareServicesMap["VA_LIGHTHOUSE"] as CareService
                            var vaLighthouseLastDownloadedDate = api.sharedPreferencesUtils.vaLighthouseLastDownloadedDate
                            if (vaLighthouseLastDownloadedDate != -1.toLong()) {
                                mutableCareServices.add(careService)
                                api.sharedPreferencesUtils.addLastUpdatedDate(careService.id, vaLighthouseLastDownloadedDate)
                            }
                        }
                        // The list is saved only when it has at least one entry, so an empty
                        // result leaves the earlier saved value in place.
                        var mutableListOfUsedCareServices = mutableCareServices.toMutableList()
                        if (mutableListOfUsedCareServices.size > 0) {
                            val myCareServicesJson = Gson().toJson(mutableListOfUsedCareServices, typeToken)
                            api.sharedPreferencesUtils.saveMyCareServicesList(myCareServicesJson)
                        }
                        // The upgrade flag is written only once the rebuild is done, so a rebuild that
                        // throws is tried again on the next run.
                        api.sharedPreferencesUtils.upgradedToVersion("724")
                    }
                    // Runs before any data is read, so the profile's folders exist when the
                    // managers look for their files.
                    Utils().checkForFileDirs(filesDir, prof.profileId)

                    // The two general health data sets are loaded with the shared encrypter and
                    // stored on the data manager before the per-provider data.
                    val hxHealthData = api.getHxHealthData(api.aesEncrypter)
                    api.dataManager.hxHealthData = hxHealthData
                    var data = api.getHealthData(api.aesEncrypter)
                    api.dataManager.data = data

                    // Each provider block follows the same pattern. The manager decrypts its data,
                    // an empty wrapper replaces a null result, and the wrapper is stored back on
                    // the manager. A null manager skips both calls through the safe calls, and the
                    // local value then becomes an empty wrapper that nothing stores.
                    val medicareData: MedicareDataWrapper
                    var medicareDataWrapper = api.dataManager.medicareManager?.getUnencryptedCmsData(api.aesEncrypter)
                    if (medicareDataWrapper == null) {
                        medicareData = MedicareDataWrapper()
                    } else {
                        medicareData = medicareDataWrapper
                    }
                    api.dataManager.medicareManager?.dataWrapper = medicareData

                    val epicData: EpicDataWrapper
                    var epicDataWrapper = api.dataManager.epicManager?.getUnencryptedData(api.aesEncrypter)
                    if (epicDataWrapper == null) {
                        epicData = EpicDataWrapper()
                    } else {
                        epicData = epicDataWrapper
                    }
                    api.dataManager.epicManager?.dataWrapper = epicData

                    val humanaData: HumanaDataWrapper
                    var humanaDataWrapper = api.dataManager.humanaManager?.getUnencryptedData(api.aesEncrypter)
                    if (humanaDataWrapper == null) {
                        humanaData = HumanaDataWrapper()
                    } else {
                        humanaData = humanaDataWrapper
                    }
                    api.dataManager.humanaManager?.dataWrapper = humanaData

                    val unitedHealthcareData: UnitedHealthcareDataWrapper
                    var unitedHealthcareDataWrapper = api.dataManager.unitedHealthcareDataManager?.getUnencryptedData(api.aesEncrypter)
                    if (unitedHealthcareDataWrapper == null) {
                        unitedHealthcareData = UnitedHealthcareDataWrapper()
                    } else {
                        unitedHealthcareData = unitedHealthcareDataWrapper
                    }
                    api.dataManager.unitedHealthcareDataManager?.dataWrapper = unitedHealthcareData

                    val careSourceData: CareSourceDataWrapper
                    var careSourceDataWrapper = api.dataManager.careSourceDataManager?.getUnencryptedData(api.aesEncrypter)
                    if (careSourceDataWrapper == null) {
                        careSourceData = CareSourceDataWrapper()
                    } else {
                        careSourceData = careSourceDataWrapper
                    }
                    api.dataManager.careSourceDataManager?.dataWrapper = careSourceData

                    val hpData: HpDataWrapper
                    var hpDataWrapper = api.dataManager.hpDataManager?.getUnencryptedHpData(api.aesEncrypter)
                    if (hpDataWrapper == null) {
                        hpData = HpDataWrapper()
                    } else {
                        hpData = hpDataWrapper
                    }
                    api.dataManager.hpDataManager?.dataWrapper = hpData

                    val vaData: VaDataWrapper
                    var vaDataWrapper = api.dataManager.vaDataManager?.getUnencryptedData(api.aesEncrypter)
                    if (vaDataWrapper == null) {
                        vaData = VaDataWrapper()
                    } else {
                        vaData = vaDataWrapper
                    }
                    api.dataManager.vaDataManager?.dataWrapper = vaData

                    val tricareData: TricareDataWrapper
                    var tricareDataWrapper = api.dataManager.tricareDataManager?.getUnencryptedData(api.aesEncrypter)
                    if (tricareDataWrapper == null) {
                        tricareData = TricareDataWrapper()
                    } else {
                        tricareData = tricareDataWrapper
                    }
                    api.dataManager.tricareDataManager?.dataWrapper = tricareData

                    // If the original bundle file exists, it is moved to the records file name.
                    // The Boolean result of renameTo is ignored, so a failed move is silent.
                    val origTricareBundle = File(api.filesDir, api.userid + "/my_records/tricare_original.enc");
                    val existingTricareBundle = File(api.filesDir, api.userid + "/my_records/tricare_records.enc")
                    if (origTricareBundle.exists()) {
                        origTricareBundle.renameTo(existingTricareBundle)
                    }

                    val selfEnteredData: SelfEnteredDataWrapper
                    // Unlike the other blocks, this one stores the wrapper through setDataWrapper.
                    // Both branches make the same call and differ only in which wrapper they pass.
                    var selfEnteredDataWrapper = api.dataManager.selfEnteredManager?.getUnencryptedData(api.aesEncrypter)
                    if (selfEnteredDataWrapper == null) {
                        selfEnteredData = SelfEnteredDataWrapper()
                        api.dataManager.selfEnteredManager?.setDataWrapper(selfEnteredData)
                    } else {
                        selfEnteredData = selfEnteredDataWrapper
                        api.dataManager.selfEnteredManager?.setDataWrapper(selfEnteredData)
                    }

                    val vaLighthouseData: VaLighthouseDataWrapper
                    var vaLighthouseDataWrapper = api.dataManager.vaLighthouseDataManager?.getUnencryptedData(api.aesEncrypter)
                    if (vaLighthouseDataWrapper == null) {
                        vaLighthouseData = VaLighthouseDataWrapper()
                    } else {
                        vaLighthouseData = vaLighthouseDataWrapper
                    }
                    api.dataManager.vaLighthouseDataManager?.dataWrapper = vaLighthouseData

                    // With no stored JSON, the data manager gets an empty SelfEnteredBloodPressure
                    // instead of null.
                    var selfEnteredBloodPressureString = api.sharedPreferencesUtils.selfEnteredBloodPressure;
                    var selfEnteredBloodPressure = SelfEnteredBloodPressure()
                    if (selfEnteredBloodPressureString != null) {
                        selfEnteredBloodPressure = api.gson.fromJson<SelfEnteredBloodPressure>(selfEnteredBloodPressureString, SelfEnteredBloodPressure::class.java)
                    }
                    api.dataManager.bloodPressure = selfEnteredBloodPressure

                    // Below is the code used to upgrade user from having a drug map to a drug list.
                    if (!api.sharedPreferencesUtils.isUpgradeFromDrugMapToList) {
                        // One-time migration. The values of the stored drug map, read from
                        // res.second, are saved as a list. The flag is set even when the map is
                        // null or empty, so this runs at most once after it completes without
                        // throwing.
                        Log.d(TAG, "doInBackground: upgrading from map to list")
                        val res = api.drugApi.getDrug()
                        if (res.second != null && res.second!!.size > 0) {
                            val list = mutableListOf<Drug>()
                            for (entry in res.second!!.entries) {
                                list.add(entry.value)
                            }
                            api.drugApi.saveDrugsList(list)
                        }
                        api.sharedPreferencesUtils.setUpgradeFromDrugMapToList()
                    }
                    // The data manager's drug list is never null; it falls back to an empty list.
                    val res = api.drugApi.drugList
                    if (res.second != null) {
                        api.dataManager.drugList = res.second!!
                    } else {
                        api.dataManager.drugList = ArrayList<Drug>()
                    }
                    // One-time migration of conditions to the encrypted store. It runs only when
                    // online, when no encrypted conditions exist yet, and when the flag is not
                    // set. The flag is set only after the request is made for a non-empty list, so
                    // an empty or null list retries on the next load.
                    if (api.networkUtils.isOnline && !api.sharedPreferencesUtils.hasEncryptedConditionsProcedures() && !api.sharedPreferencesUtils.isUpgradedToEncryptedConditionsProcedures) {
                        val conditions = api.conditions
                        if (conditions != null && conditions.size > 0) {
                            val conditionsIds: MutableList<ConditionsProcedures> = mutableListOf()
                            for (condition in conditions) {
                                // Maps each standard to the code-system label sent with the
                                // request. A standard not listed falls back to its enum name.
                                if (condition.standard == Api.Standard.icd10) {
                                    conditionsIds.add(ConditionsProcedures(condition.hash, condition.billablePeriod.start, condition.code, "icd-10-cm", condition.source))
                                } else if (condition.standard == Api.Standard.icd9) {
                                    conditionsIds.add(ConditionsProcedures(condition.hash, condition.billablePeriod.start, condition.code, "icd-9-cm", condition.source))
                                } else if (condition.standard == Api.Standard.snomed) {
                                    conditionsIds.add(ConditionsProcedures(condition.hash, condition.billablePeriod.start, condition.code, "snomed", condition.source))
                                } else if (condition.standard == Api.Standard.use_text) {
                                    conditionsIds.add(ConditionsProcedures(condition.hash, condition.billablePeriod.start, condition.code, "text", condition.source))
                                } else {
                                    conditionsIds.add(ConditionsProcedures(condition.hash, condition.billablePeriod.start, condition.code, condition.standard.name, condition.source))
                                }
                            }
                            // The MEDICARE service, or null if the map has no such key, is passed
                            // along with the condition list.
                            val careService = api.sourceIdCareServicesMap["MEDICARE"]
                            val careServiceId: String?
                            if (careService != null) {
                                careServiceId = careService.id
                            } else {
                                careServiceId = null
                            }
                            api.conditionsApi.getConditionsOrProceduresFor(careService, conditionsIds)
                            api.sharedPreferencesUtils.setUpgradedToEncryptedConditionsProcedures()
                        }
                    }
                    // Both branches hand the same possibly-null list to the data manager, so a
                    // null result clears the stored conditions.
                    val conditionsRes = api.conditionsApi.conditionsProcedures
                    val conditionsProcedures: MutableList<ConditionsProcedures>?;
                    if (conditionsRes.second != null) {
                        conditionsProcedures = conditionsRes.second
                        api.dataManager.setConditionsProcedures(conditionsProcedures)
                    } else {
                        conditionsProcedures = conditionsRes.second
                        api.dataManager.setConditionsProcedures(conditionsProcedures)
                    }
                    // The deduplicated lists are assigned only when non-null and non-empty.
                    // Otherwise the data manager keeps whatever value it held before.
                    val nodupsRes = api.drugApi.deduplicatedMedications
                    if (nodupsRes.second != null && nodupsRes.second!!.size > 0) {
                        Log.d(TAG, "doInBackground: setting deduped medications success")
                        api.dataManager.deduplicatedMedications = nodupsRes.second!!
                    }
                    val nodupsCondRes = api.conditionsApi.deduplicatedConditions
                    if (nodupsCondRes.second != null && nodupsCondRes.second!!.size > 0) {
                        Log.d(TAG, "doInBackground: setting deduped conditions success")
                        api.dataManager.deduplicatedConditions = nodupsCondRes.second!!
                    }
                    // The "understood" flags come from preferences and are copied onto the data
                    // manager so the UI can tell which notices were already acknowledged.
                    val hasBeenUnderstoodConditionsProceduresList = api.sharedPreferencesUtils.hasBeenUnderstoodConditionsProceduresList
                    val hasBeenUnderstoodList = api.sharedPreferencesUtils.hasWarningBeenUnderstoodDrugList
                    api.dataManager.setHasWarningBeenUnderstood(hasBeenUnderstoodList)

                    val hasInteractionBeenUnderstoodList = api.sharedPreferencesUtils.hasInteractionBeenUnderstoodDrugList
                    api.dataManager.setHasInteractionBeenUnderstood(hasInteractionBeenUnderstoodList)

                    api.dataManager.setCommonConditionHasBeenUnderstood(hasBeenUnderstoodConditionsProceduresList)

                    // The update check runs on this background thread, so listener.updateProgress
                    // is called off the main thread.
                    if (api.networkUtils.isOnline && (api.hasMedications() || api.hasConditions())) {
                        checkForUpdates(api,listener)
                    }

                    // decryptedProfile is set only after every step above, including the optional
                    // update check, has finished without an exception.
                    result = Handler(Looper.getMainLooper()).post {
                        decryptedProfile.value = prof
                    }

                } catch (e: Exception) {
                    // Any exception from the steps above ends the load here. Data stored on the
                    // data manager before the failure stays, and decryptedProfile is not set.
                    result = Handler(Looper.getMainLooper()).post {
                        errorNotifier.value = ApiException(1001,e.message)
                    }
                }
                result
            }
            // await returns the posted flag. It rethrows only what escaped the try block, which
            // the handler on launch then receives.
            val result = res.await()
            print(result)

        }

    }

    /**
     * Loads all profiles off the main thread and posts them to userProfiles. Failures are
     * posted to errorNotifier with code 1001.
     */
    fun decryptProfiles(filesDir: File, api: Api,listener: Profiles.Listener) {

        // Works the same as the handler in decryptProfile: it handles only throwables that escape
        // the try block below.
        val handler = CoroutineExceptionHandler { _, ex ->
            when (ex) {
                is ApiException -> {
                    val statusCode = ex.httpStatusCode
                    Handler(Looper.getMainLooper()).post {
                        errorNotifier.value = ex
                    }

                }
                else -> {
                    Handler(Looper.getMainLooper()).post {
                        errorNotifier.value = ApiException(-1,ex.message)
                    }
                }
            }
        }
        // Same pattern as decryptProfile, but the background work is only reading api.profiles.
        GlobalScope.launch(handler) {
            val res = GlobalScope.async(Dispatchers.Default) {
                var result = false
                try {

                    // The whole profile collection is posted as one value, so observers get the
                    // full list at once.
                    val res = api.profiles
                    result = Handler(Looper.getMainLooper()).post {
                        userProfiles.value = res
                    }

                } catch (e: Exception) {
                    result = Handler(Looper.getMainLooper()).post {
                        errorNotifier.value = ApiException(1001,e.message)
                    }
                }
                result
            }
            val result = res.await()
            print(result)

        }

    }

    /**
     * Runs on the caller's thread, the Dispatchers.Default thread when called from decryptProfile.
     * A null metadata result or a null lastUpdated means no update is attempted.
     */
    internal fun checkForUpdates(api: Api,listener: Profiles.Listener) {
        Log.d(TAG, "checkForWarningUpdates: Thread = " + Thread.currentThread().name)
        val sharedPreferencesUtils = api.sharedPreferencesUtils

        // The progress message is sent before the metadata request, so it appears even when the
        // check ends early.
        listener.updateProgress("Checking for care guideline updates...")

        // Server metadata whose lastUpdated timestamp marks the latest change to drug and
        // condition guidance.
        val res = api.drugMetaData
        if (res == null) {
            return
        }
        if (res!!.lastUpdated != null) {
            Log.d("TS", "check drug/condition update time = " + DateTime.now())
            Log.d(TAG, "checkForWarningUpdates: last update date = " + res.lastUpdated!!)
            // Throws if the string does not match the formatter pattern. The exception then
            // propagates to the try block in decryptProfile and is reported with code 1001.
            val lastServerUpdate = formatter.parseDateTime(res.lastUpdated)
            // A refresh is considered only when the user has an encrypted drug list or encrypted
            // conditions stored.
            if (sharedPreferencesUtils.hasEncryptedDrugsList() || sharedPreferencesUtils.hasEncryptedConditionsProcedures()) {
                val myLastUpdate = sharedPreferencesUtils.myLastDrugUpdate
                val myLastConditionUpdate = sharedPreferencesUtils.myLastConditionUpdate
                Log.d("TS", "checkForWarningUpdates: lastServerUpdate = " + lastServerUpdate + ", myLastUpdate = " + myLastUpdate)
                if (api.hasMedications()) {
                    // The check uses before or equal. A local timestamp equal to the server's
                    // still triggers the refresh, and only a local timestamp strictly after the
                    // server's skips it.
                    if (myLastUpdate.isBefore(lastServerUpdate) || myLastUpdate.isEqual(lastServerUpdate)) {
                        Log.d("TS", "check drug update status time = " + DateTime.now())
                        listener.updateProgress("Updating care guidelines...")
                        val response = api.drugApi.checkDrugUpdate()
                        Log.d("TS", "check condition update status time = " + DateTime.now())
                    }
                }
                if (api.hasConditions()) {
                    // Uses the same rule for conditions, with its own stored timestamp. Drugs and
                    // conditions are refreshed independently, so one, both or neither may run.
                    if (myLastConditionUpdate.isBefore(lastServerUpdate) || myLastConditionUpdate.isEqual(lastServerUpdate)) {
                        Log.d("TS", "check condition update status time = " + DateTime.now())
                        listener.updateProgress("Updating care guidelines...")
                        val response = api.conditionsApi.checkConditionUpdate()
                        Log.d("TS", "after condition update status time = " + DateTime.now())
                    }
                }
            }
        }
    }

}
