/*
 * Filters a list of outpatient visits for a RecyclerView adapter, using the name of a
 * Constants.Filter constant as the constraint. Android's Filter runs performFiltering on a worker
 * thread; it keeps either every visit or only the visits whose billable period ended within the
 * last globalSortValue months. publishResults then hands the kept list to the adapter on the UI
 * thread. The source list is never changed, so each new constraint starts again from the full
 * list.
 */
package com.valdanix.ibb.summary.filters;

import android.widget.Filter;

import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.OutpatientVisit;
import com.valdanix.ibb.summary.medical_history.adapters.OutpatientVisitsAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

//filter class
public class CustomOutpatientVisitsFilter extends Filter {

    OutpatientVisitsAdapter adapter;
    List<OutpatientVisit> filterList;
    MedicareParserUtils parserUtils;
    int globalSortValue;


    public CustomOutpatientVisitsFilter(List<OutpatientVisit> filterList, OutpatientVisitsAdapter adapter, int globalSortValue) {
        this.adapter = adapter;
        this.filterList = filterList;
        parserUtils = new MedicareParserUtils();
        this.globalSortValue = globalSortValue;
    }


    //FILTERING OCCURS
    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        FilterResults results = new FilterResults();

        // The constraint must be the exact name of a Constants.Filter constant; valueOf throws
        // IllegalArgumentException for any other text.
        Constants.Filter filterValue = Constants.Filter.valueOf(String.valueOf(charSequence));

        //CHECK CONSTRAINT VALIDITY
        if(charSequence != null && charSequence.length() > 0) {
            //CHANGE TO UPPER
            charSequence = charSequence.toString().toUpperCase();

            //STORE OUR FILTERED VISITS
            List<OutpatientVisit> filteredOutpatientVisits = new ArrayList<>();

            for(OutpatientVisit outpatientVisit: filterList) {
                //Keep only visits that ended within the last globalSortValue months
                if (filterValue == Constants.Filter.DateFiltered) {
                    DateTime visitDate = parserUtils.createDateTime(outpatientVisit.getBillablePeriod().end);
                    // The cutoff is strict. With globalSortValue 6, a visit that ended five months
                    // ago is kept and one that ended seven months ago is dropped. A visit ending
                    // exactly six months ago, to the millisecond, is also dropped because isAfter
                    // excludes equality.
                    if (visitDate.isAfter(DateTime.now().minusMonths(globalSortValue))) {
                        filteredOutpatientVisits.add(outpatientVisit);
                    }
                } else {
                    // Any filter other than DateFiltered keeps every visit, regardless of its
                    // dates.
                    filteredOutpatientVisits.add(outpatientVisit);
                }
            }

            results.count = filteredOutpatientVisits.size();
            results.values = filteredOutpatientVisits;
        }
        else {

            results.count = filterList.size();
            results.values = filterList;

        }
        return results;
    }


    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        adapter.update((ArrayList) filterResults.values);
    }


}
