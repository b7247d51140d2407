/*
 * Builds lab-result data on a background thread and returns it through listener callbacks on the
 * UI thread. Each public method starts an Anko doAsync block and reads observations or panel
 * counts through the api. It then shapes that data into panels grouped by date, per-panel button
 * states, or plot points, and posts one callback with activity.runOnUiThread. The api, activity
 * and labUtils fields must all be set before any method runs, either by the three-argument
 * constructor or by assignment. setLabButtons also reads a JSON panel-count record from shared
 * preferences and writes it back, so its result depends on what earlier calls stored there.
 */
package com.valdanix.ibb.summary.lab_results.async_tasks

import androidx.appcompat.app.AppCompatActivity

import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.android.hxservices.public_models.common.DateObservation
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.PanelType
import com.valdanix.android.hxservices.public_models.labs.HxPanel
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.models.Analyte
import com.valdanix.ibb.models.ButtonStates
import com.valdanix.ibb.models.SelfEnteredBloodPressure
import com.valdanix.ibb.summary.lab_results.LabUtils
import com.valdanix.ibb.summary.lab_results.vital_signs.VitalSignUtils

import java.math.RoundingMode
import java.text.DecimalFormat

import org.jetbrains.anko.doAsync
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * Keeps no state between calls apart from the three injected fields. Each method builds its own
 * locals inside the background block, so calls share no intermediate results.
 */
class LabsAsyncTask {

    /**
     * Supplies the health objects, the self-entered blood pressure, and the shared-preferences
     * helper that holds the panel-count JSON.
     */
    lateinit var api: Api
    /**
     * Provides the doAsync scope, runOnUiThread for delivering callbacks, and the string resources
     * used as button labels.
     */
    lateinit var activity: AppCompatActivity
    /**
     * Used only by setLabButtons, to get the count for each panel key.
     */
    lateinit var labUtils: LabUtils

    /**
     * Leaves all three lateinit fields unassigned. They must be set before any method is called,
     * because reading an unassigned lateinit property throws UninitializedPropertyAccessException.
     */
    constructor()

    constructor(api: Api, activity: AppCompatActivity, labUtils: LabUtils) {
        this.api = api
        this.activity = activity
        this.labUtils = labUtils
    }

    companion object {


        private val TAG = "LabsAsyncTask"
    }

    /**
     * Keeps only observations that carry some value, asks HxServices for the panel of the given
     * type, and groups that panel's observations by date. Exactly one listener method then runs on
     * the UI thread: onDataRetrieved with the grouped list, onFailure if grouping returned null,
     * or onFailureNoPanels if no panel was built. Both failure calls pass type.toString() as the
     * title.
     */
    fun createLabPanelsByDate(type: PanelType, listener: PanelByDateListener) {
        activity.doAsync {
            var observationsByDate: List<DateObservation>? = null

            // Read inside the background block, so the list seen is whatever the data manager
            // holds when the task runs, not when the method was called.
            val healthObjects = api.dataManager.data.healthData.healthObjects

            //add only observations to list
            val observations = healthObjects.filter { it.type() == "observation" } as MutableList<Observation>

            //filter out empty observations
            val filterObservations = observations.filter {
                // An observation with null values is kept if it has componentValues, but a
                // non-null empty values list drops it even when componentValues exist. Example:
                // values=null with componentValues=[x] is kept, while values=[] with
                // componentValues=[x] is removed.
                if(it.values == null && it.componentValues == null)
                    false
                else if(it.values != null && it.values!!.size == 0)
                    false
                else
                    true
            }

            //builds hx panels
            val hxPanel = HxServices.api.getHxPanel(type, filterObservations)

            // runOnUiThread returns Unit, so the elvis branch after this block runs only when
            // getHxPanel returned null. It never runs as a fallback after the let block.
            hxPanel?.let {
                // Assigned on the background thread before the UI-thread block is posted, so that
                // block only reads the finished value.
                observationsByDate = HxServices.api.buildObservationsByDate(hxPanel.observations)

                activity.runOnUiThread {
                    // A null grouping result reports onFailure, but an empty list still goes to
                    // onDataRetrieved.
                    observationsByDate?.let {
                        listener.onDataRetrieved(it, type)
                    } ?: listener.onFailure(type.toString())
                }
            } ?: activity.runOnUiThread {
                listener.onFailureNoPanels(type.toString())
            }
        }
    }

    /**
     * Builds one ButtonStates entry for each lab panel with a non-zero count and flags panels
     * whose count grew since the stored record. It then saves the updated record to shared
     * preferences and delivers the list on the UI thread. With isFirstTimeLabs, the record starts
     * from the HxServices template and each present panel stores its current count with is_new
     * false, so no button is marked changed. Otherwise the stored record is reused and compared
     * against.
     */
    fun setLabButtons(isFirstTimeLabs: Boolean, listener: ButtonListener) {
        activity.doAsync {
            // Maps panel keys such as metabolic_panel to counts. A key that is missing or maps to
            // 0 produces no button.
            val panelMap = labUtils.getPanelMap(api)

            var hasChanged: Boolean
            var panelCount: Int

            // Buttons are appended in the fixed order of the blocks below, not in the map's
            // iteration order, so this method sets the order the listener receives.
            val buttonStatesList = ArrayList<ButtonStates>()
            // The stored string is parsed on both paths, even though the first-time path then
            // ignores the result. It must therefore be readable JSON for either path, or
            // JSONObject throws JSONException.
            val panelStorage: String? = api.sharedPreferencesUtils.getPanelStorage()
            val previousBehaviorPanelStorageJSONObject = JSONObject(panelStorage)

            // setPanelCountFor changes this object in place, and this same object is saved at the
            // end. On the non-first path it is the object parsed from preferences.
            var panelStorageJSONObject =
                if (isFirstTimeLabs) HxServices.api.getPanelStorageTemplate()
                else previousBehaviorPanelStorageJSONObject

            // Metabolic
            if (panelMap.containsKey("metabolic_panel") && panelMap["metabolic_panel"] != 0) {

                // Reset at the start of every panel block, so one panel's change flag never
                // carries into the next button.
                hasChanged = false

                panelCount = panelMap["metabolic_panel"]!!
                // First-time path: store the current count with is_new false. The read-back below
                // then returns that same count, and the !isFirstTimeLabs guard also blocks the
                // change branch, so hasChanged stays false.
                if (isFirstTimeLabs)
                    setPanelCountFor("metabolic_panel", panelStorageJSONObject, panelCount, false)
                // A panel key missing from the stored record reads as 0, so any positive current
                // count counts as growth.
                val metabolicCount =
                    getOldPanelCountFor("metabolic_panel", panelStorageJSONObject)
                // Only growth marks a change. Example: stored 3 and current 5 writes count 5 with
                // is_new true and sets hasChanged. Stored 5 and current 4 writes nothing, so the
                // stored count stays 5 until a later count exceeds it.
                if (metabolicCount < panelCount && !isFirstTimeLabs) {
                    // This write only happens if the key already exists in the record. A key
                    // missing from the record stays missing, so it is reported as changed again on
                    // every later non-first call.
                    setPanelCountFor("metabolic_panel", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }
                // The label comes from string resources. The third argument is true in every block
                // of this method, and the fourth carries the change flag.
                buttonStatesList.add(
                    ButtonStates(
                        "metabolic_panel",
                        activity.getString(R.string.metabolic_panel),
                        true,
                        hasChanged
                    )
                )
            }

            // Microbiology
            if (panelMap.containsKey("microbiology_panel") && panelMap["microbiology_panel"] != 0) {

                // Same read, compare and store steps as the metabolic block, applied to
                // microbiology_panel. Its button lands second when present.
                hasChanged = false

                panelCount = panelMap["microbiology_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("microbiology_panel", panelStorageJSONObject, panelCount, false)

                val microbiologyCount =
                    getOldPanelCountFor("microbiology_panel", panelStorageJSONObject)
                if (microbiologyCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("microbiology_panel", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "microbiology_panel",
                        activity.getString(R.string.microbiology_panel),
                        true,
                        hasChanged
                    )
                )

            }

            // Hematology
            if (panelMap.containsKey("hematology_panel") && panelMap["hematology_panel"] != 0) {

                // Hematology follows the same pattern; stored counts for other panels do not
                // affect its flag.
                hasChanged = false

                panelCount = panelMap["hematology_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("hematology_panel", panelStorageJSONObject, panelCount, false)

                val hematologyCount =
                    getOldPanelCountFor("hematology_panel", panelStorageJSONObject)
                if (hematologyCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("hematology_panel", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "hematology_panel",
                        activity.getString(R.string.hematology_panel),
                        true,
                        hasChanged
                    )
                )

            }

            // Urinalysis
            if (panelMap.containsKey("urinalysis_panel") && panelMap["urinalysis_panel"] != 0) {

                hasChanged = false

                // The map and record key here is urinalysis_panel, while the label resource is
                // R.string.urinalysis. Keys and resource names are matched by hand in each block.
                panelCount = panelMap["urinalysis_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("urinalysis_panel", panelStorageJSONObject, panelCount, false)

                val urinalysisCount =
                    getOldPanelCountFor("urinalysis_panel", panelStorageJSONObject)
                if (urinalysisCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("urinalysis_panel", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "urinalysis_panel",
                        activity.getString(R.string.urinalysis),
                        true,
                        hasChanged
                    )
                )

            }

            // Thyroid
            if (panelMap.containsKey("thyroid_function_tests") && panelMap["thyroid_function_tests"] != 0) {

                // This key has no _panel suffix. Each key must match the panelMap key and the
                // stored record key exactly, or the block is skipped or always reads a stored
                // count of 0.
                hasChanged = false

                panelCount = panelMap["thyroid_function_tests"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor(
                        "thyroid_function_tests",
                        panelStorageJSONObject,
                        panelCount,
                        false
                    )

                val thyroidCount = getOldPanelCountFor(
                    "thyroid_function_tests",
                    panelStorageJSONObject
                )
                if (thyroidCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor(
                        "thyroid_function_tests",
                        panelStorageJSONObject,
                        panelCount,
                        true
                    )
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "thyroid_function_tests",
                        activity.getString(R.string.thyroid_function_tests),
                        true,
                        hasChanged
                    )
                )

            }

            // Nutrition
            if (panelMap.containsKey("nutrition_panel") && panelMap["nutrition_panel"] != 0) {

                hasChanged = false

                panelCount = panelMap["nutrition_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("nutrition_panel", panelStorageJSONObject, panelCount, false)

                val nutritionCount =
                    getOldPanelCountFor("nutrition_panel", panelStorageJSONObject)
                if (nutritionCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("nutrition_panel", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "nutrition_panel",
                        activity.getString(R.string.nutrition_panel),
                        true,
                        hasChanged
                    )
                )

            }

            // Lipid and Cardiovascular Risk
            if (panelMap.containsKey("lipid_and_cardiovascular_risk_panel") && panelMap["lipid_and_cardiovascular_risk_panel"] != 0) {

                // The lipid and cardiovascular risk block stores its count under its full key, and
                // the same key is used for lookup, storage and the button.
                hasChanged = false

                panelCount = panelMap["lipid_and_cardiovascular_risk_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor(
                        "lipid_and_cardiovascular_risk_panel",
                        panelStorageJSONObject,
                        panelCount,
                        false
                    )

                val lipidAndCardiovascularRiskCount =
                    getOldPanelCountFor(
                        "lipid_and_cardiovascular_risk_panel",
                        panelStorageJSONObject
                    )
                if (lipidAndCardiovascularRiskCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor(
                        "lipid_and_cardiovascular_risk_panel",
                        panelStorageJSONObject,
                        panelCount,
                        true
                    )
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "lipid_and_cardiovascular_risk_panel",
                        activity.getString(R.string.lipid_and_cardiovascular_risk_panel),
                        true,
                        hasChanged
                    )
                )
            }

            // Endocrine
            if (panelMap.containsKey("endocrine_panel") && panelMap["endocrine_panel"] != 0) {

                hasChanged = false

                panelCount = panelMap["endocrine_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("endocrine_panel", panelStorageJSONObject, panelCount, false)

                val endocrineCount =
                    getOldPanelCountFor("endocrine_panel", panelStorageJSONObject)
                if (endocrineCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("endocrine_panel", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "endocrine_panel",
                        activity.getString(R.string.endocrine_panel),
                        true,
                        hasChanged
                    )
                )

            }

            // Biomarkers
            if (panelMap.containsKey("biomarkers") && panelMap["biomarkers"] != 0) {

                hasChanged = false

                panelCount = panelMap["biomarkers"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("biomarkers", panelStorageJSONObject, panelCount, false)

                val biomarkersCount =
                    getOldPanelCountFor("biomarkers", panelStorageJSONObject)
                if (biomarkersCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("biomarkers", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "biomarkers",
                        activity.getString(R.string.biomarkers),
                        true,
                        hasChanged
                    )
                )

            }

            // Cardiology
            if (panelMap.containsKey("cardiology_panel") && panelMap["cardiology_panel"] != 0) {

                // The cardiology block uses the R.string.cardilogy_panel resource name as it
                // stands.
                hasChanged = false

                panelCount = panelMap["cardiology_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("cardiology_panel", panelStorageJSONObject, panelCount, false)

                val cardiologyCount =
                    getOldPanelCountFor("cardiology_panel", panelStorageJSONObject)
                if (cardiologyCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("cardiology_panel", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "cardiology_panel",
                        activity.getString(R.string.cardilogy_panel),
                        true,
                        hasChanged
                    )
                )

            }

            // Connective Tissue Serology
            if (panelMap.containsKey("connective_tissue_serology") && panelMap["connective_tissue_serology"] != 0) {

                // The connective tissue serology block compares and stores under
                // connective_tissue_serology, following the same growth-only rule.
                hasChanged = false

                panelCount = panelMap["connective_tissue_serology"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor(
                        "connective_tissue_serology",
                        panelStorageJSONObject,
                        panelCount,
                        false
                    )

                val connectiveTissueSerologyCount =
                    getOldPanelCountFor(
                        "connective_tissue_serology",
                        panelStorageJSONObject
                    )
                if (connectiveTissueSerologyCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor(
                        "connective_tissue_serology",
                        panelStorageJSONObject,
                        panelCount,
                        true
                    )
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "connective_tissue_serology",
                        activity.getString(R.string.connective_tissue_serology),
                        true,
                        hasChanged
                    )
                )

            }

            // Infectious Disease
            if (panelMap.containsKey("infectious_disease_panel") && panelMap["infectious_disease_panel"] != 0) {

                hasChanged = false

                panelCount = panelMap["infectious_disease_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor(
                        "infectious_disease_panel",
                        panelStorageJSONObject,
                        panelCount,
                        false
                    )

                val infectiousDiseaseCount =
                    getOldPanelCountFor(
                        "infectious_disease_panel",
                        panelStorageJSONObject
                    )
                if (infectiousDiseaseCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor(
                        "infectious_disease_panel",
                        panelStorageJSONObject,
                        panelCount,
                        true
                    )
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "infectious_disease_panel",
                        activity.getString(R.string.infectious_disease_panel),
                        true,
                        hasChanged
                    )
                )

            }

            // Iron Stores
            if (panelMap.containsKey("iron_stores_panel") && panelMap["iron_stores_panel"] != 0) {

                hasChanged = false

                panelCount = panelMap["iron_stores_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("iron_stores_panel", panelStorageJSONObject, panelCount, false)

                val ironStoresCount =
                    getOldPanelCountFor("iron_stores_panel", panelStorageJSONObject)
                if (ironStoresCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("iron_stores_panel", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "iron_stores_panel",
                        activity.getString(R.string.iron_stores_panel),
                        true,
                        hasChanged
                    )
                )

            }

            // Genetic
            if (panelMap.containsKey("genetic_analysis") && panelMap["genetic_analysis"] != 0) {

                hasChanged = false

                panelCount = panelMap["genetic_analysis"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("genetic_analysis", panelStorageJSONObject, panelCount, false)

                val geneticCount =
                    getOldPanelCountFor("genetic_analysis", panelStorageJSONObject)
                if (geneticCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("genetic_analysis", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "genetic_analysis",
                        activity.getString(R.string.genetic_analysis),
                        true,
                        hasChanged
                    )
                )

            }

            // Pathology
            if (panelMap.containsKey("pathology_results") && panelMap["pathology_results"] != 0) {

                hasChanged = false

                panelCount = panelMap["pathology_results"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor(
                        "pathology_results",
                        panelStorageJSONObject,
                        panelCount,
                        false
                    )

                val pathologyCount =
                    getOldPanelCountFor(
                        "pathology_results",
                        panelStorageJSONObject
                    )
                if (pathologyCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("pathology_results", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "pathology_results",
                        activity.getString(R.string.pathology_results),
                        true,
                        hasChanged
                    )
                )

            }

            // Other
            if (panelMap.containsKey("other_results") && panelMap["other_results"] != 0) {

                hasChanged = false

                panelCount = panelMap["other_results"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("other_results", panelStorageJSONObject, panelCount, false)

                val otherCount =
                    getOldPanelCountFor("other_results", panelStorageJSONObject)
                if (otherCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("other_results", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "other_results",
                        activity.getString(R.string.other_results),
                        true,
                        hasChanged
                    )
                )

            }

            // Coagulation
            if (panelMap.containsKey("coagulation_panel") && panelMap["coagulation_panel"] != 0) {

                // Coagulation is the last block, so when present its button ends the list.
                hasChanged = false

                panelCount = panelMap["coagulation_panel"]!!
                if (isFirstTimeLabs)
                    setPanelCountFor("coagulation_panel", panelStorageJSONObject, panelCount, false)

                val coagulationCount =
                    getOldPanelCountFor("coagulation_panel", panelStorageJSONObject)
                if (coagulationCount < panelCount && !isFirstTimeLabs) {
                    setPanelCountFor("coagulation_panel", panelStorageJSONObject, panelCount, true)
                    hasChanged = true
                }

                buttonStatesList.add(
                    ButtonStates(
                        "coagulation_panel",
                        activity.getString(R.string.coagulation_panel),
                        true,
                        hasChanged
                    )
                )

            }

            // Saved once, after all blocks, so a single write keeps every count change from this
            // call. On the first-time path, this replaces the stored record with the filled
            // template.
            api.sharedPreferencesUtils.savePanelStorage(panelStorageJSONObject.toString())

            // Delivered on the UI thread, as an empty list when no panel has a non-zero count.
            activity.runOnUiThread {
                listener.onButtonDataRetrieved(buttonStatesList)
            }
        }
    }

    /**
     * Turns every observation with exactly this loincId and sourceId into an Analyte with
     * formatted values, units, reference bounds and an out-of-range flag. It then posts the list
     * and a blood-pressure flag on the UI thread. Observations whose values and componentValues
     * give no quantities are skipped.
     */
    fun getPlotList(loincId: String, sourceId: String, listener: PlotListListener) {

        activity.doAsync {
            var observationsBySourceId = ArrayList<Observation>()
            val healthObjects = api.dataManager.data.healthData.healthObjects

            //add only observations to list
            val observations = healthObjects.filter { it.type() == "observation" } as MutableList<Observation>

            val analyteList = ArrayList<Analyte>()

            observations.forEach {
                // Both ids must match exactly, so the same loincId from another source is left
                // out.
                if (it.loincId == loincId && it.sourceId == sourceId) {
                    observationsBySourceId.add(it)
                }
            }

            // Declared outside the loop. Once any observation has reference ranges, or the
            // blood-pressure branch finds a stored reading, every later analyte in this call is
            // built with hasReferenceRanges true.
            var hasReferenceRanges = false

            // Set by the first observation that has values when loincId is a blood-pressure code.
            // Because loincId is fixed for the call, the flag is then true for every later
            // observation, and it is also passed to the listener.
            var bloodPressure = false
            // Keeps at most one decimal and rounds toward positive infinity: 4.21 becomes 4.3, 4.0
            // becomes 4, and -4.25 becomes -4.2.
            val decimalFormat = DecimalFormat("#.#")
            decimalFormat.roundingMode = RoundingMode.CEILING

            observationsBySourceId.forEach {

                // Plain values take priority. Otherwise the valueQuantity of at most the first two
                // component values is used, so a component list of three yields two quantities.
                val valueQuantity: List<ValueQuantity>? = it.values ?: it.componentValues?.let {
                    val values = ArrayList<ValueQuantity>()
                    values.add(it[0].valueQuantity)
                    if (it.size > 1)
                        values.add(it[1].valueQuantity)
                    values
                }

                val title = it.text

                if ((valueQuantity != null) && valueQuantity.isNotEmpty()) {

                    var valueIsOutOfRange = false

                    if (!it.referenceRanges.isNullOrEmpty())
                        hasReferenceRanges = true

                    var highReference: String? = null
                    var lowReference: String? = null

                    // Stays at this initial value when the first quantity has neither dValue nor
                    // iValue. That value is then what gets formatted and compared on the
                    // non-blood-pressure path.
                    var observationValue = -99999999.0

                    // When both are set, iValue is read last and wins: dValue 5.5 with iValue 6
                    // gives 6.0.
                    if (valueQuantity!!.size > 0) {
                        val d = valueQuantity[0].dValue
                        if (d != null)
                            observationValue = valueQuantity[0].dValue!!
                        val i = valueQuantity[0].iValue
                        if (i != null)
                            observationValue = valueQuantity[0].iValue!!.toDouble()
                    }

                    var unit1: String? = null
                    var value1: String? = null
                    var loincValue1: String? = null

                    var unit2: String? = null
                    var value2: String? = null
                    var loincValue2: String? = null

                    // These two codes switch the method into the blood-pressure path. That path
                    // takes its bounds from the self-entered reading instead of the observation's
                    // reference ranges.
                    if ((loincId == "55284-4") || (loincId == "85354-9")) {

                        bloodPressure = true
                        val bp: SelfEnteredBloodPressure? = api.dataManager.bloodPressure

                        bp?.let {
                            // Both fields must be non-empty. Otherwise the bounds stay null and
                            // hasReferenceRanges is left as it was. Systolic fills highReference
                            // and diastolic fills lowReference.
                            if (it.systolic.isNotEmpty() && it.diastolic.isNotEmpty()) {
                                highReference = it.systolic
                                lowReference = it.diastolic
                                hasReferenceRanges = true
                            }
                        }

                    }

                    // A missing first unit becomes an empty string. The raw value prefers
                    // iValue over dValue.
                    unit1 = valueQuantity[0].unit ?: ""
                    value1 = if (valueQuantity[0].dValue != null) valueQuantity[0].dValue.toString() else null
                    val i1 = valueQuantity[0].iValue
                    if (i1 != null)
                        value1 = valueQuantity[0].iValue.toString()

                    // Only the first two quantities are read. unit2 keeps the raw unit, which may
                    // be null.
                    if (valueQuantity.size > 1) {
                        unit2 = valueQuantity[1].unit
                        value2 = if (valueQuantity[1].dValue != null) valueQuantity[1].dValue.toString() else null
                        val i2 = valueQuantity[1].iValue
                        if (i2 != null)
                            value2 = valueQuantity[1].iValue.toString()
                    }

                    if (bloodPressure) {

                        val vitalSignUtils = VitalSignUtils()

                        // result.first fills the value1 slot and result.second fills value2. Here
                        // dValue is applied after iValue, so dValue wins, which is the reverse of
                        // the raw values above. Units pass through unit(), so a null unit becomes
                        // an empty string.
                        val result = vitalSignUtils.getOrderedBpValues(valueQuantity)

                        // Both branches apply the same steps, and each half writes only its own
                        // variables, so the order of the two halves does not change the result.
                        if (valueQuantity.size == 2) {

                            result.second?.let {
                                unit2 = unit(it.unit)
                                it.iValue?.let { iValue -> value2 = decimalFormat.format(iValue) }
                                it.dValue?.let { dValue -> value2 = decimalFormat.format(dValue) }
                                loincValue2 = it.loinc
                            }

                            result.first?.let {
                                unit1 = unit(it.unit)
                                it.iValue?.let { iValue -> value1 = decimalFormat.format(iValue) }
                                it.dValue?.let { dValue -> value1 = decimalFormat.format(dValue) }
                                loincValue1 = it.loinc
                            }

                        } else {

                            result.first?.let {
                                unit1 = unit(it.unit)
                                it.iValue?.let { iValue -> value1 = decimalFormat.format(iValue) }
                                it.dValue?.let { dValue -> value1 = decimalFormat.format(dValue) }
                                loincValue1 = it.loinc
                            }

                            result.second?.let {
                                unit2 = unit(it.unit)
                                it.iValue?.let { iValue -> value2 = decimalFormat.format(iValue) }
                                it.dValue?.let { dValue -> value2 = decimalFormat.format(dValue) }
                                loincValue2 = it.loinc
                            }
                        }
                    } else {
                        // Replaces the raw value1 with the formatted first value. value1 is never
                        // null here, so every such observation produces an Analyte. unit1 keeps
                        // the raw unit without unit() conversion.
                        value1 = decimalFormat.format(observationValue)
                        loincValue1 = loincId
                    }

                    // Reference range and out of range check, blood pressure excluded
                    if (hasReferenceRanges && !bloodPressure) {

                        // Only the first reference range is read. Later checks overwrite earlier
                        // ones, so sValue beats dValue and dValue beats iValue.
                        if (!it.referenceRanges.isNullOrEmpty()) {
                            // highReference and lowReference are declared inside the loop. When
                            // this observation has no ranges but an earlier one did, both stay
                            // null and the range check below does nothing.
                            if (it.referenceRanges!![0].low != null && it.referenceRanges!![0].low!!.iValue != null)
                                lowReference = it.referenceRanges!![0].low!!.iValue.toString()
                            if (it.referenceRanges!![0].low != null && it.referenceRanges!![0].low!!.dValue != null)
                                lowReference = it.referenceRanges!![0].low!!.dValue.toString()
                            if (it.referenceRanges!![0].low != null && it.referenceRanges!![0].low!!.sValue != null)
                                lowReference = it.referenceRanges!![0].low!!.sValue

                            if (it.referenceRanges!![0].high != null && it.referenceRanges!![0].high!!.iValue != null)
                                highReference = it.referenceRanges!![0].high!!.iValue.toString()
                            if (it.referenceRanges!![0].high != null && it.referenceRanges!![0].high!!.dValue != null)
                                highReference = it.referenceRanges!![0].high?.dValue?.toString()
                            if (it.referenceRanges!![0].high != null && it.referenceRanges!![0].high!!.sValue != null)
                                highReference = it.referenceRanges!![0].high?.sValue
                        }

                        val upperDouble = highReference?.toDoubleOrNull()
                        val lowerDouble = lowReference?.toDoubleOrNull()

                        upperDouble?.let { upper ->
                            lowerDouble?.let { lower ->
                                if ((observationValue > upper) || (observationValue < lower))
                                    valueIsOutOfRange = true
                            }

                        }
                    }

                    // The same millisecond timestamp is passed as both date arguments of the
                    // Analyte. Joda's DateTime.parse throws IllegalArgumentException on a string
                    // it cannot read.
                    val date = DateTime.parse(it.date).millis

                    DateTime.parse(it.truncatedDate).millis

                    // value1 can only be null on the blood-pressure path, when neither the raw
                    // first quantity nor result.first supplied a number. Such an observation adds
                    // no Analyte.
                    value1?.let {
                        analyteList.add(
                            Analyte(
                                date,
                                date,
                                value1!!,
                                value2,
                                unit1!!,
                                unit2,
                                highReference,
                                lowReference,
                                hasReferenceRanges,
                                valueIsOutOfRange,
                                sourceId,
                                loincId,
                                title,
                                loincValue1,
                                loincValue2
                            )
                        )
                    }
                }
            }

            // Posted once after the loop. bloodPressure tells the listener whether this call took
            // the blood-pressure path.
            activity.runOnUiThread {
                listener.onListGenerated(analyteList, bloodPressure)
            }
        }
    }

    //region private

    private fun getOldPanelCountFor(type: String, jsonObject: JSONObject): Int {
        // Returns 0 when the panel key is absent. A present key must hold an object with an
        // integer count, or org.json throws JSONException.
        return if (jsonObject.has(type)) {
            val panelJSONObject = jsonObject.getJSONObject(type)
            panelJSONObject.getInt("count")
        } else
            0
    }

    private fun setPanelCountFor(
        type: String,
        jsonObject: JSONObject,
        count: Int,
        isNew: Boolean
    ) {
        // Writes nothing when the key is absent, so it can only update entries that the template
        // or an earlier save already contains. The panel's object is changed in place inside the
        // parent record.
        if (jsonObject.has(type)) {
            val panelJSONObject = jsonObject.getJSONObject(type)
            panelJSONObject.put("count", count)
            panelJSONObject.put("is_new", isNew)
        }
    }

    /**
     * Rewrites only the first matching exponent form: 10*3/uL becomes x1000/uL and 10*6/uL becomes
     * x1000000/uL. A unit that contains both forms gets only 10*3 replaced, and a null unit
     * returns an empty string.
     */
    private fun unit(unit: String?): String {
        return unit?.let {
            if (unit.contains("10*3")) {
                unit.replace("10*3", "x1000")
            } else if (unit.contains("10*6")) {
                unit.replace("10*6", "x1000000")
            } else {
                unit
            }
        } ?: unit ?: ""
    }

    /**
     * Groups observations first by their exact date string and then by sourceId, giving one
     * DateObservation per date and source pair, in first-seen order. Example: A(d1,s1), B(d1,s2),
     * C(d2,s1), D(d1,s1) gives (d1,s1,[A,D]), (d1,s2,[B]), (d2,s1,[C]).
     */
    private fun buildObservationsByDate(observationList: List<Observation>): List<DateObservation> {

        if (observationList.size == 0)
            return ArrayList()

        val newObservationList: ArrayList<Observation> = ArrayList()
        val newObservationSourceList: ArrayList<String> = ArrayList()

        observationList.forEach {

            it.copy(it.id,
                it.type,
                it.subType,
                it.position,
                it.loincId,
                it.hxLoincId,
                it.text,
                it.shortText,
                it.sourceId,
                it.status,
                it.date,
                it.truncatedDate,
                it.deduplicationKey,
                it.resourceType,
                it.interpretation,
                it.referenceRanges,
                it.metaData,
                it.issuedDate,
                it.values,
                it.medlineLookup
            )


            if (it.sourceId != "")
                newObservationSourceList.add(it.sourceId)

            newObservationList.add(it)
        }

        // Dates are compared as raw strings, so the same moment written in two formats ends up in
        // two groups.
        val grouped : Map<String, List<Observation>> = newObservationList.groupBy { it.date }

        val list: ArrayList<DateObservation> = ArrayList()

        grouped.toList().forEach {
            val date = it.first

            // Within one date, every distinct sourceId, including an empty one, becomes its own
            // DateObservation.
            val groupedBy: Map<String, List<Observation>> = it.second.groupBy { it.sourceId }

            val nextGroup = groupedBy.toList()

            nextGroup.forEach {

                val key = it.first

                val value = it.second

                list.add(DateObservation(date, key, value as MutableList<Observation>))
            }
        }

        return list
    }

    //endregion

    interface LocalListener {
        /**
         * Has the same failure callbacks as PanelByDateListener, but the data callback takes a map
         * of string lists instead of DateObservation entries.
         */
        fun onDataRetrieved(orderedMultiItemMap: HashMap<String, List<String>>, type: PanelType)
        fun onFailure(title: String)
        fun onFailureNoPanels(title: String)
    }

    /**
     * Receives the buttons in the fixed panel order built by setLabButtons, on the UI thread.
     */
    interface ButtonListener {
        fun onButtonDataRetrieved(buttonStatesList: List<ButtonStates>)
    }

    /**
     * Implemented by callers of createLabPanelsByDate, which invokes exactly one of these methods
     * per call, on the UI thread.
     */
    interface PanelByDateListener {
        fun onDataRetrieved(observations: List<DateObservation>, type: PanelType)
        fun onFailure(title: String)
        fun onFailureNoPanels(title: String)
    }

    interface PanelsListener {
        fun onDataRetrieved(panel: HxPanel)
    }

    interface PlotListListener {
        /**
         * bloodPressureGraph is true when the call's loincId took the blood-pressure path for at
         * least one observation with values.
         */
        fun onListGenerated(analyteList: List<Analyte>, bloodPressureGraph: Boolean)
    }
}
