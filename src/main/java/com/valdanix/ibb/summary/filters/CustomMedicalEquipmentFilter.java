/*
 * Filters medical equipment entries for MedicalEquipmentAdapter through android.widget.Filter.
 * performFiltering chooses entries, and publishResults sorts them by serviced period and passes
 * them to adapter.update. When the constraint names Constants.Filter.DateFiltered, only equipment
 * whose serviced period ended within the last globalSortValue months is kept. Any other Filter
 * constant keeps every entry, and a null or empty constraint republishes the full list.
 */
package com.valdanix.ibb.summary.filters;

import android.widget.Filter;

import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.MedicalEquipment;
import com.valdanix.ibb.summary.medical_history.adapters.MedicalEquipmentAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomMedicalEquipmentFilter extends Filter {

    MedicalEquipmentAdapter adapter;
    List<MedicalEquipment> filterList;
    MedicareParserUtils parserUtils;
    /**
     * Number of months kept under DateFiltered; with 6, equipment whose serviced period ended five
     * months ago stays and eight months ago goes.
     */
    int globalSortValue;

    public CustomMedicalEquipmentFilter(List<MedicalEquipment> filterList, MedicalEquipmentAdapter adapter, int globalSortValue) {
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
            // The constraint must be exactly a Constants.Filter constant name; otherwise valueOf
            // throws IllegalArgumentException.
            Constants.Filter currentFilter = Constants.Filter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<MedicalEquipment> filteredMedicalEquipment = new ArrayList<>();

            //Item to filter
            MedicalEquipment medicalEquipmentItem;
            //Loop inside our items list
            for (int i = 0; i < filterList.size(); i++) {
                medicalEquipmentItem = filterList.get(i);
                if(currentFilter == Constants.Filter.DateFiltered){
                    // The comparison is strict, so equipment whose serviced period ends exactly at
                    // the cutoff is removed.
                    if(parserUtils.createDateTime(medicalEquipmentItem.getServicedPeriod().end).isAfter(DateTime.now().minusMonths(globalSortValue))) {
                        filteredMedicalEquipment.add(medicalEquipmentItem);
                    }
                } else {
                    filteredMedicalEquipment.add(medicalEquipmentItem);
                }
            }
            //Set results
            results.count = filteredMedicalEquipment.size();
            results.values = filteredMedicalEquipment;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            // filterList is published directly rather than copied, so it must be an ArrayList for
            // the cast in publishResults.
            results.values = filterList;
        }

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        (parserUtils).sortByServicedPeriod((ArrayList<MedicalEquipment>) results.values);
        //Set medicalEquipment
        adapter.update((ArrayList<MedicalEquipment>) results.values);
    }
}
