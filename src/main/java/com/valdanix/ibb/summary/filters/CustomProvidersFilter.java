/*
 * Filters providers for the providers adapter by their in-use flag, using the name of a
 * Constants.UsageFilter constant as the constraint. performFiltering runs on Filter's worker
 * thread and builds a new list from the untouched source list. publishResults passes that list to
 * the adapter's update on the UI thread, so switching filters always works from the full list.
 */
package com.valdanix.ibb.summary.filters;

import android.widget.Filter;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.summary.adapters.ProvidersAdapter;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;

//filter class
public class CustomProvidersFilter extends Filter {

    ProvidersAdapter adapter;
    List<Provider> filterList;
    MedicareParserUtils parserUtils;
    int globalSortValue;


    public CustomProvidersFilter(List<Provider> filterList, ProvidersAdapter adapter, int globalSortValue) {
        this.adapter = adapter;
        this.filterList = filterList;
        parserUtils = new MedicareParserUtils();
        this.globalSortValue = globalSortValue;
    }


    //FILTERING OCCURS
    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        FilterResults results = new FilterResults();

        // Only the exact names of UsageFilter constants are accepted; valueOf throws
        // IllegalArgumentException for anything else.
        Constants.UsageFilter filterValue = Constants.UsageFilter.valueOf(String.valueOf(charSequence));

        //CHECK CONSTRAINT VALIDITY
        if(charSequence != null && charSequence.length() > 0) {
            //CHANGE TO UPPER
            charSequence = charSequence.toString().toUpperCase();

            //STORE OUR FILTERED PROVIDERS
            List<Provider> filteredProviders = new ArrayList<>();

            for(Provider provider: filterList) {
                //Match the provider's in-use flag against the selected filter
                if (filterValue == Constants.UsageFilter.Current) {
                    // Current keeps providers whose flag equals HMContext.TRUE, and Past keeps
                    // those equal to HMContext.FALSE. A provider with any other flag value shows
                    // up only under All.
                    if (provider.getInUse().equals(HMContext.TRUE)) {
                        filteredProviders.add(provider);
                    }
                } else if (filterValue == Constants.UsageFilter.Past) {
                    if (provider.getInUse().equals(HMContext.FALSE)) {
                        filteredProviders.add(provider);
                    }
                } else if (filterValue == Constants.UsageFilter.All) {
                    // All keeps every provider, so its count equals filterList's size. A
                    // UsageFilter constant not checked in this chain would leave the result empty.
                    filteredProviders.add(provider);
                }
            }

            results.count = filteredProviders.size();
            results.values = filteredProviders;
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
        adapter.update((List) filterResults.values);
    }


}
