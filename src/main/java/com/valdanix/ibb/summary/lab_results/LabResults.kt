/*
 * Shows a screen of lab result panels, one tappable container per panel, revealed according to
 * button states the caller passes in the launching intent. onCreate inflates the layout, reads
 * those states and builds a map from each panel's localized title to its container view, its
 * new-data icon view and its PanelType. onResume refreshes the header, then walks the states to
 * reveal the matching containers. Tapping a container asks LabsAsyncTask for that panel's
 * observations grouped by date; on success the list is stored as JSON in shared preferences and
 * PanelResults is started with the key to read it back.
 */
package com.valdanix.ibb.summary.lab_results

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.public_models.common.DateObservation
import com.valdanix.android.hxservices.public_models.common.PanelType
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.models.ButtonStates
import com.valdanix.ibb.summary.lab_results.async_tasks.LabsAsyncTask

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class LabResults : BaseActivity() {

    /**
     * Button states read from the intent; stays null when the extra is missing, and then
     * setupButtons reveals no panel.
     */
    private var list: ArrayList<ButtonStates>? = null
    private lateinit var labUtils : LabUtils
    /**
     * Built in onCreate with the same labUtils instance, so both lateinit fields are set before
     * onResume runs setupButtons.
     */
    private lateinit var asyncTask : LabsAsyncTask
    /**
     * Keyed by the string from getString, so a ButtonStates title finds its panel only when it
     * equals the localized text exactly.
     */
    private val buttonDataMap = mutableMapOf<String, PanelData>()

    companion object {
        private const val TAG = "LabResults"
    }

    /**
     * Clears three temporary objects held on api before the base class tears down.
     */
    override fun onDestroy() {
        api.tempObject = null
        api.tempAllPanelObservationsObject = null
        api.tempGraphObject = null

        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set here, before setupActionBar and the later findViewById calls look
        // up views in it.
        DataBindingUtil.setContentView<ViewDataBinding>(this,
                R.layout.lab_results)

        //Button states passed in by the caller
        list = this.intent.getParcelableArrayListExtra("key_data_lab_data")

        //We will create a mapping between the title and the data required to create the interface
        buttonDataMap.put(getString(R.string.metabolic_panel), PanelData(R.id.metabolic_container,R.id.new_icon_metabolic,PanelType.metabolic_panel))
        buttonDataMap.put(getString(R.string.hematology_panel), PanelData(R.id.hematology_container,R.id.new_icon_hematology,PanelType.hematology_panel))
        buttonDataMap.put(getString(R.string.urinalysis), PanelData(R.id.urinalysis_container,R.id.new_icon_urinalysis,PanelType.urinalysis_panel))
        buttonDataMap.put(getString(R.string.coagulation_panel), PanelData(R.id.coagulation_container,R.id.new_icon_coagulation,PanelType.coagulation_panel))
        buttonDataMap.put(getString(R.string.thyroid_function_panel), PanelData(R.id.thyroid_container,R.id.new_icon_thyroid,PanelType.thyroid_function_tests))
        buttonDataMap.put(getString(R.string.nutrition_panel), PanelData(R.id.nutrition_container,R.id.new_icon_nutrition,PanelType.nutrition_panel))
        buttonDataMap.put(getString(R.string.lipid_and_cardiovascular_risk_panel), PanelData(R.id.lipid_container,R.id.new_icon_lipid,PanelType.lipid_and_cardiovascular_risk_panel))
        buttonDataMap.put(getString(R.string.endocrine_panel), PanelData(R.id.endocrine_container,R.id.new_icon_endocrine,PanelType.endocrine_panel))
        buttonDataMap.put(getString(R.string.biomarkers), PanelData(R.id.biomarkers_container,R.id.new_icon_biomarkers,PanelType.biomarkers))
        buttonDataMap.put(getString(R.string.cardilogy_panel), PanelData(R.id.cardiology_container,R.id.new_icon_cardiology,PanelType.cardiology_panel))
        buttonDataMap.put(getString(R.string.connective_tissue_serology), PanelData(R.id.connective_tissue_container,R.id.new_icon_connective,PanelType.connective_tissue_serology))
        buttonDataMap.put(getString(R.string.infectious_disease_panel), PanelData(R.id.infectious_disease_container,R.id.new_icon_infectious,PanelType.infectious_disease_panel))
        buttonDataMap.put(getString(R.string.iron_stores_panel), PanelData(R.id.iron_container,R.id.new_icon_iron,PanelType.iron_stores_panel))
        buttonDataMap.put(getString(R.string.genetic_analysis), PanelData(R.id.genetics_container,R.id.new_icon_genetics,PanelType.genetic_analysis))
        buttonDataMap.put(getString(R.string.pathology_results), PanelData(R.id.pathology_container,R.id.new_icon_pathology,PanelType.pathology_results))
        buttonDataMap.put(getString(R.string.other_results), PanelData(R.id.other_results_container, R.id.new_icon_other_results, PanelType.other_results))
        buttonDataMap.put(getString(R.string.n32557_panel), PanelData(R.id.n32557_container, R.id.new_icon_n32557, PanelType.n32557_panel))
        buttonDataMap.put(getString(R.string.n303610_panel), PanelData(R.id.n303610_container, R.id.new_icon_n303610, PanelType.n303610_panel))
        // This title reuses PanelType.cardiology_panel, so two containers load the same panel data
        // but pass different titles on to PanelResults.
        buttonDataMap.put(getString(R.string.other_cardiology_test), PanelData(R.id.other_cardiology_test_container, R.id.new_icon_other_cardiology, PanelType.cardiology_panel))
        buttonDataMap.put(getString(R.string.other), PanelData(R.id.other_container, R.id.new_icon_other, PanelType.other_panel))

        labUtils = LabUtils()
        asyncTask = LabsAsyncTask(api, this, labUtils)
        setupActionBar()
    }



    /**
     * Runs on every return to the screen, so coming back from PanelResults refreshes the header
     * and the buttons.
     */
    override fun onResume() {
        super.onResume()

        updateProfilePicture(api.userid, R.dimen.summary_profile_image_outer_circle_size, R.dimen.summary_profile_image_size)
        updateLastEditedDateOnHeader()
        setupButtons()
    }

    /**
     * Does nothing for titles missing from buttonDataMap or when visible is false. It never hides
     * a container, so one shown earlier stays visible for the life of this activity.
     */
    private fun setItemData(title : String, visible : Boolean, iconVisibility: Boolean){

        //In this method we will display an interface through the array containing the buttonStates and the map with
        //the button data.
        var panel = buttonDataMap[title]

        if(panel != null && visible){
            val container = findViewById<View>(panel.container)
            val icon = container.findViewById<View>(panel.icon)

            //We hide the icon first
            icon.visibility = View.GONE
            //We make the container visible
            container.visibility = View.VISIBLE

            // Set again on each resume, replacing the previous listener; the lambda captures this
            // panel and title.
            container.setOnClickListener {
                startPanelActivity(panel.panelType, title)
            }

            if(iconVisibility){
                icon.visibility = View.VISIBLE
            }
        }
    }

    private fun setupButtons(){
        Log.d(TAG,"setupButtons")
        val noDataContainer = findViewById<ViewGroup>(R.id.no_data_container)
        //If there is no lab data we show the no-data container.
        if (!labUtils.isThereLabData(api)) {
            noDataContainer.visibility = View.VISIBLE
            return
        }else{
            noDataContainer.visibility = View.GONE
        }
        //Reset the labs first-time flag
        if(api.sharedPreferencesUtils.isLabsFirstTime() && labUtils.isThereLabData(api)){
            api.sharedPreferencesUtils.resetLabsFirstTime()
        }

        //We recover all the elements of the list and for each of them we create the necessary interface.
        if(list != null && list!!.size > 0){
            for (buttonItem in list!!) {
                setItemData(buttonItem.title, buttonItem.buttonVisibility, buttonItem.iconVisibility)
            }
        }
    }

    /**
     * The observations go through shared preferences rather than the intent. The preference key
     * used by storeJson is passed as key_data_type, and the panel type travels as its toString()
     * text.
     */
    private fun startPanelResultsActivity(panelType: PanelType,
                                          dateObservations: List<DateObservation>,
                                          title: String) {
        val panelResults = Intent(
                this@LabResults,
                PanelResults::class.java)

        panelResults.putExtra("key_data", panelType.toString())

        // The anonymous TypeToken subclass keeps the generic List<DateObservation> type, so Gson
        // serializes using the element type.
        val typeOfObject = object : TypeToken<List<DateObservation>>() {

        }.type
        val jsonData = api.gson.toJson(dateObservations, typeOfObject)

        api.sharedPreferencesUtils.storeJson("key_data_panel_results",jsonData)

        panelResults.putExtra("key_data3", title)
        panelResults.putExtra("key_data_type", "key_data_panel_results")

        startActivity(panelResults)
    }

    private fun startPanelActivity(panelType: PanelType, title : String){
        // Every listener callback below calls cancelProgress first, so the progress indicator is
        // dismissed on success, on empty data and on both failures.
        showProgress()
        asyncTask.createLabPanelsByDate(panelType,
                object : LabsAsyncTask.PanelByDateListener {
                    // Opens results with the type reported by the listener rather than the
                    // panelType argument.
                    override fun onDataRetrieved(dateObservations: List<DateObservation>, type: PanelType) {
                        cancelProgress()
                        // An empty result only logs; the progress is already dismissed and no
                        // screen opens.
                        if (dateObservations.size == 0) {
                            Log.d("empty", "dateObservations empty")
                            return
                        }

                        startPanelResultsActivity(type, dateObservations, title)
                    }
                    override fun onFailure(message: String) {
                        cancelProgress()
                        // The message text is inserted twice into the dialog shown when entries
                        // exist but have no values.
                        showOKDialog("You have " + message + " entries in your record but there are no values to show. There is an error with your " + message + " data.")
                    }
                    override fun onFailureNoPanels(message: String) {
                        cancelProgress()
                        // Shown when the task reports no panels, with the message inserted into
                        // the text.
                        showOKDialog("Something went wrong. You have no " + message + " data. Please try again.")
                    }
                }
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow finishes this activity; the event is still passed to the base
        // class.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupActionBar(){
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.apply {
            title = getString(R.string.lab_results_title)
            // Enables the up arrow that onOptionsItemSelected handles as android.R.id.home.
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun updateLastEditedDateOnHeader() {
        val formatter = DateTimeFormat.longDate()
        val summaryRecordLastEditedDate = api.sharedPreferencesUtils.getSummaryRecordLastEditedDate()
        var name = unsanitizeUserid(api.userid)
        val nameView: TextView = findViewById(R.id.name_tv)
        // -1L marks that no edit date was stored, which shows the never-edited text instead.
        if (summaryRecordLastEditedDate != -1L) {
            val today = DateTime().withTimeAtStartOfDay()
            // Compares the stored millis with midnight at the start of today. An edit at 09:00
            // today is after it and reads as updated today. An edit at 23:00 yesterday, or exactly
            // at midnight, is not after it and is printed as a long date.
            if (DateTime(summaryRecordLastEditedDate).isAfter(today)) {
                nameView.text = name +
                        api.appContext.getString(R.string.updated) + " " +
                        api.appContext.getString(R.string.today)
            } else {
                nameView.text = name +
                        api.appContext.getString(R.string.updated) + " " +
                        formatter.print(summaryRecordLastEditedDate)
            }
        } else {
            nameView.text = name +
                    api.appContext.getString(R.string.summary_record) + " " +
                    api.appContext.getString(R.string.never_edited)
        }
    }
}
