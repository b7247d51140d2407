/*
 * Filters hospitalizations for HospitalizationsAdapter via android.widget.Filter. performFiltering
 * chooses items from filterList, and publishResults sorts the chosen list by billable period and
 * sends it to adapter.update. With the Constants.Filter constant DateFiltered as constraint, only
 * stays whose billable period ended within the last globalSortValue months remain. Any other
 * Filter constant keeps all stays, and a null or empty constraint republishes the original list.
 */
package com.valdanix.ibb.summary.filters;

import android.widget.Filter;

import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Hospitalization;
import com.valdanix.ibb.summary.medical_history.adapters.HospitalizationsAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomHospitalizationsFilter extends Filter {

    private HospitalizationsAdapter adapter;
    List<Hospitalization> filterList;
    MedicareParserUtils parserUtils;
    /**
     * Months of history kept under DateFiltered; with 24, a stay that ended two years and one
     * month ago is removed.
     */
    int globalSortValue;

    public CustomHospitalizationsFilter(List<Hospitalization> filterList, HospitalizationsAdapter adapter, int globalSortValue){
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
        if(constraint != null && constraint.length() > 0){
            // Only exact Constants.Filter constant names are accepted; any other constraint makes
            // valueOf throw IllegalArgumentException.
            Constants.Filter currentFilter = Constants.Filter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<Hospitalization> filteredHospitalizations = new ArrayList<>();

            //Item to filter
            Hospitalization hospitalizationItem;
            //Loop inside our items list
            for(int i = 0; i < filterList.size(); i++){
                hospitalizationItem = filterList.get(i);
                if(currentFilter == Constants.Filter.DateFiltered) {
                    // isAfter is strict, so a hospitalization whose billable period ends exactly
                    // at the cutoff is not kept.
                    if (parserUtils.createDateTime(hospitalizationItem.getBillablePeriod().end).isAfter(DateTime.now().minusMonths(globalSortValue))) {
                        filteredHospitalizations.add(hospitalizationItem);
                    }
                } else {
                    filteredHospitalizations.add(hospitalizationItem);
                }
            }
            //Set results
            results.count = filteredHospitalizations.size();
            results.values = filteredHospitalizations;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            // The unfiltered source list is returned without copying, so it must be an ArrayList
            // for the cast in publishResults to succeed.
            results.values = filterList;
        }

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        (parserUtils).sortByBillablePeriod((ArrayList<Hospitalization>) results.values);
        //Set hospitalizations
        adapter.update((ArrayList<Hospitalization>) results.values);
    }
}
