/*
 * Shows the stored emergency-room visit records in a vertical RecyclerView, lets the user narrow
 * them with a saved date filter, and opens a detail dialog when a row is tapped. The constructors
 * build the view. setItems keeps the button listener and calls updateItems, which builds a new
 * adapter, loads the visit list and reapplies the current filter. filterAll and filterByDate save
 * their choice to shared preferences and refilter the live adapter, so they rely on updateItems
 * having created one. Row taps arrive through ErVisitsLayoutListener, and edits made in the dialog
 * come back as a one-row refresh.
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
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.layout_manager.BaseAllItemsDateFilteredLayout;
import com.valdanix.ibb.summary.listeners.ErVisitsLayoutListener;
import com.valdanix.ibb.summary.medical_history.adapters.ErVisitsAdapter;
import com.valdanix.ibb.summary.medical_history.dialogs.ErVisitsDialog;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

public class ErVisitsLayout extends BaseAllItemsDateFilteredLayout implements ErVisitsLayoutListener {
    private static final String TAG = "ErVisitsLayout";
    private MedicareParserUtils parserUtils;
    private RecyclerView recyclerView;
    private ErVisitsAdapter adapter;
    /**
     * Starts as All, but createDefaultFilter overwrites it with the saved preference and the two
     * filter methods overwrite it with their choice; updateItems applies whatever value it holds
     * at that moment.
     */
    private Constants.Filter filter = Constants.Filter.All;
    private SummaryButton.SummaryButtonListener summaryButtonListener;

    public ErVisitsLayout(Context context) {
        super(context);
        // Each constructor runs init right after the superclass constructor, so the RecyclerView
        // exists before setItems can be called.
        init(context);
    }

    public ErVisitsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ErVisitsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void reSort(Constants.GlobalSortType type) {
        // The sort type is ignored, and resorting is done by rebuilding the list through
        // updateItems.
        updateItems();
    }

    @Override
    public void filterAll() {
        filter = Constants.Filter.All;
        // Saving before filtering keeps the stored preference in step, so a later
        // createDefaultFilter returns All. The adapter is null until updateItems has run.
        api.getSharedPreferencesUtils().saveErVisitsFilter(filter);
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public Constants.Filter createDefaultFilter() {
        // The assignment stores the value in the field as well as returning it, so the next
        // updateItems filters with the saved choice.
        return filter = api.getSharedPreferencesUtils().getErVisitsFilter();
    }

    @Override
    public void filterByDate() {
        filter = Constants.Filter.DateFiltered;
        api.getSharedPreferencesUtils().saveErVisitsFilter(filter);
        // The adapter's Filter receives the enum name as its constraint string, here
        // "DateFiltered".
        adapter.getFilter().filter(filter.name());
    }

    public void init(Context context) {
        // Runs the base setup first, because the inflate call below uses the inherited inflater.
        super.init(context);
        parserUtils = new MedicareParserUtils();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        // The view is inflated with no parent and then attached with addView, which makes the
        // recycler a child of this layout.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.diagnostics_test_recycler, null);
        recyclerView.setLayoutManager(mLayoutManager);
        addView(recyclerView);
    }

    @Override
    public void onRowClicked(ErVisit erVisit, int row) {
        Log.d(TAG, "onClick: Row has been clicked");

        ErVisitsDialog dialog = ErVisitsDialog.newInstance();
        dialog.setListener(new ErVisitsDialog.Listener() {
            @Override
            public void onDataChanged(int row) {
                updateRow(row);
            }
        });

        // Removing any dialog still registered under the same tag before showing a new one keeps
        // repeated taps from stacking dialogs. Both casts throw ClassCastException if the host
        // context is not an AppCompatActivity.
        api.getUtil().removeFragment(((AppCompatActivity)getMyContext()).getSupportFragmentManager(), "er_visits_dialog");
        FragmentManager fragmentManager = ((AppCompatActivity)getMyContext()).getSupportFragmentManager();
        Bundle args = new Bundle();
        // The dialog reads the record and its row from these keys, and it hands that row back
        // through onDataChanged.
        args.putParcelable("key_data", erVisit);
        args.putInt("key_row", row);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "er_visits_dialog");
    }

    @Override
    public void setItems(SummaryButtonData data, SummaryButton.SummaryButtonListener summaryButtonListener) {
        // Stored before updateItems runs because the new adapter is built with this listener; the
        // data argument is not used.
        this.summaryButtonListener = summaryButtonListener;
        updateItems();
    }

    @Override
    public void updateItems() {
        // A new adapter is created on every call; the decoration is only added the first time.
        adapter = new ErVisitsAdapter(api, getMyContext(), summaryButtonListener, this);
        Decorator decoration = new Decorator(getMyContext(), R.drawable.decorator_separator_er_visits);

        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(decoration);
        }
        recyclerView.setAdapter(adapter);

        // The visit list goes to the adapter as the records hold it, with no sort step, so rows
        // appear in stored order.
        adapter.update(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getErVisits());

        // Reapplying the filter after update keeps a date filter chosen earlier in effect on the
        // fresh adapter.
        adapter.getFilter().filter(filter.name());
    }

    private void updateRow(int row) {
        adapter.notifyItemChanged(row);
    }

    @Override
    public void refreshAdapter(int row) {
        // Redraws only the given position, in the same way as updateRow.
        adapter.notifyItemChanged(row);
    }
}
