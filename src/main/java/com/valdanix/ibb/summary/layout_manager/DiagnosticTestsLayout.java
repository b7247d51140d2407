package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.summary.adapters.DiagnosticTestsAdapter;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.dialogs.DiagnosticTestsDialog;
import com.valdanix.ibb.summary.listeners.DiagnosticsTestsLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

/**
 * Shows the diagnostic tests from the Medicare claims as a list of rows, filtered by either All or
 * DateFiltered, with the choice saved in shared preferences so it persists.
 */
public class DiagnosticTestsLayout extends BaseAllItemsDateFilteredLayout implements DiagnosticsTestsLayoutListener {
    private static final String TAG = "DiagnosticTestsLayout";
    private RecyclerView recyclerView;
    private DiagnosticTestsAdapter adapter;
    private Constants.Filter filter = Constants.Filter.All;
    private SummaryButton.SummaryButtonListener summaryButtonListener;

    public DiagnosticTestsLayout(Context context) {
        super(context);
        init(context);
    }

    public DiagnosticTestsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiagnosticTestsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void reSort(Constants.GlobalSortType type) {
        updateItems();
    }

    @Override
    public void filterAll() {
        filter = Constants.Filter.All;
        api.getSharedPreferencesUtils().saveDiagnosticTestsDateFilter(filter);
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public Constants.Filter createDefaultFilter() {
        return filter = api.getSharedPreferencesUtils().getDiagnosticTestsDateFilter();
    }

    @Override
    public void filterByDate() {
        filter = Constants.Filter.DateFiltered;
        api.getSharedPreferencesUtils().saveDiagnosticTestsDateFilter(filter);
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public void init(Context context) {
        super.init(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView = (RecyclerView) inflater.inflate(R.layout.diagnostics_test_recycler, null);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new Decorator(context, R.drawable.decorator_separator));
        addView(recyclerView);
    }

    @Override
    public void onRowClicked(DiagnosticTest diagnosticTest, int row) {
        Log.d(TAG, "onClick: Row has been clicked");

        DiagnosticTestsDialog dialog = DiagnosticTestsDialog.newInstance();
        dialog.setListener(new DiagnosticTestsDialog.Listener() {
            @Override
            public void onDataChanged(int row) {
                refreshAdapter(row);
            }
        });

        FragmentManager fragmentManager = ((AppCompatActivity) getMyContext()).getSupportFragmentManager();
        api.getUtil().removeFragment(fragmentManager, "diagnostic_tests_dialog");
        Bundle args = new Bundle();
        args.putParcelable("key_data", diagnosticTest);
        args.putInt("key_row", row);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "diagnostic_tests_dialog");
    }

    @Override
    public void setItems(SummaryButtonData data, SummaryButton.SummaryButtonListener summaryButtonListener) {
        this.summaryButtonListener = summaryButtonListener;
        updateItems();
    }

    @Override
    public void updateItems() {
        adapter = new DiagnosticTestsAdapter(api, getMyContext(), summaryButtonListener, this);
        recyclerView.setAdapter(adapter);
        adapter.update(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getDiagnosticTestList());
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public void refreshAdapter(int row) {
        adapter.notifyItemChanged(row);
    }
}
