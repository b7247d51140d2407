/*
 * Narrows the ER visit list shown by ErVisitsAdapter. performFiltering picks items, and
 * publishResults sorts them by billable period and hands them to the adapter. A constraint naming
 * Constants.Filter.DateFiltered keeps only visits whose billable period ended within the last
 * globalSortValue months, and any other Filter constant keeps all visits. A null or empty
 * constraint republishes the original list.
 */
package com.valdanix.ibb.summary.filters;

import android.widget.Filter;

import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.summary.medical_history.adapters.ErVisitsAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomErVisitsFilter extends Filter {

    ErVisitsAdapter adapter;
    List<ErVisit> filterList;
    MedicareParserUtils parserUtils;
    /**
     * Size of the DateFiltered window in months; with 12, a visit that ended eleven months ago is
     * kept and one that ended thirteen months ago is not.
     */
    int globalSortValue;

    public CustomErVisitsFilter(List<ErVisit> filterList, ErVisitsAdapter adapter, int globalSortValue){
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
            // valueOf accepts only an exact Constants.Filter constant name and throws otherwise.
            Constants.Filter currentFilter = Constants.Filter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<ErVisit> filteredErVisits = new ArrayList<>();

            //Item to filter
            ErVisit erVisitItem;
            //Loop inside our items list
            for(int i = 0; i < filterList.size(); i++){
                erVisitItem = filterList.get(i);
                if(currentFilter == Constants.Filter.DateFiltered){
                    // The comparison is strict, so a visit ending exactly at now minus
                    // globalSortValue months is excluded.
                    if(parserUtils.createDateTime(erVisitItem.getBillablePeriod().end).isAfter(DateTime.now().minusMonths(globalSortValue))) {
                        filteredErVisits.add(erVisitItem);
                    }
                } else {
                    filteredErVisits.add(erVisitItem);
                }
            }
            //Set results
            results.count = filteredErVisits.size();
            results.values = filteredErVisits;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            // filterList itself, not a new list, becomes the result, so it must be an ArrayList
            // for the cast in publishResults.
            results.values = filterList;
        }

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        (parserUtils).sortByBillablePeriod((ArrayList<ErVisit>) results.values);
        //Set erVisits
        adapter.update((ArrayList<ErVisit>) results.values);
    }
}
