/*
 * Filters imaging studies for ImagingStudiesAdapter through android.widget.Filter.
 * performFiltering selects studies, and publishResults sorts them by serviced period before
 * updating the adapter. The constraint names a Constants.Filter constant: DateFiltered keeps
 * studies whose serviced period ended within the last globalSortValue months, and any other
 * constant keeps all of them. A null or empty constraint republishes filterList untouched.
 */
package com.valdanix.ibb.summary.filters;

import android.widget.Filter;

import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.summary.adapters.ImagingStudiesAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomImagingStudiesFilter extends Filter {

    ImagingStudiesAdapter adapter;
    List<ImagingStudy> filterList;
    MedicareParserUtils parserUtils;
    /**
     * Months reaching back from now under DateFiltered; with 3, a study ending two months ago is
     * shown and one ending four months ago is hidden.
     */
    int globalSortValue;

    public CustomImagingStudiesFilter(List<ImagingStudy> filterList, ImagingStudiesAdapter adapter, int globalSortValue){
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
            // valueOf needs the exact Constants.Filter constant name and throws
            // IllegalArgumentException for anything else.
            Constants.Filter currentFilter = Constants.Filter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<ImagingStudy> filteredImagingStudies = new ArrayList<>();

            //Item to filter
            ImagingStudy imagingStudyItem;
            //Loop inside our items list
            for(int i = 0; i < filterList.size(); i++){
                imagingStudyItem = filterList.get(i);
                if(currentFilter == Constants.Filter.DateFiltered){
                    // Uses the serviced period end, not a billable period, with a strict
                    // comparison, so a study ending exactly at the cutoff is dropped.
                    if(parserUtils.createDateTime(imagingStudyItem.getServicedPeriod().end).isAfter(DateTime.now().minusMonths(globalSortValue))) {
                        filteredImagingStudies.add(imagingStudyItem);
                    }
                } else {
                    filteredImagingStudies.add(imagingStudyItem);
                }
            }
            //Set results
            results.count = filteredImagingStudies.size();
            results.values = filteredImagingStudies;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            // Returns filterList itself, which must therefore be an ArrayList for the cast in
            // publishResults.
            results.values = filterList;
        }

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        (parserUtils).sortByServicedPeriod((ArrayList<ImagingStudy>) results.values);
        //Set imagingStudies
        adapter.update((ArrayList<ImagingStudy>) results.values);
    }
}
