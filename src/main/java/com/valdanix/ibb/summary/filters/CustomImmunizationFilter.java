/*
 * Filters immunizations for ImmunizationsAdapter using android.widget.Filter. performFiltering
 * decides which immunizations remain, and publishResults sorts them by serviced period and calls
 * adapter.update. The constraint names a Constants.Filter constant. DateFiltered keeps
 * immunizations whose serviced period ended within the last globalSortValue months, and any other
 * constant keeps them all. A null or empty constraint returns the source list. publishResults
 * casts the same list first to ArrayList of SortableServicedPeriod and then to ArrayList of
 * Immunization, and both unchecked casts test only that it is an ArrayList.
 */
package com.valdanix.ibb.summary.filters;

import android.widget.Filter;

import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.SortableServicedPeriod;
import com.valdanix.ibb.summary.adapters.ImmunizationsAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomImmunizationFilter extends Filter {

    ImmunizationsAdapter adapter;
    List<Immunization> filterList;
    MedicareParserUtils parserUtils;
    /**
     * Date window in months under DateFiltered; with 12, an immunization that ended fourteen
     * months ago is left out.
     */
    int globalSortValue;

    public CustomImmunizationFilter(List<Immunization> filterList, ImmunizationsAdapter adapter, int globalSortValue){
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
            // Any constraint that is not exactly a Constants.Filter constant name makes valueOf
            // throw IllegalArgumentException.
            Constants.Filter currentFilter = Constants.Filter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<Immunization> filteredImmunizations = new ArrayList<>();

            //Item to filter
            Immunization immunizationItem;
            //Loop inside our items list
            for(int i = 0; i < filterList.size(); i++){
                immunizationItem = filterList.get(i);
                if(currentFilter == Constants.Filter.DateFiltered){
                    // The serviced period end must be strictly after now minus globalSortValue
                    // months for the item to stay.
                    if(parserUtils.createDateTime(immunizationItem.getServicedPeriod().end).isAfter(DateTime.now().minusMonths(globalSortValue))) {
                        filteredImmunizations.add(immunizationItem);
                    }
                } else {
                    filteredImmunizations.add(immunizationItem);
                }
            }
            //Set results
            results.count = filteredImmunizations.size();
            results.values = filteredImmunizations;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            // The source list is published as is, not copied, so it must be an ArrayList at
            // runtime.
            results.values = filterList;
        }

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        (parserUtils).sortByServicedPeriod((ArrayList<SortableServicedPeriod>) results.values);
        //Set immunizations
        adapter.update((ArrayList<Immunization>) results.values);
    }
}
