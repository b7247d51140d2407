/*
 * Shows the medication list in a RecyclerView that can be filtered to current, past or all usage,
 * and opens detail dialogs and drug screens for its rows. setItems stores the summary listener,
 * wires the plus button and calls updateItems. updateItems builds a new adapter from the API's
 * medications and deduplicated medications, applies the usage filter by its enum name, and posts a
 * VirusCheckEvent. The filter methods persist the choice to shared preferences but rebuild the
 * list only once an adapter exists. Row dialogs report back through callbacks that rebuild the
 * list, redraw one row or delete it.
 */
package com.valdanix.ibb.summary.layout_manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.events.RefreshAdapterEvent;
import com.valdanix.ibb.events.VirusCheckEvent;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.summary.adapters.MedicationsAdapter;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.dialogs.MedicationSelfEnteredDialog;
import com.valdanix.ibb.summary.dialogs.TheMedicationsDialog;
import com.valdanix.ibb.summary.listeners.MedicationsLayoutListener;
import com.valdanix.ibb.summary.medications.DrugInteractionsDialog;
import com.valdanix.ibb.summary.medications.DrugWarningsDialog;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicationsLayout extends BaseAllCurrentPastLayout implements MedicationsLayoutListener {
    private static final String TAG = "MedicationsLayout";

    private RecyclerView recyclerView;
    private MedicationsAdapter adapter;
    private MedicareParserUtils parserUtils;
    private ProgressDialog progress;
    private DateTimeFormatter newDtf = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Starts as Current until createDefaultUsageFilter or a filter method replaces it; its name(),
     * such as "Current", is the string handed to the adapter's filter on each rebuild.
     */
    private Constants.UsageFilter usageFilter = Constants.UsageFilter.Current;
    /**
     * Set in setItems and passed to every new adapter; a row dialog's MedlinePlus callback also
     * calls it, so setItems must run before rows can be clicked.
     */
    private SummaryButton.SummaryButtonListener summaryButtonListener;

    /**
     * EventBus delivers this on the main thread, so the adapter is notified on the UI thread; it
     * expects setItems to have built the adapter already.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshAdapterEvent event) {
        adapter.notifyItemChanged(event.getRow());
    }

    public MedicationsLayout(Context context) {
        super(context);
        init(context);
    }

    public MedicationsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MedicationsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void reSort(Constants.GlobalSortType globalSortType) {
        updateItems();
    }

    @Override
    public void filterCurrent() {
        // The choice is saved before any refresh, so it persists even when no adapter exists yet;
        // in that case the first updateItems applies the stored field.
        usageFilter = Constants.UsageFilter.Current;
        api.getSharedPreferencesUtils().saveMedicationsUsageFilter(usageFilter);

        if (adapter == null)
            Log.d(TAG, "medications layout adapter is null ");
        if (adapter != null) updateItems();
    }

    @Override
    public void filterPast() {
        usageFilter = Constants.UsageFilter.Past;
        api.getSharedPreferencesUtils().saveMedicationsUsageFilter(usageFilter);

        if (adapter != null) updateItems();
    }

    @Override
    public void filterAll() {
        usageFilter = Constants.UsageFilter.All;
        api.getSharedPreferencesUtils().saveMedicationsUsageFilter(usageFilter);

        if (adapter != null) updateItems();
    }

    @Override
    public Constants.UsageFilter createDefaultUsageFilter() {
        // Caches the stored value in the field as well as returning it, so the next rebuild
        // filters by the persisted choice.
        usageFilter = api.getSharedPreferencesUtils().getMedicationsUsageFilter();
        return usageFilter;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        parserUtils = new MedicareParserUtils();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Inflated without a parent and then added as this layout's only content view; init runs
        // from every constructor.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.conditions_recycler, null);
        recyclerView.setLayoutManager(layoutManager);

        addView(recyclerView);
    }

    private void sortDescending(ArrayList medications) {
        parserUtils.sortByServicedDate(medications);
    }

    @Override
    public void onRowClicked(Medication medication, DeduplicatedMedication deduplicatedMedication, int row) {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        final TheMedicationsDialog dialog = TheMedicationsDialog.newInstance();

        dialog.setListener(new TheMedicationsDialog.Listener() {
            @Override
            public void onMedlinePlusClicked(String title, String medicineCode, Api.Standard medicineStandard, String codeSystemOid, String extraCode, Api.Standard extraStandard) {
                // Forwards the lookup to the summary listener, then closes the detail dialog.
                summaryButtonListener.onMedlinePlusClicked(title, medicineCode, medicineStandard, codeSystemOid, extraCode, extraStandard);
                dialog.dismiss();
            }

            @Override
            public void onDateChanged(int row) {
                // Rebuilds the full list with a new adapter rather than redrawing only this row.
                updateItems();
            }

            @Override
            public void onDataChanged(int row) {
                updateRow(row);
            }

            @Override
            public void onDelete(int row) {
                deleteRow(row);
            }
        });

        // Drops any fragment still tagged medications_dialog, the same tag used when showing, so
        // repeated taps leave only one dialog on screen.
        api.getUtil().removeFragment(((AppCompatActivity) getMyContext()).getSupportFragmentManager(), "medications_dialog");

        final FragmentManager fragmentManager = ((AppCompatActivity) getMyContext()).getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_data", (Parcelable) medication);
        bundle.putParcelable("key_data2", deduplicatedMedication);
        if (deduplicatedMedication.getDuplicates().size() > 0) Log.d(TAG, "size=");
        bundle.putInt("key_row", row);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, "medications_dialog");
    }

    @Override
    public void showDrugWarnings(Drug drug, boolean isOlderThan65, int listPosition) {

        Intent intent = new Intent(getMyContext(), DrugWarningsDialog.class);
        intent.putExtra("key_data", (Parcelable) drug);
        intent.putExtra("isOlderThan65", isOlderThan65);
        intent.putExtra("key_list_position", listPosition);
        getMyContext().startActivity(intent);
        ((AppCompatActivity) getMyContext()).overridePendingTransition(0, 0);

    }

    @Override
    public void showDrugInteractions(Drug drug, DeduplicatedMedication deduplicatedMedication, int position) {
        Intent intent = new Intent(getMyContext(), DrugInteractionsDialog.class);
        intent.putExtra("key_data", (Parcelable) drug);
        intent.putExtra("key_list_position", position);
        intent.putExtra("key_data2", deduplicatedMedication);
        getMyContext().startActivity(intent);
        ((AppCompatActivity) getMyContext()).overridePendingTransition(0, 0);

    }

    @Override
    public void setItems(SummaryButtonData summaryButtonData, final SummaryButton.SummaryButtonListener listener) {
        Bundle bundle = summaryButtonData.bundle;
        Bundle annotatedBundle = summaryButtonData.annotatedBundle;
        summaryButtonListener = listener;
        getPlusButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Self-entered medications can only be added while online
                if (api.getNetworkUtils().isOnline()) {

                    final MedicationSelfEnteredDialog dialog = MedicationSelfEnteredDialog.newInstance();
                    dialog.show(((AppCompatActivity) getMyContext()).getSupportFragmentManager(), "add_medications_dialog");
                    dialog.setListener(new MedicationSelfEnteredDialog.Listener() {
                        @Override
                        public void onDismiss() {
                            // Rebuilds the list when the add dialog closes, so a newly entered
                            // medication appears.
                            updateItems();
                        }
                    });
                } else {
                    listener.showMessage(R.string.self_entered_med_online_only);
                }

            }
        });


        // Loads the list for the first time once the listener is in place.
        updateItems();
    }

    @Override
    public void updateItems() {
        update();
    }

    private void update() {
        // Each call discards the previous adapter, so row positions and adapter state start over
        // on every rebuild.
        adapter = new MedicationsAdapter(api, getMyContext(), summaryButtonListener, this);

        Decorator decoration = new Decorator(getMyContext(), R.drawable.decorator_separator_medications);

        // The decoration is added only once.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(decoration);
        }
        recyclerView.setAdapter(adapter);

        // The adapter receives both the raw medication list and the deduplicated list from the
        // data manager.
        adapter.update(api.getMedications(), api.getDataManager().getDeduplicatedMedications());

        adapter.getFilter().filter(usageFilter.name());
        // Posted after every rebuild, including those triggered by filter changes and dialog
        // callbacks.
        EventBus.getDefault().post(new VirusCheckEvent());
    }

    protected void showProgress() {
        // The dialog is built only once and reused until cancelProgress clears it, so the Cancel
        // handler set by whichever overload runs first stays in place; later calls only change the
        // message and show it.
        if (progress == null) {
            progress = new ProgressDialog(getMyContext());
            progress.setMax(100);
            progress.setCancelable(false);
            progress.setIndeterminate(false);
            progress.setButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    progress.dismiss();
                }
            });
        }
        progress.setMessage("Updating Medications List...");
        progress.show();
    }

    protected void showProgress(final BaseActivity.CancelListener cancelListener) {

        if (progress == null) {
            progress = new ProgressDialog(getMyContext());
            progress.setMax(100);
            progress.setCancelable(false);
            progress.setIndeterminate(false);
            progress.setButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Notifies the caller before dismissing, so it can stop the running save.
                    cancelListener.onProgressCancelled();
                    progress.dismiss();
                }
            });
        }
        progress.setMessage("Saving...");
        progress.show();
    }

    protected void cancelProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // Clearing the field makes the next showProgress build a new dialog with its own Cancel
        // handler.
        progress = null;
    }

    @Override
    public void refreshAdapter(int row) {
        // Redraws one row without reapplying the usage filter.
        adapter.notifyItemChanged(row);
    }

    private void updateRow(int row) {
        adapter.notifyItemChanged(row);
        // Reapplying the filter after the redraw lets an edited row whose usage changed move into
        // or out of the current view.
        adapter.getFilter().filter(usageFilter.name());
    }

    private void deleteRow(int row) {
        adapter.removeItem(row);
        adapter.notifyItemRemoved(row);
        // Rebinds every row from the deleted position onward, so each row's stored index matches
        // its new position; for example, after deleting row 1 of 5, the item that was at 2 is
        // rebound as row 1.
        adapter.notifyItemRangeChanged(row, adapter.getItemCount());
    }

    /**
     * Callback whose single method reports that a progress dialog was cancelled.
     */
    public interface CancelListener {
        public void onProgressCancelled();
    }
}
