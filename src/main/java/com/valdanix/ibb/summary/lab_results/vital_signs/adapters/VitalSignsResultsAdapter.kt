/*
 * Binds each DateObservation to a row showing its data source name and its date. The source is
 * looked up by sourceId in api.sourceIdCareServicesMap. The date is parsed with Joda-Time and
 * printed in the long date style. The row's reading area is hidden. A tap launches
 * VitalSignsPanelDetails with that observation as the "key_data" extra, and rows alternate between
 * two background colours.
 */
package com.valdanix.ibb.summary.lab_results.vital_signs.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valdanix.android.hxservices.public_models.common.DateObservation
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.summary.lab_results.vital_signs.VitalSignsPanelDetails
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class VitalSignsResultsAdapter (

    val context: Context,
    val api: Api,
    private val dateObservations: List<DateObservation>

) : RecyclerView.Adapter<VitalSignsResultsAdapter.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The long date style follows the device's default locale when printing.
     */
    private val formatTime = DateTimeFormat.longDate()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val itemView = inflater.inflate(R.layout.labs_detail_list_row, parent, false)
        return ViewHolder(itemView)

    }

    override fun onBindViewHolder(holder : ViewHolder, position : Int) {

        val adapterPosition = holder.adapterPosition
        // This one index drives both the list lookup and the stripe colour chosen below.
        val lab = dateObservations[adapterPosition]

        val root: View = holder.itemView.findViewById(R.id.root)
        val sourceTv: TextView = holder.itemView.findViewById(R.id.source_tv)
        val dateTv: TextView = holder.itemView.findViewById(R.id.date_tv)
        val readingContainer: View = holder.itemView.findViewById(R.id.reading_container)

        // A sourceId missing from the map gives null here, which leads to the "no source found"
        // label.
        val careService = api.sourceIdCareServicesMap.get(lab.sourceId)

        // Display the source name or if source not found - show the no source found label
        val sourceName = careService?.displayName
        if ( sourceName != null ) sourceTv.text = sourceName
        else sourceTv.text = context.getString(R.string.no_source_found)

        // The date string is parsed as ISO 8601, and text Joda-Time cannot parse throws
        // IllegalArgumentException.
        val date = DateTime.parse(lab.date)
        val dateMillis = date.millis
        dateTv.text = formatTime.print(dateMillis)

        // This list shows only source and date, so the reading area is always collapsed.
        readingContainer.visibility = View.GONE

        // The listener captures this row's lab; rebinding the recycled view replaces it with the
        // new item's listener.
        root.setOnClickListener {

            this.startVitalSignsPanelDetails(lab)

        }

        // Index 0, the first visible row, gets the resource named "odd", and index 1 gets "even".
        // The colour resource is loaded as a drawable for the background.
        if ( adapterPosition % 2 == 0 ) root.background = ContextCompat.getDrawable(context, R.color.summary_button_list_odd_row_color_conditions)
        else root.background = ContextCompat.getDrawable(context, R.color.summary_button_list_even_row_color_conditions)

    }


    override fun getItemCount(): Int {
        return dateObservations.size
    }

    /**
     * Runs on a row tap and starts the detail screen with the context passed to this adapter.
     */
    private fun startVitalSignsPanelDetails(dateObservation : DateObservation) {

        Log.d(TAG,
            "VitalSignsPanelDetails"
        );

        // Pass the data object to the child activity
        val intent = Intent(context, VitalSignsPanelDetails::class.java)
        // The key and the Parcelable type must match what VitalSignsPanelDetails reads with
        // getParcelableExtra.
        intent.putExtra("key_data", dateObservation)
        context.startActivity(intent)

    }

    companion object {
        private const val TAG = "VitalSignsResultsAdapter"
    }

}
