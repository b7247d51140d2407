/*
 * Filters deduplicated medication rows for MedicationsAdapter, using the full, non-deduplicated
 * medication list to decide whether each medication is in use. performFiltering keeps a row when
 * its serviced date is within the last globalSortValue months. The row's hash must also match an
 * entry in notDeduplicated whose in-use flag fits the Constants.UsageFilter named by the
 * constraint. publishResults passes both the full list and the kept rows to the adapter, without
 * sorting. A null or empty constraint skips all checks and republishes filterList.
 */
package com.valdanix.ibb.summary.filters;

import android.util.Log;
import android.widget.Filter;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.summary.adapters.MedicationsAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomMedicationsFilter extends Filter {

    static private final String TAG = "CustomMedicationsFilter";

    private MedicationsAdapter adapter;
    private List<DeduplicatedMedication> filterList;
    /**
     * Full medication list holding the in-use flag for each deduplicated row; it is also given to
     * the adapter on every publish.
     */
    private List<Medication> notDeduplicated;
    MedicareParserUtils parserUtils;
    int globalSortValue;

    public CustomMedicationsFilter(List<Medication> notDeduplicated, List<DeduplicatedMedication> filterList, MedicationsAdapter adapter, int globalSortValue){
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
            // valueOf needs an exact UsageFilter constant name, such as Current, Past or All, and
            // throws IllegalArgumentException otherwise.
            Constants.UsageFilter currentFilter = Constants.UsageFilter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<DeduplicatedMedication> filteredMedications = new ArrayList<>();

            //Item to filter
            DeduplicatedMedication medicationItem;
            //Loop inside our items list
            for(int i = 0; i < filterList.size(); i++){
                medicationItem = filterList.get(i);

                // Unlike the other filters, this compares a single serviced date rather than a
                // period end, and strictly, so a date exactly at the cutoff is excluded.
                if(parserUtils.createDateTime(medicationItem.getServicedDate()).isAfter(DateTime.now().minusMonths(globalSortValue))) {

                    // indexOf relies on HashMedication's equals and returns the first match, so
                    // only the first full medication with that hash decides the row; each lookup
                    // scans the whole list.
                    int index = notDeduplicated.indexOf(new HashMedication(medicationItem.getHash()));
                    if(index == -1){
                        // A row with no matching full medication is skipped under every filter,
                        // including All.
                        continue;
                    }
                    Medication notDeduplicatedMedication = notDeduplicated.get(index);
                    // With globalSortValue 6, a row serviced two months ago whose matched
                    // medication is TRUE appears under Current and All but not under Past; a flag
                    // that is neither TRUE nor FALSE appears only under All.
                    if (currentFilter == Constants.UsageFilter.Current && notDeduplicatedMedication.getInUse().equals(HMContext.TRUE)) {
                        filteredMedications.add(medicationItem);
                    } else if (currentFilter == Constants.UsageFilter.Past && notDeduplicatedMedication.getInUse().equals(HMContext.FALSE)) {
                        filteredMedications.add(medicationItem);
                    } else if (currentFilter == Constants.UsageFilter.All) {
                        filteredMedications.add(medicationItem);

                    }
                }
            }
            //Set results
            results.count = filteredMedications.size();
            results.values = filteredMedications;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            // The deduplicated source list is republished as is; the adapter receives it together
            // with notDeduplicated.
            results.values = filterList;
        }
        Log.d(TAG, "results ="+results.count);

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        //Set medications
        adapter.update(notDeduplicated, (List<DeduplicatedMedication>) results.values);
    }
}
