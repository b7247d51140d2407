/*
 * Narrows a list of HxProcedure records for ProceduresAdapter through android.widget.Filter.
 * performFiltering builds the result on the filter's worker thread, and publishResults passes it
 * to the adapter sorted newest first. The constraint must name a Constants.Filter value. Only
 * DateFiltered removes entries: it keeps those dated after now minus globalSortValue months. Any
 * other choice, or an empty constraint, passes every entry through.
 */
package com.valdanix.ibb.summary.filters

import android.widget.Filter
import com.valdanix.ibb.api.models.HxProcedure
import com.valdanix.ibb.summary.adapters.ProceduresAdapter
import com.valdanix.ibb.util.Constants
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class CustomProceduresFilter(
    var filterList: List<HxProcedure>,
    var adapter: ProceduresAdapter,
    var globalSortValue: Int,
) : Filter() {

    /**
     * Parses procedure.date; a date not in yyyy-MM-dd form makes parseDateTime throw during
     * filtering.
     */
    private val formatter = DateTimeFormat.forPattern("yyyy-MM-dd")

    override fun performFiltering(constraint: CharSequence): FilterResults {

        val results = FilterResults()

        if (constraint.isNotEmpty()) {
            // valueOf throws IllegalArgumentException unless the constraint text exactly matches a
            // constant name.
            val filterChoice = Constants.Filter.valueOf(constraint.toString())
            val filterPattern = constraint.toString().uppercase(Locale.getDefault())
            val filteredList: MutableList<HxProcedure> = mutableListOf()

            for (procedure in filterList) {
                when (filterChoice) {
                    Constants.Filter.DateFiltered -> {
                        // The parsed date is at midnight and isAfter is strict. With
                        // globalSortValue 3, a procedure on the cut-off day itself is dropped,
                        // because its midnight falls before the cut-off time of day.
                        if (formatter.parseDateTime(procedure.date)
                                .isAfter(DateTime.now().minusMonths(globalSortValue))
                        ) {
                            filteredList.add(procedure)
                        }
                    }
                    else -> {
                        filteredList.add(procedure)
                    }
                }
            }
            results.count = filteredList.size
            results.values = filteredList
        } else {
            // An empty constraint returns the original list itself, with nothing removed.
            results.count = filterList.size
            results.values = filterList
        }
        return results
    }

    override fun publishResults(
        constraint: CharSequence,
        results: FilterResults
    ) {
        // newest procedures first
        adapter.update(sortListByDate(results.values as List<HxProcedure>).toMutableList())
    }

    private fun sortListByDate(list: List<HxProcedure>): List<HxProcedure> {
        // With yyyy-MM-dd strings, descending text order matches newest-first date order.
        return list.sortedByDescending { it.date }
    }
}
