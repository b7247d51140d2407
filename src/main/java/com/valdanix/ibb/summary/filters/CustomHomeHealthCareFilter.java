/*
 * Filters home health care records for HomeHealthCareAdapter in the two android.widget.Filter
 * steps. performFiltering produces the kept items, and publishResults sorts them by billable
 * period before calling adapter.update. The constraint must name a Constants.Filter constant.
 * DateFiltered applies a window of the last globalSortValue months to each record's billable
 * period end, while every other constant lets all records through. A null or empty constraint
 * returns the full source list.
 */
package com.valdanix.ibb.summary.filters;

import android.widget.Filter;

import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.summary.medical_history.adapters.HomeHealthCareAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomHomeHealthCareFilter extends Filter {

    HomeHealthCareAdapter adapter;
    List<HomeHealthCare> filterList;
    MedicareParserUtils parserUtils;
    /**
     * Length of the date window in months; with 6, a record that ended seven months ago is
     * filtered out under DateFiltered.
     */
    int globalSortValue;

    public CustomHomeHealthCareFilter(List<HomeHealthCare> filterList, HomeHealthCareAdapter adapter, int globalSortValue) {
        this.adapter = adapter;
        this.filterList = filterList;
        this.parserUtils = new MedicareParserUtils();
        this.globalSortValue = globalSortValue;
    }

    //FILTERING OCURS
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        //Check constraint validity
        if (constraint != null && constraint.length() > 0) {
            // The constraint text must match a Constants.Filter constant name exactly, or valueOf
            // throws IllegalArgumentException.
            Constants.Filter currentFilter = Constants.Filter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<HomeHealthCare> filteredHomeHealthCare = new ArrayList<>();

            //Item to filter
            HomeHealthCare homeHealthCareItem;
            //Loop inside our items list
            for (int i = 0; i < filterList.size(); i++) {
                homeHealthCareItem = filterList.get(i);
                if(currentFilter == Constants.Filter.DateFiltered){
                    // Keeps the record only when its billable period end is strictly later than
                    // the cutoff, so an end on the cutoff itself is dropped.
                    if(parserUtils.createDateTime(homeHealthCareItem.getBillablePeriod().end).isAfter(DateTime.now().minusMonths(globalSortValue))) {
                        filteredHomeHealthCare.add(homeHealthCareItem);
                    }
                } else {
                    filteredHomeHealthCare.add(homeHealthCareItem);
                }
            }
            //Set results
            results.count = filteredHomeHealthCare.size();
            results.values = filteredHomeHealthCare;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            // The source list object is published directly, so the ArrayList cast in
            // publishResults requires filterList to be an ArrayList.
            results.values = filterList;
        }

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        (parserUtils).sortByBillablePeriod((ArrayList<HomeHealthCare>) results.values);
        //Set homeHealthCare
        adapter.update((ArrayList<HomeHealthCare>) results.values);
    }
}
