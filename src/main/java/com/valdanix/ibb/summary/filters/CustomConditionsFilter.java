/*
 * Filters deduplicated condition rows for ConditionsAdapter, using the full, non-deduplicated
 * condition list to decide whether each condition is present. performFiltering keeps a row when
 * its billable period ends within the last globalSortValue months. The row's hash must also match
 * an entry in notDeduplicated whose present flag fits the Constants.UsageFilter named by the
 * constraint. publishResults passes both the full list and the filtered rows to the adapter,
 * without sorting. A null or empty constraint skips every check and republishes filterList.
 */
package com.valdanix.ibb.summary.filters;

import android.util.Log;
import android.widget.Filter;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.summary.adapters.ConditionsAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomConditionsFilter extends Filter {

    static private final String TAG = "CustomConditionsFilter";

    ConditionsAdapter adapter;
    private List<DeduplicatedCondition> filterList;
    /**
     * Source of the present flag for each deduplicated row; it is also passed to the adapter on
     * every publish.
     */
    private List<Condition> notDeduplicated;
    MedicareParserUtils parserUtils;
    int globalSortValue;

    public CustomConditionsFilter(List<Condition> notDeduplicated, List<DeduplicatedCondition> filterList, ConditionsAdapter adapter, int globalSortValue){
        this.adapter = adapter;
        this.filterList = filterList;
        this.parserUtils = new MedicareParserUtils();
        this.globalSortValue = globalSortValue;
        this.notDeduplicated = notDeduplicated;
    }

    //FILTERING OCURS
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        //Check constraint validity
        if(constraint != null && constraint.length() > 0){
            // The constraint must equal a UsageFilter constant name such as Current, Past or All,
            // or valueOf throws IllegalArgumentException.
            Constants.UsageFilter currentFilter = Constants.UsageFilter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<DeduplicatedCondition> filteredConditions = new ArrayList<>();

            //Item to filter
            DeduplicatedCondition conditionItem;
            //Loop inside our items list

            for(int i = 0; i < filterList.size(); i++){
                conditionItem = filterList.get(i);

                if(parserUtils.createDateTime(conditionItem.getBillablePeriod().end).isAfter(DateTime.now().minusMonths(globalSortValue))) {
                    // indexOf compares using the HashCondition's equals and returns the first
                    // match. When several full conditions share a hash, only the first one decides
                    // the row, and each lookup scans the whole list.
                    int index = notDeduplicated.indexOf(new HashCondition(conditionItem.getHash()));
                    if(index == -1){
                        // A row with no matching full condition is dropped under every filter, All
                        // included.
                        continue;
                    }
                    Condition condition = notDeduplicated.get(index);
                    String conditionPresent = condition.getConditionPresent();
                    // With globalSortValue 12, a row that ended three months ago and whose matched
                    // condition is TRUE passes under Current and All but not under Past.
                    if (currentFilter == Constants.UsageFilter.Current && conditionPresent.equals(HMContext.TRUE)) {
                        filteredConditions.add(conditionItem);
                    } else if (currentFilter == Constants.UsageFilter.Past && conditionPresent.equals(HMContext.FALSE)) {
                        filteredConditions.add(conditionItem);
                    } else if (currentFilter == Constants.UsageFilter.All) {
                        filteredConditions.add(conditionItem);

                    }
                }
            }
            //Set results
            results.count = filteredConditions.size();
            results.values = filteredConditions;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            results.values = filterList;
        }
        Log.d(TAG, "results ="+results.count);

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        //Set conditions
        adapter.update(notDeduplicated, (List<DeduplicatedCondition>) results.values);
    }
}
