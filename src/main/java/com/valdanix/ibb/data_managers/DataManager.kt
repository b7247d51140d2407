/*
 * Holds the app's in-memory health-record state and hands out per-source data managers, each built
 * on first use from the one Gson, files directory and preferences helper given to the constructor.
 * Most nullable properties have getters that turn null into an empty object, so callers get a
 * usable value before any setter runs. Drug lookups search either the keyed maps or the drug list
 * and return an EmptyDrug placeholder on a miss. store encrypts a JSON snapshot into the user's
 * folder and records the edit time. The two read methods decrypt per-user files back into
 * health-data objects, logging and rethrowing any failure.
 */
package com.valdanix.ibb.data_managers

import android.util.Log
import com.google.gson.Gson
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.HxHealthData
import com.valdanix.ibb.AESEncrypter
import com.valdanix.ibb.DataStore
import com.valdanix.ibb.api.SharedPreferencesUtils
import com.valdanix.ibb.api.careSource.CareSourceDataManager
import com.valdanix.ibb.api.epic.EpicDataManager
import com.valdanix.ibb.api.health_partners.HealthPartnersDataManager
import com.valdanix.ibb.api.hp.HpDataManager
import com.valdanix.ibb.api.humana.HumanaDataManager
import com.valdanix.ibb.api.medicare.MedicareDataManager
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug
import com.valdanix.ibb.api.models.valdanix_services.CommonCondition
import com.valdanix.ibb.api.models.valdanix_services.ConditionKey
import com.valdanix.ibb.api.models.valdanix_services.Drug
import com.valdanix.ibb.api.models.valdanix_services.DrugKey
import com.valdanix.ibb.api.models.valdanix_services.EmptyDrug
import com.valdanix.ibb.api.myhealthevet.VaDataManager
import com.valdanix.ibb.api.self_entered.SelfEnteredDataManager
import com.valdanix.ibb.api.tricare.TricareDataManager
import com.valdanix.ibb.api.unitedhealthcare.UnitedHealthcareDataManager
import com.valdanix.ibb.api.va_lighthouse.VaLighthouseDataManager
import com.valdanix.ibb.models.ConditionsProcedures
import com.valdanix.ibb.models.Data
import com.valdanix.ibb.models.DeduplicatedCondition
import com.valdanix.ibb.models.DeduplicatedMedication
import com.valdanix.ibb.models.SelfEnteredBloodPressure
import java.io.File
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * The three constructor values are passed to every manager created below, so all managers read and
 * write beneath the same filesDir.
 */
class DataManager(
    private val gson: Gson,
    private val filesDir: File,
    private val sharedPreferencesUtils: SharedPreferencesUtils
) {
    /**
     * Untyped slots for handing objects between callers; nothing in this class reads them.
     */
    var tempObject: Any? = null
    var tempGraphObject: Any? = null
    var tempAllPanelObservationsObject: Any? = null
    /**
     * The empty HxHealthData is stored on first read, so later reads return that same object until
     * a setter or store() replaces it.
     */
    var hxHealthData: HxHealthData? = null
        get() {
            if (field == null) {
                field = HxHealthData()
            }
            return field
        }
    /**
     * Unlike hxHealthData, this getter does not store its fallback: while the field is null, each
     * read returns a new empty ArrayList that is not kept, so a list must be assigned to persist.
     */
    var deduplicatedMedications: List<DeduplicatedMedication>? = null
        get() = field ?: ArrayList()
    var deduplicatedConditions: List<DeduplicatedCondition>? = null
        get() = field ?: ArrayList()
    /**
     * Each manager property follows the same pattern: it is created on first read, cached after
     * that, and its private setter stops outside code from replacing it.
     */
    var vaDataManager: VaDataManager? = null
        get() {
            if (field == null) {
                field = VaDataManager(gson, filesDir, sharedPreferencesUtils)
            }
            return field
        }
        private set
    var epicManager: EpicDataManager? = null
        get() {
            if (field == null) {
                field = EpicDataManager(gson, filesDir, sharedPreferencesUtils)
            }
            return field
        }
        private set
    var medicareManager: MedicareDataManager? = null
        get() {
            if (field == null) {
                field = MedicareDataManager(gson, filesDir, sharedPreferencesUtils)
            }
            return field
        }
        private set
    /**
     * humanaDataManager and humanaManager each build their own HumanaDataManager, so the two
     * properties hold distinct instances.
     */
    var humanaDataManager: HumanaDataManager? = null
        get() {
            if (field == null) {
                field = HumanaDataManager(gson, filesDir, sharedPreferencesUtils)
            }
            return field
        }
        private set
    var humanaManager: HumanaDataManager? = null
        get() {
            if (field == null) {
                field = HumanaDataManager(gson, filesDir, sharedPreferencesUtils)
            }
            return field
        }
        private set
    /**
     * resetData swaps this object for a new one, and setData fills its health objects.
     */
    var data: Data = Data()
        get() {
            if (field == null) {
                field = Data()
            }
            return field
        }
    var vaLighthouseDataManager: VaLighthouseDataManager? = null
        get() {
            if (field == null) {
                field = VaLighthouseDataManager(
                    gson, filesDir, sharedPreferencesUtils
                )
            }
            return field
        }
        private set
    var unitedHealthcareDataManager: UnitedHealthcareDataManager? = null
        get() {
            if (field == null) {
                field = UnitedHealthcareDataManager(
                    gson, filesDir, sharedPreferencesUtils
                )
            }
            return field
        }
        private set
    var hpDataManager: HpDataManager? = null
        get() {
            if (field == null) {
                field = HpDataManager(gson, filesDir, sharedPreferencesUtils)
            }
            return field
        }
        private set
    /**
     * This constructor takes filesDir before gson, unlike the other managers.
     */
    var tricareDataManager: TricareDataManager? = null
        get() {
            if (field == null) {
                field = TricareDataManager(filesDir, gson, sharedPreferencesUtils)
            }
            return field
        }
        private set
    var healthPartnersDataManager: HealthPartnersDataManager? = null
        get() {
            if (field == null) {
                field = HealthPartnersDataManager(
                    gson, filesDir, sharedPreferencesUtils
                )
            }
            return field
        }
        private set
    var careSourceDataManager: CareSourceDataManager? = null
        get() {
            if (field == null) {
                field = CareSourceDataManager(gson, filesDir, sharedPreferencesUtils)
            }
            return field
        }
        private set
    var selfEnteredManager: SelfEnteredDataManager? = null
        get() {
            if (field == null) {
                field = SelfEnteredDataManager(gson, filesDir, sharedPreferencesUtils)
            }
            return field
        }
        private set
    /**
     * Backs findDrug(DrugKey); drugList backs the BaseDrug and hash lookups, and the two
     * collections are set independently.
     */
    var drugs: Map<DrugKey, Drug>? = null
        get() {
            if (field == null) {
                field = HashMap()
            }
            return field
        }
    var drugList: List<Drug>? = null
        get() {
            if (field == null) {
                field = ArrayList()
            }
            return field
        }
    /**
     * The setter is private and this class only ever assigns the lazy empty HashMap, so
     * findUnderstoodDrug sees whatever callers put into that map.
     */
    var understoodDrugs: Map<BaseDrug, Drug>? = null
        get() {
            if (field == null) {
                field = HashMap()
            }
            return field
        }
        private set
    /**
     * These two maps have no getter fallback; the getHas...DrugList methods below create empty
     * maps on demand.
     */
    private var hasWarningBeenReadUnderstoodDrugList: Map<BaseDrug, Drug>? = null
    private var hasInteractionBeenReadUnderstoodDrugList: Map<BaseDrug, Drug>? = null
    var hasBeenReadUnderstoodCommonConditionList: Map<ConditionKey, CommonCondition>? = null
        get() {
            if (field == null) {
                field = HashMap()
            }
            return field
        }
        private set
    /**
     * One backing list serves both conditionsProcedures and commonConditions.
     */
    private var commonConditionsProcedures: List<ConditionsProcedures>? = null
    private var hasBeenReadUnderstoodCommonConditionsProceduresList: List<ConditionsProcedures>? =
        null
    /**
     * Like the deduplicated lists, a null field yields a new SelfEnteredBloodPressure on every
     * read, and that object is not stored.
     */
    var bloodPressure: SelfEnteredBloodPressure? = null
        get() = field ?: SelfEnteredBloodPressure()

    /**
     * Drops the whole Data object, including any health objects copied in earlier by setData.
     */
    fun resetData() {
        data = Data()
    }

    fun getHasWarningBeenUnderstoodDrugList(): Map<BaseDrug, Drug> {
        if (hasWarningBeenReadUnderstoodDrugList == null) {
            hasWarningBeenReadUnderstoodDrugList = HashMap()
        }
        return hasWarningBeenReadUnderstoodDrugList!!
    }

    fun getHasInteractionBeenUnderstoodDrugList(): Map<BaseDrug, Drug> {
        if (hasInteractionBeenReadUnderstoodDrugList == null) {
            hasInteractionBeenReadUnderstoodDrugList = HashMap()
        }
        return hasInteractionBeenReadUnderstoodDrugList!!
    }

    /**
     * Only healthObjects is taken from the incoming HealthData; other fields of data.healthData
     * keep their current values.
     */
    fun setData(healthData: HealthData) {
        if (data == null) data = Data()
        data.healthData.healthObjects = healthData.healthObjects
    }

    /**
     * The cast holds for the default ArrayList. If the setter was given a List of another class,
     * the cast throws ClassCastException.
     */
    fun getHasBeenReadUnderstoodCommonConditionsProceduresList(): MutableList<ConditionsProcedures> {
        if (hasBeenReadUnderstoodCommonConditionsProceduresList == null) {
            hasBeenReadUnderstoodCommonConditionsProceduresList = ArrayList()
        }
        return hasBeenReadUnderstoodCommonConditionsProceduresList as ArrayList<ConditionsProcedures>
    }

    /**
     * Returns the same backing list as commonConditions, typed read-only.
     */
    val conditionsProcedures: List<ConditionsProcedures>?
        get() {
            if (commonConditionsProcedures == null) commonConditionsProcedures = ArrayList()
            return commonConditionsProcedures
        }
    /**
     * Exposes the shared list as mutable through a cast, so additions show up in
     * conditionsProcedures too. The ArrayList requirement from
     * getHasBeenReadUnderstoodCommonConditionsProceduresList applies here as well.
     */
    val commonConditions: MutableList<ConditionsProcedures>
        get() {
            if (commonConditionsProcedures == null) commonConditionsProcedures = ArrayList()
            return commonConditionsProcedures as ArrayList<ConditionsProcedures>
        }

    /**
     * Passing null is allowed; the next read of either getter replaces it with a new empty
     * ArrayList.
     */
    fun setConditionsProcedures(commonConditionsProcedures: List<ConditionsProcedures>?) {
        this.commonConditionsProcedures = commonConditionsProcedures
    }

    fun setCommonConditionHasBeenUnderstood(hasBeenReadUnderstoodConditionsProceduresList: List<ConditionsProcedures>?) {
        this.hasBeenReadUnderstoodCommonConditionsProceduresList =
            hasBeenReadUnderstoodConditionsProceduresList
    }

    fun setDrugsWarningHaveBeenUnderstood(hasWarningBeenUnderstoodDrugList: Map<BaseDrug, Drug>?) {
        this.hasWarningBeenReadUnderstoodDrugList = hasWarningBeenUnderstoodDrugList
    }

    fun setDrugsInteractionHaveBeenUnderstood(hasInteractionBeenUnderstoodDrugList: Map<BaseDrug, Drug>?) {
        this.hasInteractionBeenReadUnderstoodDrugList = hasInteractionBeenUnderstoodDrugList
    }

    /**
     * Ends with the field equal to the argument, which has the same effect as
     * setDrugsInteractionHaveBeenUnderstood.
     */
    fun setHasInteractionBeenUnderstood(hasInteractionBeenReadUnderstoodDrugList: Map<BaseDrug, Drug>?) {
        if (hasInteractionBeenReadUnderstoodDrugList == null) {
            this.hasInteractionBeenReadUnderstoodDrugList = null
        }
        this.hasInteractionBeenReadUnderstoodDrugList = hasInteractionBeenReadUnderstoodDrugList
    }

    /**
     * Ends with the field equal to the argument, which has the same effect as
     * setDrugsWarningHaveBeenUnderstood.
     */
    fun setHasWarningBeenUnderstood(hasWarningBeenReadUnderstoodDrugList: Map<BaseDrug, Drug>?) {
        if (hasWarningBeenReadUnderstoodDrugList == null) {
            this.hasWarningBeenReadUnderstoodDrugList = null
        }
        this.hasWarningBeenReadUnderstoodDrugList = hasWarningBeenReadUnderstoodDrugList
    }

    /**
     * A missing key gives an EmptyDrug. A key present with a null value gives null, which is why
     * the return type is nullable.
     */
    fun findDrug(drugKey: DrugKey): Drug? {
        return if (drugs!!.containsKey(drugKey)) drugs!!.get(drugKey) else EmptyDrug()
    }

    /**
     * indexOf relies on equals between the list elements and drug, and the first equal element
     * wins. A null drug or an empty list gives EmptyDrug.
     */
    fun findDrug(drug: BaseDrug?): Drug {
        if (drugList != null && drugList!!.isNotEmpty() && drug != null) {
            val position = drugList!!.indexOf(drug)
            if (position != -1) {
                return drugList!![position]
            }
        }
        return EmptyDrug()
    }

    /**
     * Linear scan with a case-insensitive compare. For example, "ab12" matches a drug whose hash
     * is "AB12", and the first match in list order is returned. With a null hash, only a drug
     * whose hash is also null can match.
     */
    fun findDrug(hash: String?): Drug {
        if (drugList != null && drugList!!.isNotEmpty()) {
            for (i in 0 until drugList!!.size) {
                if (drugList!![i].hash.equals(hash, ignoreCase = true)) {
                    return drugList!![i]
                }
            }
        }
        return EmptyDrug()
    }

    /**
     * Same contract as findDrug(DrugKey): a miss gives EmptyDrug, and a key mapped to null gives
     * null.
     */
    fun findUnderstoodDrug(baseDrug: BaseDrug): Drug? {
        return if (understoodDrugs!!.containsKey(baseDrug)) understoodDrugs!!.get(baseDrug) else EmptyDrug()
    }

    /**
     * Writes only when hxHealthData is non-null. The object is cached, but the encrypted bytes
     * come from the separate data string. That string must be Gson JSON of an HxHealthData for
     * getUnencryptedHxHealthData to read it back.
     */
    @Throws(Exception::class)
    fun store(userid: String, aesEncrypter: AESEncrypter?, hxHealthData: HxHealthData?, data: String) {
        try {
            val file = File(filesDir, "${userid}/my_records/health_data.enc")
            if (hxHealthData != null) {
                this.hxHealthData = hxHealthData
                DataStore.encrypt(aesEncrypter, data.toByteArray(), file)
            }
            // Runs even when hxHealthData is null and nothing was written.
            sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now())
        } catch (e: Exception) {
            // The exception is logged, then rethrown so callers still see the failure.
            Log.d(TAG, "store: " + e.message)
            throw e
        }
    }

    /**
     * Reads the file that store() writes and returns an empty HxHealthData when the file is
     * absent. It parses with a new Gson rather than the injected one.
     */
    @Throws(Exception::class)
    fun getUnencryptedHxHealthData(userid: String, aesEncrypter: AESEncrypter?): HxHealthData? {
        var healthData = HxHealthData()
        try {
            val file = File(filesDir, "$userid/my_records/health_data.enc")
            if (file.exists()) {
                val rawLocalData = DataStore.decrypt(aesEncrypter, file)
                healthData = Gson().fromJson(rawLocalData, HxHealthData::class.java)
            }
        } catch (e: Exception) {
            Log.d(TAG, "getUnencryptedHealthData: " + e.message)
            throw e
        }
        return healthData
    }

    /**
     * Merges up to four per-source observation files, read in a fixed order. Missing files are
     * skipped, but any decrypt or parse failure aborts the whole read. Example: if the first file
     * is absent and the second yields 3 objects, the result is the second file's HealthData; a
     * third file with 2 objects then brings it to 5.
     */
    @Throws(Exception::class)
    fun getUnencryptedHealthData(userid: String, aesEncrypter: AESEncrypter?): HealthData {
        var healthData = HealthData()
        try {
            val epicFile = File(filesDir, "$userid/my_records/key_epic_observations")
            if (epicFile.exists()) {
                val rawLocalData = DataStore.decrypt(aesEncrypter, epicFile)
                healthData = HxServices.api.createHealthObject(JSONObject(rawLocalData))
            }
            val humanaFile = File(filesDir, "$userid/my_records/key_humana_observations")
            if (humanaFile.exists()) {
                val rawLocalData = DataStore.decrypt(aesEncrypter, humanaFile)
                val newData = HxServices.api.createHealthObject(JSONObject(rawLocalData))
                // While the result is still empty, it is replaced by newData as a whole, so its
                // other fields come from that source. Once it holds objects, later sources only
                // append their objects.
                if (healthData.healthObjects.size == 0) {
                    healthData = newData
                } else {
                    for (healthObject in newData.healthObjects) {
                        healthData.healthObjects.add(healthObject)
                    }
                }
            }
            val vaLighthouseFile = File(
                filesDir,
                "$userid/my_records/key_va_lighthouse_observations"
            )
            // Same merge rule as the file before.
            if (vaLighthouseFile.exists()) {
                val rawLocalData = DataStore.decrypt(aesEncrypter, vaLighthouseFile)
                val newData = HxServices.api.createHealthObject(JSONObject(rawLocalData))
                if (healthData.healthObjects.size == 0) {
                    healthData = newData
                } else {
                    for (healthObject in newData.healthObjects) {
                        healthData.healthObjects.add(healthObject)
                    }
                }
            }
            val careSourceFile = File(
                filesDir,
                "$userid/my_records/key_care_source_observations"
            )
            // Same merge rule again; the objects end up in file order.
            if (careSourceFile.exists()) {
                val rawLocalData = DataStore.decrypt(aesEncrypter, careSourceFile)
                val newData = HxServices.api.createHealthObject(JSONObject(rawLocalData))
                if (healthData.healthObjects.size == 0) {
                    healthData = newData
                } else {
                    for (healthObject in newData.healthObjects) {
                        healthData.healthObjects.add(healthObject)
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "getUnencryptedHealthData: " + e.message)
            throw e
        }
        return healthData
    }

    /**
     * TAG labels this class's Log.d output.
     */
    companion object {
        private const val TAG = "DataManager"
    }

}
