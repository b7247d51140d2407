/*
 * Shows a list of dated vital-sign observation groups that another screen stores as JSON in shared
 * preferences under "key_data_vital_signs". onCreate parses that JSON with Gson into
 * DateObservation objects and hands them to VitalSignsResultsAdapter. Tapping a row there opens
 * VitalSignsPanelDetails. The stored JSON is removed in onDestroy, but not during a configuration
 * change, so a recreated instance can read it again.
 */
package com.valdanix.ibb.summary.lab_results.vital_signs

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.labs.LabEntry
import com.valdanix.android.hxservices.labs.PanelDate
import com.valdanix.android.hxservices.public_models.common.DateObservation
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.summary.lab_results.vital_signs.adapters.VitalSignsResultsAdapter
import com.valdanix.ibb.widgets.Decorator

class VitalSigns : BaseActivity() {

    data class Temp (
        var panelDates : List<PanelDate>,
        var map : HashMap<String, LabEntry>
    )

    override fun onDestroy() {

        /**
         * Skipping removal on rotation matters: the recreated activity reads this same key in
         * onCreate and would otherwise show an empty list.
         */
        if ( !isChangingConfigurations ) {
            api.sharedPreferencesUtils.removeJson("key_data_vital_signs")
        }

        super.onDestroy()
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the json data
        val jsonString = api.sharedPreferencesUtils.getJson("key_data_vital_signs")
        Log.d("vitalsign",
            "hasData="+(jsonString != null)
        );

        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds DateObservation objects and not plain maps.
        val itemType = object : TypeToken<List<DateObservation>>() {}.type

        // With no stored JSON, the adapter gets this empty list and shows zero rows.
        var dateObservations: List<DateObservation> = ArrayList()
        if ( jsonString != null ) {
            dateObservations = api.gson.fromJson(
                jsonString,
                itemType
            )
        }

        // The layout must be set before setupActionBar and findViewById, because both look up
        // views inside it.
        setContentView(R.layout.vital_signs_detail)
        setupActionBar()

        val context = this

        val itemDecoration = Decorator(context, R.drawable.decorator_separator_vital_signs)
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(itemDecoration)
        val adapter = VitalSignsResultsAdapter(context, api, dateObservations)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

    }

    /**
     * Nothing extra is saved here; after recreation the list is read back from shared preferences.
     */
    public override fun onSaveInstanceState(savedInstanceState : Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    public override fun onRestoreInstanceState(savedInstanceState : Bundle) {

        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar's up arrow closes this screen, and the event is still passed on to the base
        // class.
        if ( item.itemId == android.R.id.home ) {
            finish()
        }
        return super.onOptionsItemSelected(item)

    }

    private fun setupActionBar() {

        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        val ab = supportActionBar

        if ( ab != null ) {
        // allows back navigation to parent activities
            ab.title = getString(R.string.vital_signs) + " Results"
            ab.setDisplayHomeAsUpEnabled(true)
        }

    }

}
