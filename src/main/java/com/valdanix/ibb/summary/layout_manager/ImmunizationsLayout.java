/*
 * Shows the immunizations summary section in a RecyclerView that init adds. setItems keeps the
 * button listener, wires the plus button and calls updateItems. updateItems builds a fresh adapter
 * from api.getImmunizations() and reapplies the current filter by name. The filter starts as All,
 * createDefaultFilter loads it from shared preferences, and filterAll or filterByDate saves each
 * change. Tapping a row opens TheImmunizationDialog, whose callbacks redraw, rebuild or remove
 * rows.
 */
package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.immunizations.Immunizations;
import com.valdanix.ibb.models.BaseImmunization;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.summary.adapters.ImmunizationsAdapter;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.dialogs.TheImmunizationDialog;
import com.valdanix.ibb.summary.listeners.ImmunizationsLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

/**
 * Immunizations from every source, filtered by either All or DateFiltered, with the choice saved in
 * shared preferences. The plus button opens the screen that adds a self-entered immunization.
 */
public class ImmunizationsLayout extends BaseAllItemsDateFilteredLayout implements ImmunizationsLayoutListener {
    private static final String TAG = "ImmunizationsLayout";
    private RecyclerView recyclerView;
    private ImmunizationsAdapter adapter;
    /**
     * The adapter's Filter receives its name, All or DateFiltered, as the text to filter by.
     */
    private Constants.Filter filter = Constants.Filter.All;
    /**
     * Set in setItems; the adapter, the plus button and the dialog's MedlinePlus callback all use
     * it.
     */
    private SummaryButton.SummaryButtonListener summaryButtonListener;

    public ImmunizationsLayout(Context context) {
        super(context);
        init(context);
    }

    public ImmunizationsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImmunizationsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void reSort(Constants.GlobalSortType type) {
        // Re-sorting rebuilds the whole list through updateItems and keeps the current filter.
        updateItems();
    }

    @Override
    public void filterAll() {
        filter = Constants.Filter.All;
        api.getSharedPreferencesUtils().saveImmunizationsFilter(filter);
        // The adapter is created in updateItems, so the filter methods need setItems or
        // updateItems to have run first.
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public Constants.Filter createDefaultFilter() {
        // Loads the saved choice and also keeps it in the field, so later rebuilds apply it.
        return filter = api.getSharedPreferencesUtils().getImmunizationsFilter();
    }

    @Override
    public void filterByDate() {
        filter = Constants.Filter.DateFiltered;
        api.getSharedPreferencesUtils().saveImmunizationsFilter(filter);
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public void init(Context context) {
        super.init(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Inflated without a parent and then added as a child of this layout.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.conditions_recycler, null);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new Decorator(context, R.drawable.decorator_separator));
        addView(recyclerView);
    }

    @Override
    public void onRowClicked(Immunization immunization, int row) {
        final TheImmunizationDialog dialog = TheImmunizationDialog.newInstance();
        dialog.setListener(new TheImmunizationDialog.Listener() {
            @Override
            public void onDataChanged(int row, boolean dateChanged) {
                // This only redraws the row in place.
                refreshAdapter(row);
                // A new date can move the row into or out of the date filter.
                if (dateChanged) {
                    updateItems();
                }
            }

            @Override
            public void onMedlinePlusClicked(String diagnosisName, String diagnosisCode, Api.Standard standard, String language, String keyword, Api.Standard keywordStandard) {
                summaryButtonListener.onMedlinePlusClicked(diagnosisName, diagnosisCode, standard, language, keyword, keywordStandard);
                dialog.dismiss();
            }

            @Override
            public void onRowDeleted(int row) {
                // After the removal, the rows from row onward are rebound so that their positions
                // stay correct; for example, deleting row 2 of 5 notifies row 2 through the end of
                // the 4 that are left.
                adapter.removeItem(row);
                adapter.notifyItemRemoved(row);
                adapter.notifyItemRangeChanged(row, adapter.getItemCount());
            }
        });

        // The context must be an AppCompatActivity to reach its fragment manager; any dialog under
        // the same tag is removed before this one is shown.
        FragmentManager manager = ((AppCompatActivity) getMyContext()).getSupportFragmentManager();
        api.getUtil().removeFragment(manager, "immunizations_dialog");
        Bundle bundle = new Bundle();
        // Every immunization model extends the parcelable BaseImmunization.
        bundle.putParcelable("key_data", (BaseImmunization) immunization);
        // key_data and key_row are the argument keys the dialog receives for the item and its row.
        bundle.putInt("key_row", row);
        dialog.setArguments(bundle);
        dialog.show(manager, "immunizations_dialog");
    }

    @Override
    public void setItems(SummaryButtonData data, final SummaryButton.SummaryButtonListener summaryButtonListener) {
        this.summaryButtonListener = summaryButtonListener;

        // The new immunization is listed when the section is opened again after the screen closes.
        getPlusButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                summaryButtonListener.onLaunchActivity(new Intent(getMyContext(), Immunizations.class));
            }
        });

        updateItems();
    }

    @Override
    public void updateItems() {
        // A new adapter is built each time from api.getImmunizations(); the filter is applied
        // after update, because the rows it filters must already be in place.
        adapter = new ImmunizationsAdapter(api, getMyContext(), summaryButtonListener, this);
        recyclerView.setAdapter(adapter);
        adapter.update(api.getImmunizations());
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public void refreshAdapter(int row) {
        // Redraws one row from the adapter's current data without rebuilding the list.
        adapter.notifyItemChanged(row);
    }
}
