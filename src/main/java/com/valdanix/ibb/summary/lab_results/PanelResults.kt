/*
 * Activity listing every date of one lab panel. onCreate resolves the PanelType and the stored
 * list of DateObservation from the intent extras and shared preferences before inflating the
 * layout. It then binds LabPanelResultsAdapter and the toolbar title together, and does both only
 * when a title extra was supplied.
 */
package com.valdanix.ibb.summary.lab_results

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.public_models.common.DateObservation
import com.valdanix.android.hxservices.public_models.common.PanelType
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.summary.lab_results.adapters.LabPanelResultsAdapter
import com.valdanix.ibb.widgets.Decorator

class PanelResults : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both extras are required: the cast and valueOf throw if key_data is missing or is not a
        // PanelType name, and dataId!! throws if key_data_type is missing.
        val typeStr: String = intent.getStringExtra("key_data") as String
        val type: PanelType = PanelType.valueOf(typeStr)
        val dataId: String? = intent.getStringExtra("key_data_type")
        val json: String? = api.sharedPreferencesUtils.getJson(dataId!!)
        // The TypeToken keeps the List element type for Gson; the result is nullable and is later
        // forced with !!.
        val panelDates: List<DateObservation>? = api.gson.fromJson(json, object : TypeToken<List<DateObservation>>() {}.type) as List<DateObservation>?
        val title = intent.getStringExtra("key_data3")

        setContentView(R.layout.labs_detail)
        val context: Context = this
        val decorator: Decorator = Decorator(context, R.drawable.decorator_separator_labs)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(decorator)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Without a title extra no adapter is set, so the list stays empty and the toolbar is
        // never installed as the action bar.
        title?.let {
            recyclerView.adapter = LabPanelResultsAdapter(context, api, panelDates!!, type, it)
            setupActionBar(it)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupActionBar(title: String) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = title
        }
    }
}
