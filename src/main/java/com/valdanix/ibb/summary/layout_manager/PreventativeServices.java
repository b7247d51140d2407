/*
 * Settings-only layout for preventative services that remembers whether the all-items view or the
 * date-filtered view is selected, saving each choice to shared preferences. Sorting, item updates
 * and row refreshes do nothing here, and setItems only keeps the listener.
 */
package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.util.Constants;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PreventativeServices extends BaseAllItemsDateFilteredLayout {
    private static final String TAG = "PreventativeServices";


    private SummaryButton.SummaryButtonListener listener;

    private DateTimeFormatter newDtf = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Starts as All until createDefaultFilter loads the stored choice or a filter method changes
     * it.
     */
    private Constants.Filter filter = Constants.Filter.All;

    public PreventativeServices(Context context) {
        super(context);
        init(context);
    }

    public PreventativeServices(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreventativeServices(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void filterAll() {
        // Only records and persists the choice; nothing is redrawn, since updateItems is empty.
        filter = Constants.Filter.All;
        api.getSharedPreferencesUtils().savePreventativeServicesFilter(filter);
    }

    @Override
    public Constants.Filter createDefaultFilter() {
        // Returns the persisted filter and caches it in the field.
        filter = api.getSharedPreferencesUtils().getPreventativeServicesFilter();
        return filter;
    }

    @Override
    public void filterByDate() {
        filter = Constants.Filter.DateFiltered;
        api.getSharedPreferencesUtils().savePreventativeServicesFilter(filter);
    }

    @Override
    public void reSort(Constants.GlobalSortType globalSortType) {

    }

    @Override
    public void updateItems() {

    }

    @Override
    public void refreshAdapter(int row) {

    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    @Override
    public void setItems(SummaryButtonData summaryButtonData, SummaryButton.SummaryButtonListener listener) {
        Bundle bundle = summaryButtonData.bundle;
        // Only the listener is kept; no items are loaded.
        this.listener = listener;
    }


}
