/*
 * Lists the dated observations of one lab panel, one row per DateObservation. Each row shows the
 * source's display name, found through the api's sourceId map, and the observation date. A tap
 * hands the chosen observation to the PanelDetails activity through shared preferences, together
 * with the panel type and title. Rows alternate between two background colors.
 */
package com.valdanix.ibb.summary.lab_results.adapters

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
import com.valdanix.android.hxservices.public_models.common.PanelType
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.summary.lab_results.PanelDetails
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class LabPanelResultsAdapter(
    val context: Context,
    val api: Api,
    private val dateObservations: List<DateObservation>,
    private val type: PanelType,
    private val title: String,
) : RecyclerView.Adapter<LabPanelResultsAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "LabPanelResultsAdapter"
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Joda's locale-dependent long date style, which prints the date without a time.
     */
    private val formatTime = DateTimeFormat.longDate()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = inflater.inflate(R.layout.labs_detail_list_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentPosition = holder.adapterPosition
        val dateObservation = dateObservations[currentPosition]

        val source = holder.itemView.findViewById<TextView>(R.id.source_tv)
        val fTime = holder.itemView.findViewById<TextView>(R.id.date_tv)
        val container = holder.itemView.findViewById<ViewGroup>(R.id.reading_container)
        val rootView = holder.itemView.findViewById<View>(R.id.root)

        // A missing map entry and a null displayName both fall through to the no_source_found
        // string.
        val careService = api.sourceIdCareServicesMap[dateObservation.sourceId]
        careService?.displayName?.let {
            source.text = it
        } ?: run {
            source.text = context.resources.getString(R.string.no_source_found)
        }

        // date must be a string DateTime.parse accepts, or it throws. Because only the millis are
        // printed, the date is shown in the formatter's default zone, not in the offset of the
        // string.
        fTime.text = formatTime.print(DateTime.parse(dateObservation.date).millis)

        // The reading container is always hidden in this list, so each row shows only the source
        // and the date.
        container.visibility = View.GONE

        rootView.setOnClickListener {
            startPanelDetails(dateObservation)
        }

        // Stripes follow currentPosition: even rows take the odd-row color resource and odd rows
        // take the even-row one.
        if (currentPosition % 2 == 0) {
            rootView.background =
                ContextCompat.getDrawable(context, R.color.summary_button_list_odd_row_color_er_visits)
        } else {
            rootView.background =
                ContextCompat.getDrawable(context, R.color.summary_button_list_even_row_color_er_visits)
        }
    }

    override fun getItemCount(): Int {
        return dateObservations.size
    }

    /**
     * The observation goes to the activity as JSON stored in shared preferences under
     * key_data_lab_details, written before startActivity. The intent carries only that key name as
     * key_data_type, plus the panel type string and the title.
     */
    private fun startPanelDetails(dateObservation: DateObservation) {
        Log.d(TAG, "startPanelDetails")
        val intent = Intent(context, PanelDetails::class.java)
        intent.putExtra("key_data_type", "key_data_lab_details")
        val jsonString = api.gson.toJson(dateObservation, DateObservation::class.java)
        api.sharedPreferencesUtils.storeJson("key_data_lab_details", jsonString)
        intent.putExtra("key_data2", type.toString())
        intent.putExtra("key_data3", title)
        context.startActivity(intent)
    }

}
