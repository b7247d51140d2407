/*
 * Shows hospitalization records in a vertical RecyclerView, sorted by billable period and narrowed
 * by a saved date filter, and opens a dialog for a tapped row. Creating the view runs init, which
 * inflates and attaches the recycler. setItems then stores the button listener and calls
 * updateItems, which creates a new adapter, sorts the shared hospitalization list, hands it to the
 * adapter and applies the current filter. filterAll and filterByDate persist their choice and
 * refilter the adapter already in place, so they need a prior updateItems call. The dialog reports
 * edits back as a row number, and that row is redrawn.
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
import com.valdanix.ibb.models.Hospitalization;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.layout_manager.BaseAllItemsDateFilteredLayout;
import com.valdanix.ibb.summary.listeners.HospitalizationsLayoutListener;
import com.valdanix.ibb.summary.medical_history.adapters.HospitalizationsAdapter;
import com.valdanix.ibb.summary.medical_history.dialogs.HospitalizationsDialog;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HospitalizationsLayout extends BaseAllItemsDateFilteredLayout implements HospitalizationsLayoutListener {
    private static final String TAG = "HospitalizationsLayout";
    private MedicareParserUtils parserUtils;
    private RecyclerView recyclerView;
    private HospitalizationsAdapter adapter;
    private HospitalizationsDialog hospitalizationsDialog;
    /**
     * The active filter. It is All until createDefaultFilter loads the saved value or a filter
     * method changes it, and updateItems applies it to each new adapter.
     */
    private Constants.Filter filter = Constants.Filter.All;
    private DateTimeFormatter newDtf = DateTimeFormat.forPattern("yyyy-MM-dd");
    private SummaryButton.SummaryButtonListener summaryButtonListener;

    public HospitalizationsLayout(Context context) {
        super(context);
        // Every constructor calls init after super, so the recycler view is ready before setItems
        // or any filter call.
        init(context);
    }

    public HospitalizationsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HospitalizationsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void reSort(Constants.GlobalSortType type) {
        // The type argument is ignored; updateItems rebuilds the adapter, which also reruns the
        // billable-period sort.
        updateItems();
    }

    @Override
    public void filterAll() {
        filter = Constants.Filter.All;
        // The preference is written before the adapter refilters, so the next createDefaultFilter
        // returns All. The adapter must already exist, which needs updateItems to have run.
        api.getSharedPreferencesUtils().saveHospitalizationFilter(filter);
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public Constants.Filter createDefaultFilter() {
        // Stores the loaded preference in the field as well as returning it, which is what lets
        // updateItems reapply it.
        return filter = api.getSharedPreferencesUtils().getHospitalizationFilter();
    }

    @Override
    public void filterByDate() {
        filter = Constants.Filter.DateFiltered;
        api.getSharedPreferencesUtils().saveHospitalizationFilter(filter);
        // The adapter's Filter gets the enum's name as its constraint, so a DateFiltered choice
        // arrives as "DateFiltered".
        adapter.getFilter().filter(filter.name());
    }

    public void init(Context context) {
        // The base init runs first, since the inflate call below depends on the inherited
        // inflater.
        super.init(context);
        parserUtils = new MedicareParserUtils();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        // Inflated without a parent, then attached to this layout by addView.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.diagnostics_test_recycler, null);
        recyclerView.setLayoutManager(mLayoutManager);
        addView(recyclerView);
    }

    // Sort the list in descending order by billable period.
    private void sortDescending(ArrayList hospitalizationsList) {
        // The list arrives as a raw ArrayList and nothing is returned, so the ordering the adapter
        // sees is whatever this call leaves in the shared list.
        parserUtils.sortByBillablePeriod(hospitalizationsList);
    }

    // Fires when a card row in the recycler view is clicked
    // Will open a dialog to allow users to view/edit a bit more data here.
    @Override
    public void onRowClicked(Hospitalization hospitalization, int row) {
        Log.d(TAG, "onClick: Row has been clicked");

        HospitalizationsDialog dialog = HospitalizationsDialog.newInstance();
        dialog.setListener(new HospitalizationsDialog.Listener() {
            @Override
            public void onDataChanged(int row) {
                updateRow(row);
            }
        });

        // Any dialog still registered under this tag is removed first, which keeps repeated taps
        // from stacking dialogs. The host context must be an AppCompatActivity, or the cast
        // throws.
        api.getUtil().removeFragment(((AppCompatActivity)getMyContext()).getSupportFragmentManager(), "hospitalization_dialog");
        FragmentManager fragmentManager = ((AppCompatActivity)getMyContext()).getSupportFragmentManager();
        Bundle args = new Bundle();
        // The record and its position are passed under these keys, and the position comes back
        // through onDataChanged to redraw that row.
        args.putParcelable("key_data", hospitalization);
        args.putInt("key_row", row);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "hospitalization_dialog");
    }

    @Override
    public void setItems(SummaryButtonData data, SummaryButton.SummaryButtonListener summaryButtonListener) {
        // Kept before the rebuild because each new adapter is constructed with this listener; the
        // data argument is not read.
        this.summaryButtonListener = summaryButtonListener;
        updateItems();
    }

    @Override
    public void updateItems() {
        // Each call builds a new adapter; the decoration below is only added the first time.
        adapter = new HospitalizationsAdapter(api, getMyContext(), summaryButtonListener, this);
        Decorator decoration = new Decorator(getMyContext(), R.drawable.decorator_separator_hospitalizations);

        // add recycler view decoration here
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(decoration);
        }
        // setAdapter runs before the list is sorted and loaded, so the recycler already points at
        // the new adapter when update fills it.
        recyclerView.setAdapter(adapter);

        // Sort descending
        sortDescending(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHospitalizationList());

        // The same records list is fetched again after sorting, so the adapter receives it in
        // sorted order.
        adapter.update(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHospitalizationList());

        // Without this call, the freshly built adapter would not have the saved filter applied.
        adapter.getFilter().filter(filter.name());
    }

    // Update the rows text by passing in the row number of interest.
    private void updateRow(int row) {
        adapter.notifyItemChanged(row);
    }

    @Override
    public void refreshAdapter(int row) {
        // Redraws just the given position, the same effect as updateRow.
        adapter.notifyItemChanged(row);
    }
}
