/*
 * Shows the observations of a single dated vital-sign group. That group arrives as the Parcelable
 * DateObservation extra "key_data", which VitalSignsResultsAdapter puts into the intent. onCreate
 * prepares the RecyclerView and then unpacks the extra. It passes the observation list to
 * VitalSignsPanelDetailsAdapter. Finally it sets the toolbar title.
 */
package com.valdanix.ibb.summary.lab_results.vital_signs

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdanix.android.hxservices.public_models.common.DateObservation
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.summary.lab_results.vital_signs.adapters.VitalSignsPanelDetailsAdapter
import com.valdanix.ibb.widgets.Decorator

class VitalSignsPanelDetails : BaseActivity() {

    private var date: String? = null
    /**
     * Remains empty when the extra or its observation list is null, so the adapter still gets a
     * non-null list and shows nothing.
     */
    private var observations : List<Observation> = ArrayList()

    public override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.labs_detail)
        val context = this

        val itemDecoration = Decorator(context, R.drawable.decorator_separator_labs)
        val recyclerView : RecyclerView = findViewById(R.id.recycler_view)
        // Unlike the results list, this one is not declared fixed-size.
        recyclerView.setHasFixedSize(false)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Receive the data from the parent activity
        val lab = intent.getParcelableExtra<DateObservation>("key_data")
        if ( lab != null ) {
            date = lab.date
            // The preceding null check is what keeps the !! assertion from throwing.
            if ( lab.observations != null ) observations = lab.observations!!
        }


        val adapter = VitalSignsPanelDetailsAdapter(context, supportFragmentManager, api, observations)
        recyclerView.adapter = adapter

        // Called after setContentView, since setupActionBar looks up the toolbar in that layout.
        setupActionBar(getString(R.string.vital_signs))

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if ( item.itemId == android.R.id.home ) {
            finish()
        }
        return super.onOptionsItemSelected(item)

    }

    /**
     * A null title keeps whatever title the action bar already has.
     */
    private fun setupActionBar(title: String?) {

        val toolbar : Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        val ab = supportActionBar

        if ( ab != null ) {

            // allows back navigation to parent activities
            ab.setDisplayHomeAsUpEnabled(true)

            if ( title != null ) {
                ab.title  = title
            }

            // Clears any subtitle, so only the title line shows.
            ab.subtitle  = ""

        }

    }

}
