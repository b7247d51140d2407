/*
 * Shows the allergies section of the summary as a RecyclerView list that can be limited to
 * current, past or all allergies. Every constructor runs init, which creates the list view.
 * setItems wires the plus button, then updateItems builds a fresh AllergiesAdapter from
 * api.getAllergies() and applies the usage filter. The filter is held in usageFilter, saved to
 * shared preferences on each change and read back by createDefaultUsageFilter. Row taps open an
 * allergy dialog whose callbacks refresh, rebuild or delete rows in the current adapter.
 */
package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.BaseAllergy;
import com.valdanix.ibb.summary.adapters.AllergiesAdapter;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.dialogs.AllergySelfEnteredDialog;
import com.valdanix.ibb.summary.dialogs.TheAllergyDialog;
import com.valdanix.ibb.summary.listeners.AllergiesLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AllergiesLayout extends BaseAllCurrentPastLayout implements AllergiesLayoutListener {

    private static final String TAG = "AllergiesLayout";
    private AllergiesAdapter adapter;
    private RecyclerView recyclerView;
    private MedicareParserUtils parserUtils;
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    private SummaryButton.SummaryButtonListener summaryButtonListener;
    /**
     * Starts as All until createDefaultUsageFilter loads the saved choice or a filter method is
     * called. Its name is the constraint passed to the adapter's filter.
     */
    private Constants.UsageFilter usageFilter = Constants.UsageFilter.All;


    public AllergiesLayout(Context context) {
        super(context);
        init(context);
    }

    public AllergiesLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public AllergiesLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }


    @Override
    public void reSort(Constants.GlobalSortType sortType) {
        // The sort type is not used; the list is simply rebuilt from the current allergies and
        // filter.
        updateItems();
    }


    @Override
    public void filterCurrent() {
        usageFilter = Constants.UsageFilter.Current;
        // Saved before the rebuild so that createDefaultUsageFilter returns this choice later.
        api.getSharedPreferencesUtils().saveAllergiesUsageFilter(usageFilter);
        updateItems();
    }


    @Override
    public void filterPast() {
        usageFilter = Constants.UsageFilter.Past;
        api.getSharedPreferencesUtils().saveAllergiesUsageFilter(usageFilter);
        updateItems();
    }


    @Override
    public void filterAll() {
        usageFilter = Constants.UsageFilter.All;
        api.getSharedPreferencesUtils().saveAllergiesUsageFilter(usageFilter);
        updateItems();
    }


    @Override
    public Constants.UsageFilter createDefaultUsageFilter() {
        usageFilter = api.getSharedPreferencesUtils().getAllergiesUsageFilter();
        return usageFilter;
    }


    @Override
    public void init(Context context)
    {
        // Runs the base setup before the list is inflated with the inherited inflater.
        super.init(context);
        parserUtils = new MedicareParserUtils();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        recyclerView = (RecyclerView) inflater.inflate(R.layout.conditions_recycler, null);
        recyclerView.setLayoutManager(layoutManager);

        addView(recyclerView);
    }


    private void sortDescending(ArrayList allergies) {
        parserUtils.sortByBillablePeriod(allergies);
    }


    /**
     * User clicked on row...Open modal dialog to display Allergy info
     * @param row The row in the adapter the user clicked on to open modal dialog
     */
    @Override
    public void onRowClicked(Allergy allergy, int row) {

        final TheAllergyDialog dialog = TheAllergyDialog.newInstance();
        dialog.setListener(new TheAllergyDialog.Listener() {
            @Override
            public void onDataChanged(int row, boolean categoryChanged) {
                // An edit refreshes the row and reapplies the filter. When the category changed,
                // the adapter is also rebuilt from api.getAllergies().
                updateRow(row);
                if (categoryChanged) {
                    updateItems();
                }
            }


            @Override
            public void onRowDeleted(int row) {
                deleteRow(row);
            }
        });

        //Close previously opened dialog
        FragmentManager manager = ((AppCompatActivity) getMyContext()).getSupportFragmentManager();
        api.getUtil().removeFragment(manager, "allergies_dialog");

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_data", (BaseAllergy) allergy);
        bundle.putInt("key_row", row);
        dialog.setArguments(bundle);
        dialog.show(manager, "allergies_dialog");

    }


    @Override
    public void setItems(SummaryButtonData data, SummaryButton.SummaryButtonListener summaryButtonListener1) {
        this.summaryButtonListener = summaryButtonListener1;

        // Each setItems call replaces the plus button's click listener. The self-entered dialog
        // rebuilds the list when dismissed, so the list reflects whatever the dialog saved.
        getPlusButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final AllergySelfEnteredDialog dialog = AllergySelfEnteredDialog.newInstance();
                dialog.show(((AppCompatActivity) getMyContext()).getSupportFragmentManager(), "add_conditions_dialog");
                // setListener comes after show, but show only commits a fragment transaction, so
                // the listener is in place before the dialog can be dismissed.
                dialog.setListener(new AllergySelfEnteredDialog.Listener() {
                    @Override
                    public void onDismiss() {
                        updateItems();
                    }
                });
            }
        });

        updateItems();
    }


    @Override
    public void updateItems() {

        // Each call builds a new adapter; the separator decoration is added to the
        // RecyclerView only once.
        adapter = new AllergiesAdapter(api, getMyContext(), summaryButtonListener, this);

        Decorator decorator = new Decorator(
                getMyContext(),
                R.drawable.decorator_separator_allergies
        );

        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(decorator);
        }
        recyclerView.setAdapter(adapter);
        // Items are loaded into the fresh adapter first; the filter then narrows them by the usage
        // filter's name (Current, Past or All).
        adapter.update(api.getAllergies());
        adapter.getFilter().filter(usageFilter.name());
    }


    private void updateRow(int row) {
        adapter.notifyItemChanged(row);
        // The filter is reapplied so the shown list matches usageFilter after the edit.
        adapter.getFilter().filter(usageFilter.name());
    }


    private void deleteRow(int row) {
        // removeItem drops the allergy from the adapter's list, and the two notifications animate
        // the removal and renumber the rows below it. For example, deleting row 2 of 5 shifts the
        // former rows 3 and 4 to positions 2 and 3.
        adapter.removeItem(row);
        // notify event changed
        adapter.notifyItemRemoved(row);
        adapter.notifyItemRangeChanged(row, adapter.getItemCount());
    }


    @Override
    public void refreshAdapter(int row) {
        //Marks the row at position position to be invalidated.
        adapter.notifyItemChanged(row);
    }

}
