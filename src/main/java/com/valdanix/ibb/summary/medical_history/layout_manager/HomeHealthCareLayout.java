/*
 * Shows home health care records, newest billable period first, in a vertical RecyclerView with a
 * saved date filter, and opens an edit dialog when a row is tapped. setItems stores the button
 * listener and calls updateItems. That method builds a new adapter, sorts the shared records list,
 * hands the list to the adapter and reapplies the current filter. filterAll and filterByDate save
 * their choice to shared preferences and refilter the existing adapter, so they must follow an
 * updateItems call. Dialog edits return through a listener that redraws one row, while
 * refreshAdapter redraws all of them.
 */
package com.valdanix.ibb.summary.medical_history.layout_manager;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.layout_manager.BaseAllItemsDateFilteredLayout;
import com.valdanix.ibb.summary.listeners.HomeHealthCareLayoutListener;
import com.valdanix.ibb.summary.medical_history.adapters.HomeHealthCareAdapter;
import com.valdanix.ibb.summary.medical_history.dialogs.HomeHealthCareDialog;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

import java.util.ArrayList;

public class HomeHealthCareLayout extends BaseAllItemsDateFilteredLayout implements HomeHealthCareLayoutListener {
    private static final String TAG = "HomeHealthCareLayout";
    private MedicareParserUtils parserUtils;
    private RecyclerView recyclerView;
    private HomeHealthCareAdapter adapter;
    /**
     * Holds the active filter. It defaults to All, createDefaultFilter replaces it with the saved
     * preference, and updateItems applies it to every new adapter.
     */
    private Constants.Filter filter = Constants.Filter.All;
    private SummaryButton.SummaryButtonListener summaryButtonListener;

    public HomeHealthCareLayout(Context context) {
        super(context);
        // init runs after the superclass constructor in all three constructors, so the recycler is
        // attached before any items are set.
        init(context);
    }

    public HomeHealthCareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomeHealthCareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void reSort(Constants.GlobalSortType type) {
        // The requested sort type is not used; the list is rebuilt and sorted again the same way
        // through updateItems.
        updateItems();
    }

    @Override
    public void filterAll() {
        filter = Constants.Filter.All;
        // The choice is persisted before the adapter is filtered, so it survives a rebuild. The
        // adapter is null until updateItems has been called.
        api.getSharedPreferencesUtils().saveHomeHealthCareFilter(filter);
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public Constants.Filter createDefaultFilter() {
        // Assigns the field as it returns, so a saved DateFiltered choice becomes the filter the
        // next updateItems applies.
        return filter = api.getSharedPreferencesUtils().getHomeHealthCareFilter();
    }

    @Override
    public void filterByDate() {
        filter = Constants.Filter.DateFiltered;
        api.getSharedPreferencesUtils().saveHomeHealthCareFilter(filter);
        // The filter constraint is the enum's name, for example "DateFiltered", which the
        // adapter's Filter matches on.
        adapter.getFilter().filter(filter.name());
    }

    public void init(Context context) {
        super.init(context);
        parserUtils = new MedicareParserUtils();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        // Inflated with a null root and then added with addView, so this layout becomes the
        // recycler's parent.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.diagnostics_test_recycler, null);
        recyclerView.setLayoutManager(mLayoutManager);
        addView(recyclerView);
    }

    // Sort the list in descending order by billable period.
    private void sortDescending(ArrayList homeHealthCareList) {
        // Takes a raw ArrayList, so element types are not checked here. Nothing is returned, so
        // any reordering has to happen in the list object that updateItems passes to the adapter
        // next.
        parserUtils.sortByBillablePeriod(homeHealthCareList);
    }

    // Fires when a card row in the recycler view is clicked
    // Will open a dialog to allow users to view/edit a bit more data here.
    @Override
    public void onRowClicked(HomeHealthCare homeHealthCare, int row) {
        Log.d(TAG, "onClick: Row has been clicked");

        HomeHealthCareDialog dialog = HomeHealthCareDialog.newInstance();
        dialog.setListener(new HomeHealthCareDialog.Listener() {
            @Override
            public void onDataChanged(int row) {
                updateRow(row);
            }
        });

        // Clears any dialog left under this tag before showing a new one, so fast repeated taps
        // open just one. The cast requires the host context to be an AppCompatActivity.
        api.getUtil().removeFragment(((AppCompatActivity)getMyContext()).getSupportFragmentManager(), "home_health_care_dialog");
        FragmentManager fragmentManager = ((AppCompatActivity)getMyContext()).getSupportFragmentManager();
        Bundle args = new Bundle();
        // The dialog gets the tapped record and its position under these keys, and later reports
        // that position to onDataChanged.
        args.putParcelable("key_data", homeHealthCare);
        args.putInt("key_row", row);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "home_health_care_dialog");
    }

    @Override
    public void setItems(SummaryButtonData data, SummaryButton.SummaryButtonListener summaryButtonListener) {
        // Saved first because updateItems passes this listener into the adapter constructor; the
        // data parameter is ignored.
        this.summaryButtonListener = summaryButtonListener;
        updateItems();
    }

    @Override
    public void updateItems() {
        // Each rebuild makes a fresh adapter; the decoration is only added the first time.
        adapter = new HomeHealthCareAdapter(api, getMyContext(), summaryButtonListener, this);
        Decorator decoration = new Decorator(getMyContext(), R.drawable.decorator_separator_home_health_care);

        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(decoration);
        }
        recyclerView.setAdapter(adapter);

        // Sort descending
        sortDescending(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHomeHealthCareList());

        // The list is fetched again after sorting, and because it is the same records list, the
        // adapter sees the sorted order.
        adapter.update(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHomeHealthCareList());

        // Reapplies the remembered filter so the new adapter does not fall back to showing every
        // record.
        adapter.getFilter().filter(filter.name());
    }

    // Update the rows text by passing in the row number of interest.
    private void updateRow(int row) {
        adapter.notifyItemChanged(row);
    }

    @Override
    public void refreshAdapter(int row) {
        // Ignores the row argument and redraws every row, unlike updateRow, which redraws one
        // position.
        adapter.notifyDataSetChanged();
    }
}
