/*
 * A RecyclerView adapter for the care service list. Each row shows a logo loaded with Glide, or
 * the display name when there is no icon, plus a last-updated date looked up by service id;
 * clicks, long presses and delete taps go to the CareServicesListener. The list and the date map
 * are replaced together through updateList, and update does the same after a row is removed. Until
 * updateList runs, the date map is null and every row shows the never-updated text.
 */
package com.valdanix.ibb.refresh

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.Api
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class MyCareServicesAdapter(
    val context: Context,
    val api: Api,
    var items: List<CareService>,
    private val careServicesListener: UpdateRecords.CareServicesListener
) : RecyclerView.Adapter<MyCareServicesAdapter.ViewHolder>() {

    /**
     * Prints the stored epoch milliseconds in Joda's long date style for the default locale.
     */
    private val longDate: DateTimeFormatter = DateTimeFormat.longDate()
    private val inflater: LayoutInflater
    /**
     * Care service id mapped to the last-updated time in epoch milliseconds.
     */
    private var careServiceIdDateMap: Map<String, Long>? = null

    /**
     * Replaces both values at once, so row positions and their dates come from the same snapshot
     * before the full redraw.
     */
    fun updateList(
        careServiceIdDateMap: Map<String, Long>,
        items: List<CareService>
    ) {
        //get the new data and last updated date info
        this.items = items
        this.careServiceIdDateMap = careServiceIdDateMap
        notifyDataSetChanged()
    }

    fun update(
               careServiceIdDateMap: Map<String, Long>,
               list: ArrayList<CareService>,
               row: Int) {
        updateList(careServiceIdDateMap, list)

        //update rows/date
        notifyItemRemoved(row)
        // itemCount is already the new size, so every row from the removed position onward is
        // rebound; for example, removing position 1 of 4 leaves 3 items and rebinds positions 1 to
        // 3, which refreshes the positions that the delete handlers capture.
        notifyItemRangeChanged(row, itemCount)

        notifyDataSetChanged()
    }

    init {
        this.inflater = LayoutInflater.from(context)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyCareServicesAdapter.ViewHolder {
        val view = inflater.inflate(R.layout.my_care_services_list_row, parent, false)
        return ViewHolder(view)
    }

    /**
     * Views are recycled, so every bind resets visibility and the date text and replaces all three
     * listeners rather than relying on what the view held before.
     */
    override fun onBindViewHolder(holder: MyCareServicesAdapter.ViewHolder, position: Int) {
        val item = items[position]

        var logo = items[position].icon
        val options = RequestOptions()
        val display_name_layout: View = holder.itemView.findViewById(R.id.display_name_container)

        // We want to hide this by default, because it's only used when there is no logo to display
        display_name_layout.setVisibility(View.GONE);

        // If there was no logo, display name instead
        if (items[position].icon == null) {
            display_name_layout.setVisibility(View.VISIBLE);
            holder.itemView.findViewById<TextView>(R.id.display_name_tv).setText(items[position].displayName)
        }

        // Get last updated date
        val dateTextView = holder.itemView.findViewById<TextView>(R.id.last_updated_date)
        // The default is set first so that a recycled view never keeps another row's date.
        dateTextView.text = context.getString(R.string.never_updated)

        val dateMap = careServiceIdDateMap
        // A missing map, a missing id or a null value all leave the never-updated text in place.
        if (dateMap != null && dateMap.containsKey(item.id)) {
            val milliseconds: Long? = dateMap.get(item.id)
            if (milliseconds != null) {
                dateTextView.text = (longDate.print(milliseconds))
            }
        }


        val logo_iv = holder.itemView.findViewById<ImageView>(R.id.logo_iv)

        val container = holder.itemView.findViewById<View>(R.id.root)

        // Glide cancels any earlier load aimed at this recycled ImageView before starting the new
        // one.
        Glide.with(context).setDefaultRequestOptions(options).load(logo).into(logo_iv)


        container.setOnClickListener {
            // handles when a care service is selected
            careServicesListener.onCareServiceClicked(item)
        }

        // Long press on a row
        container.setOnLongClickListener {
            careServicesListener.onCareServiceLongPressed(item)
            true
        }

        // Handle care service deletion
        val deleteIcon = holder.itemView.findViewById<ImageView>(R.id.delete_iv)
        deleteIcon.setOnClickListener(View.OnClickListener {
            Log.d(TAG, "The user wants to delete the service")
            // This is the position at bind time; it goes stale if rows shift without a rebind.
            careServicesListener.onDeleteCareService(item, position)
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface Listener {
        fun onSuccess()
        fun onFailure()
    }

    companion object {
        private val TAG = "MyCareServicesAdapter"
    }
}
