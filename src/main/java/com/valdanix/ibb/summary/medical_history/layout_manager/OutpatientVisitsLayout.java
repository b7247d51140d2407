/*
 * Shows the Medicare outpatient visit records in a vertical RecyclerView inside a date-filterable
 * summary layout. Each constructor calls init, which inflates the RecyclerView and adds it to this
 * layout. setItems stores the summary button listener and calls updateItems, which builds a fresh
 * adapter, sorts the shared visit list by billable period, hands it to the adapter and reapplies
 * the current filter. filterAll and filterByDate save the chosen filter through shared
 * preferences, and createDefaultFilter reads it back. A row click opens a dialog whose
 * data-changed callback refreshes only that row.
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
import com.valdanix.ibb.models.OutpatientVisit;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.layout_manager.BaseAllItemsDateFilteredLayout;
import com.valdanix.ibb.summary.listeners.OutpatientVisitsLayoutListener;
import com.valdanix.ibb.summary.medical_history.adapters.OutpatientVisitsAdapter;
import com.valdanix.ibb.summary.medical_history.dialogs.OutpatienVisitsDialog;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

import java.util.ArrayList;

/**
 * This class is responsible for displaying the Outpatient Visits layout.
 */
public class OutpatientVisitsLayout extends BaseAllItemsDateFilteredLayout implements
		OutpatientVisitsLayoutListener {

    private static final String TAG = "OutpatientVisitsLayout";

    /**
     * Holds All until createDefaultFilter loads the saved choice; updateItems and both filter
     * methods pass its enum name to the adapter.
     */
    private Constants.Filter filter = Constants.Filter.All;//By default
    
	private MedicareParserUtils parserUtils;
	private RecyclerView recyclerView;
	private OutpatientVisitsAdapter adapter;
	private SummaryButton.SummaryButtonListener summaryButtonListener;

	public OutpatientVisitsLayout(Context context) {
		super(context);
		init(context);
	}

	public OutpatientVisitsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OutpatientVisitsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public void init(Context context) {
		super.init(context);
		parserUtils = new MedicareParserUtils();
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
		// Inflating with a null parent creates a detached view, which addView then attaches to
		// this layout.
		recyclerView = (RecyclerView) inflater.inflate(R.layout.diagnostics_test_recycler, null);
		recyclerView.setLayoutManager(layoutManager);
		addView(recyclerView);
	}

    @Override
    public Constants.Filter createDefaultFilter() {
        // Storing the saved filter in the field makes the next updateItems apply it to the new
        // adapter.
        filter = api.getSharedPreferencesUtils().getOutpatientVisitsFilter();
        return filter;
    }

    @Override
    public void reSort(Constants.GlobalSortType type) {
        // The requested sort type is not used; rebuilding always orders visits by billable period.
        updateItems();
    }
    
    @Override
	public void filterAll() {
        filter = Constants.Filter.All;
        // Persisting the choice lets createDefaultFilter restore it when the layout is built
        // again.
        api.getSharedPreferencesUtils().saveOutpatientVisitsFilter(filter);
        // Needs updateItems to have run first, since the adapter is only created there.
        adapter.getFilter().filter(filter.name());
	}

    @Override
    public void filterByDate() {
        filter = Constants.Filter.DateFiltered;
        api.getSharedPreferencesUtils().saveOutpatientVisitsFilter(filter);
        adapter.getFilter().filter(filter.name());
    }

    private void sortDescending(ArrayList<OutpatientVisit> outpatientVisitList) {
		// The call returns nothing, so the order it sets lives in the passed list, which
		// updateItems then hands to the adapter.
		parserUtils.sortByBillablePeriod(outpatientVisitList);
	}
	
	// OutpatientVisitsLayoutListener interface implementation
	@Override
	public void onRowClicked(final OutpatientVisit outpatientsVisit,
			final int rowIndex) {
		Log.d(TAG, "onClick: Row has been clicked");

        // The dialog gets the visit and its row index as arguments and reports back an adapter
        // position, which updateRow uses to redraw that row.
        final OutpatienVisitsDialog dialog = OutpatienVisitsDialog.newInstance();
        dialog.setListener(new OutpatienVisitsDialog.Listener() {

            @Override
            public void onDataChanged(int itemAdapterPosition) {
                updateRow(itemAdapterPosition);
            }
        });
        // Removing any fragment with the same tag first keeps two copies of this dialog from being
        // shown. The cast needs the layout's context to be an AppCompatActivity.
        api.getUtil().removeFragment(((AppCompatActivity)getMyContext()).getSupportFragmentManager(), "outpatient_visits_dialog");
        FragmentManager manager = ((AppCompatActivity)getMyContext()).getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putParcelable("key_data", outpatientsVisit);
        args.putInt("key_row", rowIndex);
        dialog.setArguments(args);
        dialog.show(manager, "outpatient_visits_dialog");
	}
	// OutpatientVisitsLayoutListener interface implementation	

	@Override
	public void setItems(SummaryButtonData summaryButtonData,
			SummaryButton.SummaryButtonListener summaryButtonListener) {
		this.summaryButtonListener = summaryButtonListener;
		updateItems();
	}

	@Override
	public void updateItems() {
		
		// A new adapter is built on every call, so nothing from the previous adapter is kept.
		adapter = new OutpatientVisitsAdapter(api, getMyContext(), summaryButtonListener, this);

		// Adds the separator decoration only once, so repeated updateItems calls do not stack
		// separators.
		if (recyclerView.getItemDecorationCount() == 0) {
			Decorator decorator = new Decorator(getMyContext(), R.drawable.decorator_separator_outpatient_visits);
			recyclerView.addItemDecoration(decorator);
		}
		recyclerView.setAdapter(adapter);

		// Sorting runs before update so the adapter receives the list already in billable-period
		// order.
		sortDescending(api.getDataManager().getMedicareManager().getDataWrapper().getRecords()
                .getOutpatientVisitsList());
		adapter.update(api.getDataManager().getMedicareManager().getDataWrapper().getRecords()
                .getOutpatientVisitsList());
        // Reapplying the stored filter keeps the saved All or DateFiltered choice after the
        // adapter is rebuilt.
        adapter.getFilter().filter(filter.name());
	}

	private void updateRow(int position) {
		adapter.notifyItemChanged(position);
	}

	@Override
	public void refreshAdapter(int itemAdapterPosition) {
		adapter.notifyItemChanged(itemAdapterPosition);
	}
}
