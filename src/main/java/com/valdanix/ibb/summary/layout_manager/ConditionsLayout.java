/*
 * Shows the conditions section of the summary as a RecyclerView list filtered to current, past or
 * all conditions. Each constructor runs init to create the list, and setItems wires the plus
 * button before calling updateItems. updateItems builds a fresh ConditionsAdapter from
 * api.getConditions() and the data manager's deduplicated conditions, applies usageFilter and
 * posts a VirusCheckEvent. The usage filter is saved to shared preferences on every change and
 * read back by createDefaultUsageFilter. Row taps open a conditions dialog whose callbacks
 * refresh, rebuild or delete rows, and RefreshAdapterEvent messages from EventBus refresh single
 * rows.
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
import com.valdanix.ibb.events.RefreshAdapterEvent;
import com.valdanix.ibb.events.VirusCheckEvent;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.summary.adapters.ConditionsAdapter;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.conditions.ConditionsWarningDialog;
import com.valdanix.ibb.summary.dialogs.ConditionsSelfEnteredDialog;
import com.valdanix.ibb.summary.dialogs.TheConditionsDialog;
import com.valdanix.ibb.summary.listeners.ConditionsLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ConditionsLayout extends BaseAllCurrentPastLayout implements ConditionsLayoutListener {

    private static final String TAG = "ConditionsLayout";
    private ConditionsAdapter adapter;
    private RecyclerView recyclerView;
    private MedicareParserUtils parserUtils;
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Created lazily by showProgress and reset to null by cancelProgress, so the first show after
     * a cancel builds a new dialog.
     */
    private ProgressDialog progress;
    private SummaryButton.SummaryButtonListener summaryButtonListener;
    /**
     * Starts as All; its name is the constraint handed to the adapter's filter on every rebuild or
     * row update.
     */
    private Constants.UsageFilter usageFilter = Constants.UsageFilter.All;


    public ConditionsLayout(Context context) {
        super(context);
        init(context);
    }

    public ConditionsLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ConditionsLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * EventBus delivers this on the main thread, as adapter notifications require. It acts on
     * whichever adapter the latest updateItems built.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshAdapterEvent event){
        adapter.notifyItemChanged(event.getRow());
    }


    @Override
    public void reSort(Constants.GlobalSortType sortType) {
        // The sort type is not used; the list is only rebuilt.
        updateItems();
    }


    @Override
    public void filterCurrent() {
        usageFilter = Constants.UsageFilter.Current;
        // Persisted before rebuilding so that createDefaultUsageFilter returns this choice later.
        api.getSharedPreferencesUtils().saveConditionsUsageFilter(usageFilter);
        updateItems();
    }


    @Override
    public void filterPast() {
        usageFilter = Constants.UsageFilter.Past;
        api.getSharedPreferencesUtils().saveConditionsUsageFilter(usageFilter);
        updateItems();
    }


    @Override
    public void filterAll() {
        usageFilter = Constants.UsageFilter.All;
        api.getSharedPreferencesUtils().saveConditionsUsageFilter(usageFilter);
        updateItems();
    }


    @Override
    public Constants.UsageFilter createDefaultUsageFilter() {
        usageFilter = api.getSharedPreferencesUtils().getConditionsUsageFilter();
        return usageFilter;
    }


    @Override
    public void init(Context context)
    {
        // Base setup runs before the list is inflated with the inherited inflater.
        super.init(context);
        parserUtils = new MedicareParserUtils();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        recyclerView = (RecyclerView) inflater.inflate(R.layout.conditions_recycler, null);
        recyclerView.setLayoutManager(layoutManager);

        addView(recyclerView);
    }


    /**
     * User clicked on row...Open modal dialog to display Condition info
     * @param row The row in the adapter the user clicked on to open modal dialog
     */
    @Override
    public void onRowClicked(Condition condition, DeduplicatedCondition deduplicatedCondition, final int row) {

        final TheConditionsDialog dialog = TheConditionsDialog.newInstance();
        dialog.setListener(new TheConditionsDialog.Listener() {
            @Override
            public void onMedlinePlusClicked(String name, String code, Api.Standard standard, String medlinePlusName, String alternateCode, Api.Standard alternateCodeStandard) {
                // MedlinePlus lookups are forwarded to the listener given in setItems, so setItems
                // must have run before a row is tapped. The dialog is then closed.
                summaryButtonListener.onMedlinePlusClicked(name, code, standard, medlinePlusName, alternateCode, alternateCodeStandard);
                dialog.dismiss();
            }


            @Override
            public void onDataChanged(int row, boolean categoryChanged) {
                // An edit refreshes the row and reapplies the filter. A changed category also
                // rebuilds the adapter from the api data.
                updateRow(row);
                if (categoryChanged) {
                    updateItems();
                }
            }


            @Override
            public void onDelete(int row) {
                deleteRow(row);
            }
        });

        //Close previously opened dialog
        api.getUtil().removeFragment(((AppCompatActivity) getMyContext()).getSupportFragmentManager(), "conditions_dialog");

        FragmentManager manager = ((AppCompatActivity) getMyContext()).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        // The condition is cast to Parcelable for the bundle, so the object passed in must
        // implement it or a ClassCastException follows. The deduplicated condition goes alongside
        // it under key_data2.
        bundle.putParcelable("key_data", (Parcelable) condition);
        bundle.putParcelable("key_data2", deduplicatedCondition);
        bundle.putInt("key_row", row);
        dialog.setArguments(bundle);
        dialog.show(manager, "conditions_dialog");

    }


    protected void showProgress() {

        // Built once and reused while it exists: maximum 100, determinate, and not cancelable by
        // back press or outside touch. Its Cancel button is the only way for the user to close it.
        if(progress == null) {
            progress = new ProgressDialog(getMyContext());
            progress.setMax(100);
            progress.setCancelable(false);
            progress.setIndeterminate(false);
            progress.setButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    progress.dismiss();
                }
            });
        }

        // The message is set on every show, including when an existing dialog is reused.
        progress.setMessage("Updating Conditions List...");
        progress.show();
    }


    protected void cancelProgress() {
        if(progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // Dropping the reference after dismissing makes the next showProgress create a new dialog.
        // This also happens when the dialog was already hidden.
        progress = null;
    }


    @Override
    public void setItems(SummaryButtonData data, SummaryButton.SummaryButtonListener summaryButtonListener1) {
        this.summaryButtonListener = summaryButtonListener1;

        getPlusButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                //Self-entered conditions can only be added while online
                if (! api.getNetworkUtils().isOnline()) {
                    summaryButtonListener.showMessage(R.string.self_entered_cond_online_only);
                }
                else {
                    final ConditionsSelfEnteredDialog dialog = ConditionsSelfEnteredDialog.newInstance();
                    dialog.show(((AppCompatActivity) getMyContext()).getSupportFragmentManager(), "add_conditions_dialog");
                    // Set just after show, which only commits a fragment transaction, so the
                    // listener is in place before the dialog can be dismissed. Dismissing it
                    // rebuilds the list.
                    dialog.setListener(new ConditionsSelfEnteredDialog.Listener() {
                        @Override
                        public void onDismiss() {
                            Log.d(TAG, "onDismiss");
                            updateItems();
                        }
                    });
                }
            }
        });

        // The first build happens here, after the listener is stored, because the adapter is given
        // summaryButtonListener.
        updateItems();
    }


    @Override
    public void showConditionWarnings(ConditionsProcedures conditionsProcedures, int listPosition) {
        Log.d(TAG, "showConditionWarnings: Condition warning clicked");
        // The warnings are shown as an activity, started with the condition data and its list
        // position as extras. overridePendingTransition(0, 0) turns off the opening animation.
        Intent intent = new Intent(getMyContext(), ConditionsWarningDialog.class);
        intent.putExtra("key_list_position", listPosition);
        intent.putExtra("key_data", conditionsProcedures);
        getMyContext().startActivity(intent);
        ((AppCompatActivity) getMyContext()).overridePendingTransition(0, 0);
    }


    /**
     * Rebuild the adapter and reapply the usage filter
     */
    @Override
    public void updateItems() {

        // A new adapter is built on every call; the decoration is added only once.
        adapter = new ConditionsAdapter(api, getMyContext(), api.getGson(), summaryButtonListener, this);

        Decorator decorator = new Decorator(
                getMyContext(),
                R.drawable.decorator_separator_conditions
        );

        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(decorator);
        }
        recyclerView.setAdapter(adapter);
        // The adapter receives both the raw conditions and their deduplicated forms before the
        // filter narrows them by usageFilter's name.
        adapter.update(api.getConditions(), api.getDataManager().getDeduplicatedConditions());
        adapter.getFilter().filter(usageFilter.name());

        // A VirusCheckEvent is posted after every rebuild, including rebuilds triggered by filter
        // changes, edits and self-entered additions.
        EventBus.getDefault().post(new VirusCheckEvent());
    }


    private void updateRow(int row) {
        //Refresh the adapter view
        adapter.notifyItemChanged(row);
        // Reapplying the filter keeps the shown rows matched to usageFilter after an edit.
        adapter.getFilter().filter(usageFilter.name());
    }


    private void deleteRow(int row) {
        //Remove the item on remove/button click
        adapter.removeItem(row);

        // notify event changed
        adapter.notifyItemRemoved(row);
        // After removeItem, the two notifications animate the removal and renumber the later rows.
        // For example, deleting row 1 of 4 leaves 3 items, and rows 1 and 2 take over from the old
        // positions 2 and 3.
        adapter.notifyItemRangeChanged(row, adapter.getItemCount());
    }


    @Override
    public void refreshAdapter(int row) {
        //Marks the row at position position to be invalidated.
        adapter.notifyItemChanged(row);
    }
}
