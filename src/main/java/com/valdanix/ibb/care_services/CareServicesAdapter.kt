/*
 * RecyclerView adapter that shows each care service as an icon loaded with Glide and reports row
 * taps to the listener given by the activity. It keeps three lists: items is what is shown,
 * careServices is the full list that the search filter matches against, and myCareServices is
 * passed along on every update. The filter builds a new list from careServices and pushes it back
 * through update, which redraws all rows, so search finds nothing until setServicesList has been
 * called.
 */
package com.valdanix.ibb.care_services

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.Api
import java.util.Locale

class CareServicesAdapter(
        val context: Context,
        val width: Int,
        val api: Api,
        val listener: CareServices.ServicesListener
) : RecyclerView.Adapter<CareServicesAdapter.ViewHolder>(), Filterable {

    companion object {
        private val TAG = CareServicesAdapter::class.java.simpleName
    }

    interface Listener {
        fun onSuccess()
        fun onFailure()
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * The rows currently shown; update replaces this list wholesale, both on load and after each
     * filter.
     */
    private var items = mutableListOf<CareService>()
    private var myCareServices = mutableListOf<CareService>()
    /**
     * The full list that the filter searches; it stays empty until setServicesList is called.
     */
    private var careServices = arrayListOf<CareService>()

    /**
     * Stores the given lists as passed instead of copying them, then redraws every row.
     */
    fun update(myCareServices: MutableList<CareService>, items: MutableList<CareService>) {
        this.items = items
        this.myCareServices = myCareServices
        this.notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflater.inflate(R.layout.care_services_list_row, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Runs each time a row scrolls into view; the click listener is set again each time so it
     * always reports the service at this position.
     */
    override fun onBindViewHolder(holder: CareServicesAdapter.ViewHolder, position: Int) {
        val careService = items[position]

        val imageUrl = items[position].icon
        Log.d(TAG, "position $position -- image url = ${items[position].icon}")

        val options = RequestOptions()
        val logoView = holder.itemView.findViewById<ImageView>(R.id.logo_iv)
        val itemView = holder.itemView.findViewById<View>(R.id.root)

        // Loads the icon URL into the row's logo view with default request options.
        Glide.with(context)
                .setDefaultRequestOptions(options)
                .load(imageUrl)
                .into(logoView)

        itemView.setOnClickListener {
            listener.onCareServiceSelected(careService)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getFilter(): Filter {
       return object : Filter() {
           var filteredList = mutableListOf<CareService>()
           /**
            * Case-insensitive prefix match on displayName over the full list, using the default
            * locale; for example, "ca" keeps "Cardio" but not "Oncall". A blank query brings back
            * the whole list.
            */
           override fun performFiltering(constraints: CharSequence): FilterResults {

               if(constraints.toString().isNullOrBlank()) {
                   filteredList = careServices
               } else {
                   val temp = mutableListOf<CareService>()
                   for(c in careServices) {
                       if(c.displayName.lowercase(Locale.getDefault()).startsWith(constraints.toString().lowercase(Locale.getDefault()))) {
                           temp.add(c)
                       }
                   }
                   filteredList = temp
               }
               val results = FilterResults()
               results.values = filteredList
               return results
           }

           /**
            * Shows the computed list through update and keeps the current myCareServices.
            */
           override fun publishResults(constraint: CharSequence, results: FilterResults) {
               filteredList = results.values as MutableList<CareService>
               this@CareServicesAdapter.update(myCareServices, filteredList)
           }

       }
    }

    fun setServicesList (careServices: ArrayList<CareService>) {
        this.careServices = careServices
    }

}
