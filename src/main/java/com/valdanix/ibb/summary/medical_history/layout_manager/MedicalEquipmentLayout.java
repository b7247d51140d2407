/*
 * Shows durable medical equipment records in a vertical RecyclerView, ordered by serviced period
 * and filtered by a saved date setting, and opens an edit dialog for a tapped row. init inflates
 * and attaches the recycler during construction. setItems keeps the button listener and calls
 * updateItems, which creates a new adapter, sorts the shared equipment list, loads it and applies
 * the current filter. filterAll and filterByDate save their choice to shared preferences and
 * refilter the adapter already present, so they must follow updateItems. Dialog edits come back as
 * a row number, and that single row is redrawn.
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
import com.valdanix.ibb.models.MedicalEquipment;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.layout_manager.BaseAllItemsDateFilteredLayout;
import com.valdanix.ibb.summary.listeners.MedicalEquipmentLayoutListener;
import com.valdanix.ibb.summary.medical_history.adapters.MedicalEquipmentAdapter;
import com.valdanix.ibb.summary.medical_history.dialogs.MedicalEquipmentDialog;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicalEquipmentLayout extends BaseAllItemsDateFilteredLayout implements MedicalEquipmentLayoutListener {
    private static final String TAG = "MedicalEquipmentLayout";
    private MedicareParserUtils parserUtils;
    private RecyclerView recyclerView;
    private MedicalEquipmentAdapter adapter;
    /**
     * Current filter. It starts as All and is replaced by the saved preference in
     * createDefaultFilter or by the filter methods; each updateItems call applies it.
     */
    private Constants.Filter filter = Constants.Filter.All;
    private DateTimeFormatter newDtf = DateTimeFormat.forPattern("yyyy-MM-dd");
    private SummaryButton.SummaryButtonListener summaryButtonListener;

    public MedicalEquipmentLayout(Context context) {
        // init follows the superclass constructor in all three constructors, so the recycler
        // exists before any data arrives.
        super(context);
        init(context);
    }

    public MedicalEquipmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MedicalEquipmentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void reSort(Constants.GlobalSortType type) {
        // The type is unused; the whole list is rebuilt, which repeats the serviced-period sort.
        updateItems();
    }

    @Override
    public void filterAll() {
        filter = Constants.Filter.All;
        // Writing the preference first means a later createDefaultFilter returns All. The adapter
        // is null until updateItems has created it.
        api.getSharedPreferencesUtils().saveMedicalEquipmentFilter(filter);
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public Constants.Filter createDefaultFilter() {
        // Assigns the saved value to the field while returning it, so the next rebuild applies
        // that filter.
        return filter = api.getSharedPreferencesUtils().getMedicalEquipmentFilter();
    }

    @Override
    public void filterByDate() {
        filter = Constants.Filter.DateFiltered;
        api.getSharedPreferencesUtils().saveMedicalEquipmentFilter(filter);
        // The enum name is the constraint the adapter's Filter receives, "DateFiltered" in this
        // case.
        adapter.getFilter().filter(filter.name());
    }

    public void init(Context context) {
        // Base setup runs first, because the inflate call below relies on the inherited inflater.
        super.init(context);
        parserUtils = new MedicareParserUtils();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        // Inflated with no parent and then added as this layout's child through addView.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.diagnostics_test_recycler, null);
        recyclerView.setLayoutManager(mLayoutManager);
        addView(recyclerView);
    }

    // Sort the list in descending order by serviced period.
    private void sortDescending(ArrayList medicalEquipmentList) {
        // Unlike the other record types, which sort by billable period, this list is ordered by
        // serviced period. The raw ArrayList parameter means element types are not checked.
        parserUtils.sortByServicedPeriod(medicalEquipmentList);
    }

    // Fires when a card row in the recycler view is clicked
    // Will open a dialog to allow users to view/edit a bit more data here.
    @Override
    public void onRowClicked(MedicalEquipment medicalEquipment, int row) {
        Log.d(TAG, "onClick: Row has been clicked");

        MedicalEquipmentDialog dialog = MedicalEquipmentDialog.newInstance();
        dialog.setListener(new MedicalEquipmentDialog.Listener() {
            @Override
            public void onDataChanged(int row) {
                updateRow(row);
            }
        });

        // Drops any dialog still registered under this tag, so a second tap does not stack another
        // dialog. The cast fails unless the host context is an AppCompatActivity.
        api.getUtil().removeFragment(((AppCompatActivity)getMyContext()).getSupportFragmentManager(), "medical_equipment_dialog");
        FragmentManager fragmentManager = ((AppCompatActivity)getMyContext()).getSupportFragmentManager();
        Bundle args = new Bundle();
        // The dialog reads the item and its row from these keys, and that row is what
        // onDataChanged sends back.
        args.putParcelable("key_data", medicalEquipment);
        args.putInt("key_row", row);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "medical_equipment_dialog");
    }

    @Override
    public void setItems(SummaryButtonData data, SummaryButton.SummaryButtonListener summaryButtonListener) {
        // Stored before updateItems because the adapter constructor takes this listener; the data
        // argument is unused.
        this.summaryButtonListener = summaryButtonListener;
        updateItems();
    }

    @Override
    public void updateItems() {
        // A fresh adapter per rebuild; the item decoration is added only once.
        adapter = new MedicalEquipmentAdapter(api, getMyContext(), summaryButtonListener, this);
        Decorator decoration = new Decorator(getMyContext(), R.drawable.decorator_separator_medical_equipment);

        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(decoration);
        }
        recyclerView.setAdapter(adapter);

        // Sorting happens before the list is handed over, so the adapter receives it already
        // ordered.
        sortDescending(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getMedicalEquipmentList());

        // Fetches the same records list that was just sorted and fills the new adapter with it.
        adapter.update(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getMedicalEquipmentList());

        // Applies the remembered filter to the fresh adapter so an earlier date filter stays in
        // effect.
        adapter.getFilter().filter(filter.name());
    }

    // Update the rows text by passing in the row number of interest.
    private void updateRow(int row) {
        adapter.notifyItemChanged(row);
    }

    @Override
    public void refreshAdapter(int row) {
        // Redraws only the given row, the same effect as updateRow.
        adapter.notifyItemChanged(row);
    }
}
