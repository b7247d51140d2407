/*
 * Refreshes the locally stored Humana health records for one care service and reports failure as a
 * returned ApiError rather than a thrown exception. The companion's fetchHumanaRecords loads the
 * previously saved records and asks the SDK health data provider for fresh data using the given
 * auth. It saves the auth when the provider marks it updated, then sorts each returned health
 * object into the Humana data wrapper's record lists by type. Annotations on old medications and
 * conditions are carried onto matching new ones by mergeMedications and mergeConditions, and every
 * wrapped medication is then sent to the drug lookup service. Records are saved and the refresh
 * time recorded only when neither the records manager nor the drug manager reports an error;
 * otherwise the old records are restored.
 */
package com.valdanix.ibb.refresh.authorize

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.humana.IbbAllergyIntoleranceFactory
import com.valdanix.ibb.api.humana.IbbConditionFactory
import com.valdanix.ibb.api.humana.IbbImmunizationFactory
import com.valdanix.ibb.api.humana.IbbMedicationFactory
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.HxProcedure
import com.valdanix.ibb.api.models.humana.HumanaDataWrapper
import com.valdanix.ibb.models.BaseCondition
import com.valdanix.ibb.models.BaseMedication
import com.valdanix.ibb.models.Condition
import com.valdanix.ibb.models.DrugLookup
import com.valdanix.ibb.models.Medication

import java.util.ArrayList

import hxservices.HxServicesHelper

import org.joda.time.DateTime

/**
 * Android view model that also acts as a lifecycle observer; an instance is passed into
 * fetchHumanaRecords so the companion can call its merge methods.
 */
class HumanaViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver {

    val errorLiveData = MutableLiveData<HxException>()
    val careServiceLiveData = MutableLiveData<CareService>()
    val exceptionLiveData = MutableLiveData<HxException>()
    val authLiveData = MutableLiveData<HumanaAuth>()

    companion object {

        // Returns null on success and an ApiError with code 1000 and the exception message on any
        // failure, so callers check the return value instead of catching. On success the listener,
        // always keyed with keyHumana, sees transform, download, transform, parsing, download and
        // transform steps in that order, then complete.
        fun fetchHumanaRecords(
            humanaViewModel: HumanaViewModel,
            api: Api,
            careService: CareService,
            auth: HumanaAuth,
            progressListener: ProgressListener
        ): ApiError? {
            // Holds an ApiException from the setup and load block so it can be rethrown outside
            // the inner try and reach the outer handler.
            var apiException: ApiException? = null
            // Records saved before this refresh; every failure path hands this to restoreRecords,
            // and its annotated lists supply the annotations merged later. It stays null if
            // loading throws or the Humana data manager is absent.
            var oldRecords: HumanaDataWrapper? = null
            val healthHelper = HxServicesHelper

            try {
                try {
                    healthHelper.setup()
                    progressListener.transformProgress(
                        ProgressListener.keyHumana,
                        ProgressListener.messageTypeParsing
                    )

                    api.log("HumanaViewModel", "getData()")
                    oldRecords = api.getDataManager().getHumanaDataManager()?.loadRecords(api.getContext())

                } catch (e: ApiException) {
                    apiException = e
                }

                // Rethrowing here sends a load failure to the outer catch, which restores
                // oldRecords and turns it into ApiError 1000.
                if (apiException != null) {
                    throw apiException
                } else {
                    val sedManager = api.getDataManager().getSelfEnteredDataManager()
                    // The returned data is not kept; if there is no self-entered data manager, the
                    // !! throws and the outer catch converts that into an ApiError too.
                    sedManager!!.getUnencryptedData(api.getContext())

                    api.log("HumanaViewModel", "calling sdk createHealthData()")
                    progressListener.downloadProgress(
                        ProgressListener.keyHumana,
                        ProgressListener.messageTypeParsing
                    )

                    Log.d(
                        "auth",
                        "auth updated=" + auth.updated
                    )

                    // auth.updated is read only after this call, so whatever the provider changes
                    // on auth during it decides whether auth is persisted below.
                    val healthData =
                        healthHelper.getHealthDataProvider().createHealthData(auth, progressListener, true)
                    Log.d("auth", "checking auth updated=" + auth.updated)
                    if (auth.updated) {
                        Log.d("auth", "saving tokean")
                        Log.d(
                            "auth",
                            "auth updated=" + auth.updated
                        )
                        // Stores the auth encrypted with the API's key under humana_auth_info;
                        // this happens before any parsing, so it stays saved even if the refresh
                        // later fails.
                        api.getSecureStorage().save(
                            auth,
                            "humana_auth_info",
                            api.getEncryptionKey(),
                            api.getContext(),
                            HumanaAuth::class.java
                        )

                    }
                    // The health data store keeps this result; the patient list is read back from
                    // the store below.
                    api.getDataManager().getHealthDataStore().healthData = healthData

                    api.log("HumanaViewModel", "calling sdk processNewHealthData()")
                    progressListener.transformProgress(
                        ProgressListener.keyHumana,
                        ProgressListener.messageTypeParsing
                    )

                    val newMedications = ArrayList<Medication>()
                    val newConditions = ArrayList<Condition>()

                    // Each object is routed by type(), and objects of any other type are ignored.
                    // Conditions and medications also go into the local lists, so the merge below
                    // touches only objects from this refresh. If the data manager, wrapper,
                    // records or target list is null, the safe-call chain drops the add, but the
                    // local lists still receive the object.
                    for (healthData in healthData.healthObjects) {

                        if (healthData.type() == OutputModelConstants.condition) {
                            val condition = IbbConditionFactory().create(healthData, careService)
                            api.getDataManager().getHumanaDataManager()?.getDataWrapper()?.records?.conditions?.add(condition)
                            newConditions.add(condition)
                        } else if (healthData.type() == OutputModelConstants.medication) {
                            val medication = IbbMedicationFactory().create(healthData, careService)
                            api.getDataManager().getHumanaDataManager()?.getDataWrapper()?.records?.medications?.add(medication)
                            newMedications.add(medication)
                        } else if (healthData.type() == OutputModelConstants.allergy) {
                            val allergy = IbbAllergyIntoleranceFactory().create(healthData, careService)
                            api.getDataManager().getHumanaDataManager()?.getDataWrapper()?.records?.allergies?.add(allergy)
                        } else if (healthData.type() == OutputModelConstants.immunization) {
                            val immunization = IbbImmunizationFactory().create(healthData, careService)
                            api.getDataManager().getHumanaDataManager()?.getDataWrapper()?.records?.immunizations?.add(immunization)
                        } else if (healthData.type() == OutputModelConstants.procedure) {
                            // Procedures are mapped inline rather than through a factory; the cast
                            // depends on type() reporting procedure only for Procedure instances.
                            val procedure = healthData as Procedure
                            val code = procedure.coding.code
                            val system = procedure.coding.system
                            // procedures without a code or coding system are skipped
                            if (code != null && system != null) {
                                val mappedProcedure = HxProcedure(
                                    procedure.id,
                                    procedure.text,
                                    procedure.date,
                                    "procedure",
                                    procedure.status,
                                    false,
                                    false,
                                    code,
                                    system,
                                    procedure.sourceId,
                                    null,
                                    procedure.provider
                                )
                                api.getDataManager().getHumanaDataManager()?.getDataWrapper()?.records?.procedures?.add(mappedProcedure)
                            }
                        }
                    }

                    val patientList = api.getDataManager().getHealthDataStore().healthData.patientList

                    // Only the first patient is kept; a null or empty list leaves the wrapper's
                    // patient as it was.
                    if (patientList != null && patientList.size > 0) {
                        api.getDataManager().getHumanaDataManager()?.getDataWrapper()?.patient = patientList[0]
                    }

                    progressListener.parsingProgress(
                        ProgressListener.keyHumana,
                        ProgressListener.messageTypeParsing
                    )

                    //manually add annotated fields to the records
                    oldRecords?.annotatedRecords?.medications?.let {
                        // Copies annotated fields from the old records onto matching new
                        // medications. These are the same objects added to the wrapper above, so
                        // the annotations reach the records that get saved. Unmatched entries are
                        // removed from oldRecords' annotated list itself.
                        humanaViewModel.mergeMedications(
                            it,
                            newMedications,
                        )
                    }

                    oldRecords?.annotatedRecords?.conditions?.let {
                        humanaViewModel.mergeConditions(
                            it,
                            newConditions
                        )
                    }

                    // Clearing the temporary lists leaves the wrapper untouched, since it holds
                    // its own references to the same objects.
                    newMedications.clear()
                    newConditions.clear()

                    progressListener.downloadProgress(
                        ProgressListener.keyHumana,
                        ProgressListener.messageTypeParsing
                    )

                    //call drug lookup service
                    var drugLookups = ArrayList<DrugLookup>()

                    // Builds one lookup for every medication currently in the wrapper's list, not
                    // just those from newMedications; map runs only for this side effect and its
                    // result is discarded.
                    api.getDataManager().getHumanaDataManager()?.getDataWrapper()?.records?.medications?.map {
                        drugLookups.add(
                            DrugLookup(
                                it.code,
                                it.hash,
                                it.standard,
                                it.type.name,
                                it.name,
                                it.inUse,
                                it.servicedDate
                            )
                        )
                    }

                    // An empty list skips the service call. A result carrying apiError skips
                    // saving, and the outcome checked below comes from getLookupError, not from
                    // this result.
                    if (drugLookups.size > 0) {
                        val drugWrapper = api.getDrugManager().lookupDrugs(drugLookups)
                        if (drugWrapper.apiError == null) {
                            api.getDrugManager().saveDrugs(drugWrapper.drugs)
                        }
                    }

                    // Success needs both the records manager's last error and the drug lookup
                    // error to be null; either one restores the old records, completes the
                    // listener and throws.
                    val error = api.getRecordsManager().getLastError()

                    if (error == null) {
                        val drugError = api.getDrugManager().getLookupError()

                        if (drugError == null) {
                            progressListener.transformProgress(
                                ProgressListener.keyHumana,
                                ProgressListener.messageTypeParsing
                            )
                            api.getDataManager().getHumanaDataManager()?.saveRecords(api.getContext(), api.getDataManager().getHealthDataStore())

                            // History is loaded before this care service's timestamp is set, so
                            // the other entries come from storage; the value is epoch milliseconds
                            // from DateTime.now().
                            api.getRefreshHistory().load()
                            api.getRefreshHistory().setLastRefresh(careService.id, DateTime.now().millis)

                            progressListener.complete(ProgressListener.keyHumana)

                            return null
                        } else {
                            api.getDataManager().getHumanaDataManager()?.restoreRecords(oldRecords)
                            progressListener.complete(ProgressListener.keyHumana)
                            // This exception is caught by the outer handler, so the caller
                            // receives code 1000 with this message rather than drugError.code, and
                            // restoreRecords runs a second time there.
                            throw ApiException(
                                drugError.code,
                                drugError.message ?: "Unknown error"
                            )
                        }
                    } else {
                        api.getDataManager().getHumanaDataManager()?.restoreRecords(oldRecords)
                        progressListener.complete(ProgressListener.keyHumana)
                        throw ApiException(
                            error.code,
                            error.message ?: "Unknown error"
                        )
                    }
                }
            } catch (e: Exception) {
                // Catches every Exception, including the ApiExceptions thrown above and a !!
                // failure. It logs the exception, restores oldRecords (still null if loading never
                // assigned it) and returns the message wrapped in ApiError 1000.
                api.log(
                    "HumanaViewModel",
                    "Error, placing back old records, no new records will be added " + e?.message
                )

                val apiError = ApiError(
                    1000,
                    e.message
                )

                api.getDataManager().getHumanaDataManager()?.restoreRecords(oldRecords)

                Log.d("HumanaViewModel", "exception getting records" + e.message)

                return apiError
            }
        }

    }

    /**
     * Matches each old condition to a new one by a BaseCondition key of source, type, code,
     * standard and billablePeriod, compared with the key's equals. Keys are built in newConditions
     * order, so an index into newBaseConditions also indexes newConditions. Example: new [A with
     * key k1, B with k2] and old [X with k2, Y with k3]: B receives X's annotated fields, Y is
     * removed, and old becomes [X].
     */
    fun mergeConditions(oldConditions: MutableList<Condition>, newConditions: List<Condition>) {
        val newBaseConditions = ArrayList<BaseCondition>()

        newConditions.map {
            newBaseConditions.add(
                BaseCondition(
                    it.source,
                    it.type,
                    it.code,
                    it.standard,
                    it.billablePeriod
                )
            )
        }

        val unMatchedOldConditions = ArrayList<Condition>()

        oldConditions.map {
            val baseCondition = (BaseCondition(
                it.source,
                it.type,
                it.code,
                it.standard,
                it.billablePeriod
            ))

            if (newBaseConditions.contains(baseCondition)) {
                val matchedIndex = newBaseConditions.indexOf(baseCondition)
                // indexOf returns the first match, so a later new condition with the same key gets
                // nothing, and several old conditions sharing a key are each copied in turn onto
                // that one object.
                newConditions[matchedIndex].copyAnnotatedFieldsOnlyFrom(it)
            } else {
                //if not matched old condition will be removed
                unMatchedOldConditions.add(it)
            }
        }

        // Removal waits until after the loop so oldConditions is not modified while it is being
        // iterated.
        if (unMatchedOldConditions.size > 0) {
            oldConditions.removeAll(unMatchedOldConditions)
        }
    }

    /**
     * Same matching as mergeConditions, but the key is a BaseMedication built from source, type,
     * code, standard and servicedDate. An old medication whose serviced date differs from every
     * new one counts as unmatched, so it is removed and its annotations are not carried over.
     */
    fun mergeMedications(oldMeds: MutableList<Medication>, newMeds: List<Medication>) {

        val newBaseMeds = ArrayList<BaseMedication>()

        newMeds.map {
            newBaseMeds.add(
                BaseMedication(
                    it.source,
                    it.type,
                    it.code,
                    it.standard,
                    it.servicedDate
                )
            )
        }

        val unMatchedOldMeds = ArrayList<Medication>()

        oldMeds.map {
            val baseMed = (BaseMedication(
                it.source,
                it.type,
                it.code,
                it.standard,
                it.servicedDate
            ))

            if (newBaseMeds.contains(baseMed)) {
                val matchedIndex = newBaseMeds.indexOf(baseMed)
                // With duplicate keys, only the first new medication with that key receives
                // annotations, copied from each matching old medication in turn.
                newMeds[matchedIndex].copyAnnotatedFieldsOnlyFrom(it)
            } else {
                //if not matched old medication will be removed
                unMatchedOldMeds.add(it)
            }
        }

        // Done after the loop so oldMeds is not modified while it is being iterated; an empty
        // unmatched list skips the call.
        if (unMatchedOldMeds.size > 0) {
            oldMeds.removeAll(unMatchedOldMeds)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }


}
