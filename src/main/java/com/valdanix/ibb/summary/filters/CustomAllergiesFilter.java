/*
 * Filters allergy records for AllergiesAdapter in the two android.widget.Filter stages.
 * performFiltering builds a result list from filterList, and publishResults sorts that list by
 * billable period and passes it to adapter.update. The constraint must name a
 * Constants.UsageFilter constant, which selects current, past or all allergies. Each kept allergy
 * must also have a billable period ending within the last globalSortValue months. A null or empty
 * constraint skips both checks and republishes the whole source list.
 */
package com.valdanix.ibb.summary.filters;

import android.util.Log;
import android.widget.Filter;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.SortableBillablePeriod;
import com.valdanix.ibb.summary.adapters.AllergiesAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomAllergiesFilter extends Filter {

    static private final String TAG = "CustomAllergiesFilter";

    AllergiesAdapter adapter;
    List<Allergy> filterList;
    MedicareParserUtils parserUtils;
    /**
     * Width of the date window in months; with 6, an allergy whose billable period ended seven
     * months ago is dropped and one that ended five months ago is kept.
     */
    int globalSortValue;

    public CustomAllergiesFilter(List<Allergy> filterList, AllergiesAdapter adapter, int globalSortValue){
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
            // valueOf needs the exact constant name, such as Current, Past or All, and throws
            // IllegalArgumentException for any other text.
            Constants.UsageFilter currentFilter = Constants.UsageFilter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<Allergy> filteredAllergies = new ArrayList<>();

            //Item to filter
            Allergy allergyItem;
            //Loop inside our items list
            for(int i = 0; i < filterList.size(); i++){
                allergyItem = filterList.get(i);

                // isAfter is strict, so an end date exactly at the cutoff is excluded; the date
                // check runs before the usage check for every item.
                if(parserUtils.createDateTime(allergyItem.getBillablePeriod().end).isAfter(DateTime.now().minusMonths(globalSortValue))) {
                    // Because && short-circuits, getConditionPresent is read only for Current and
                    // Past, so a flag that is neither TRUE nor FALSE shows up only under All.
                    if (currentFilter == Constants.UsageFilter.Current && allergyItem.getConditionPresent().equals(HMContext.TRUE)) {
                        filteredAllergies.add(allergyItem);
                    } else if (currentFilter == Constants.UsageFilter.Past && allergyItem.getConditionPresent().equals(HMContext.FALSE)) {
                        filteredAllergies.add(allergyItem);
                    } else if (currentFilter == Constants.UsageFilter.All) {
                        filteredAllergies.add(allergyItem);
                    }
                }
            }
            //Set results
            results.count = filteredAllergies.size();
            results.values = filteredAllergies;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            // The source list itself is returned, not a new list, and publishResults casts it to
            // ArrayList, so filterList must be an ArrayList at runtime.
            results.values = filterList;
        }
        Log.d(TAG, "results ="+results.count);

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        (parserUtils).sortByBillablePeriod((ArrayList<SortableBillablePeriod>) results.values);
        //Set allergies
        adapter.update((ArrayList<Allergy>) results.values);
    }
}
