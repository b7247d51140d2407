/*
 * Activity that shows one dated panel's observations in a list. onCreate reads an id from the
 * intent, loads the JSON stored under that id in shared preferences, deserializes it as a
 * DateObservation and hands its observations to LabPanelDetailsAdapter. The title extra becomes
 * the toolbar title, and the home arrow closes the screen.
 */
package com.valdanix.ibb.summary.lab_results

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdanix.android.hxservices.public_models.common.DateObservation
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.PanelType
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.summary.lab_results.adapters.LabPanelDetailsAdapter
import com.valdanix.ibb.widgets.Decorator

class PanelDetails : BaseActivity() {

    private var type: PanelType? = null
    private var date: String? = null
    private var sourceId: String? = null
    /**
     * Starts empty so the adapter still gets a list when the stored JSON has no observations or
     * cannot be read.
     */
    private var observations: List<Observation> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.labs_detail)
        val context: Context = this
        val decorator: Decorator = Decorator(context, R.drawable.decorator_separator_labs)
        val recyclerView = findViewById<View>(R.id.recycler_view) as RecyclerView
        recyclerView.setHasFixedSize(false)
        recyclerView.addItemDecoration(decorator)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The key_data_type extra must be present, because dataId!! throws otherwise, and the
        // preference stored under that id is expected to hold a serialized DateObservation.
        val dataId: String? = intent.getStringExtra("key_data_type")
        val panelDate = api.gson.fromJson(
            api.sharedPreferencesUtils.getJson(dataId!!),
            DateObservation::class.java
        )
        val typeStr = intent.getStringExtra("key_data2")
        val titleStr = intent.getStringExtra("key_data3")

        // valueOf throws IllegalArgumentException if the extra is not the exact name of a
        // PanelType constant.
        typeStr?.let { type = PanelType.valueOf(it) }
        panelDate?.let {
            date = it.date
            sourceId = it.sourceId
            it.observations?.let { list ->
                observations = list
            }
        }

        recyclerView.adapter = LabPanelDetailsAdapter(context, api, observations)
        setupActionBar(titleStr)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // Home, the up arrow enabled in setupActionBar, finishes the activity, and the event
            // is still passed to super.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupActionBar(title: String?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            title?.let { actionBar.title = it }
            // The subtitle is cleared in every case, but the title is replaced only when a title
            // extra was supplied.
            actionBar.subtitle = ""
        }
    }
}
