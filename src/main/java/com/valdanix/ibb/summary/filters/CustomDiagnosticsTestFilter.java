/*
 * Filters diagnostic tests for DiagnosticTestsAdapter through android.widget.Filter.
 * performFiltering selects items on a worker thread, and publishResults sorts them by serviced
 * period and updates the adapter. The constraint names a Constants.Filter constant: DateFiltered
 * keeps tests whose serviced period ended within the last globalSortValue months, and any other
 * constant keeps every test. A null or empty constraint returns the source list unchanged.
 */
package com.valdanix.ibb.summary.filters;

import android.widget.Filter;

import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.summary.adapters.DiagnosticTestsAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CustomDiagnosticsTestFilter extends Filter {

    DiagnosticTestsAdapter adapter;
    List<DiagnosticTest> filterList;
    MedicareParserUtils parserUtils;
    /**
     * Months of history kept under DateFiltered; with 3, a test that ended two months ago stays
     * and one that ended four months ago is removed.
     */
    int globalSortValue;

    public CustomDiagnosticsTestFilter(List<DiagnosticTest> filterList, DiagnosticTestsAdapter adapter, int globalSortValue){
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
            // Throws IllegalArgumentException unless the constraint is exactly a Constants.Filter
            // constant name.
            Constants.Filter currentFilter = Constants.Filter.valueOf(String.valueOf(constraint));
            //Change to uppercase
            constraint = constraint.toString().toUpperCase();

            //Store our filtered list
            ArrayList<DiagnosticTest> filteredDiagnosticTests = new ArrayList<>();

            //Item to filter
            DiagnosticTest diagnosticTestItem;
            //Loop inside our items list
            for(int i = 0; i < filterList.size(); i++){
                diagnosticTestItem = filterList.get(i);
                if(currentFilter == Constants.Filter.DateFiltered){
                    // The serviced period end is used here, not a billable period; isAfter is
                    // strict, so a test ending exactly at the cutoff is left out.
                    if(parserUtils.createDateTime(diagnosticTestItem.getServicedPeriod().end).isAfter(DateTime.now().minusMonths(globalSortValue))) {
                        filteredDiagnosticTests.add(diagnosticTestItem);
                    }
                } else {
                    filteredDiagnosticTests.add(diagnosticTestItem);
                }
            }
            //Set results
            results.count = filteredDiagnosticTests.size();
            results.values = filteredDiagnosticTests;
        } else {
            //No items to search
            //set original
            results.count = filterList.size();
            // The original list is returned as is, so the ArrayList cast in publishResults
            // requires filterList to be an ArrayList at runtime.
            results.values = filterList;
        }

        return results;
    }

    //PUBLISH RESULTS
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        (parserUtils).sortByServicedPeriod((ArrayList<DiagnosticTest>) results.values);
        //Set diagnosticTests
        adapter.update((ArrayList<DiagnosticTest>) results.values);
    }
}
