package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;

import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.summary.adapters.DiagnosticTestsAdapter;
import com.valdanix.ibb.summary.dialogs.DiagnosticTestsDialog;
import com.valdanix.ibb.summary.listeners.DiagnosticsTestsLayoutListener;

/**
 * Shows the diagnostic tests of every source as a list of rows, filtered by either All or
 * DateFiltered, with the choice saved in shared preferences so it persists.
 */
public class DiagnosticTestsLayout extends BaseAllItemsDateFilteredLayout implements DiagnosticsTestsLayoutListener {

    public DiagnosticTestsLayout(Context context) {
        super(context);
        init(context);
        // The getter and saver hand the base class the diagnostic-tests filter. Another section's
        // pair here would make both sections share one saved choice.
        addRows(context, () -> api.getSharedPreferencesUtils().getDiagnosticTestsDateFilter(),
                filter -> api.getSharedPreferencesUtils().saveDiagnosticTestsDateFilter(filter));
    }

    @Override
    public void onRowClicked(DiagnosticTest diagnosticTest, int row) {
        DiagnosticTestsDialog dialog = DiagnosticTestsDialog.newInstance();
        // A change made in the dialog redraws only the clicked row.
        dialog.setListener(this::refreshAdapter);
        showDialog(dialog, "diagnostic_tests_dialog", diagnosticTest, row);
    }

    @Override
    public void updateItems() {
        DiagnosticTestsAdapter adapter = new DiagnosticTestsAdapter(api, getMyContext(), summaryButtonListener, this);
        adapter.update(api.getDiagnosticTests());
        showRows(adapter);
    }
}
