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
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.summary.adapters.ImagingStudiesAdapter;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.dialogs.ImagingStudiesDialog;
import com.valdanix.ibb.summary.listeners.ImagingStudiesLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

/**
 * Shows the imaging studies from the Medicare claims as a list of rows, filtered by either All or
 * DateFiltered, with the choice saved in shared preferences so it persists.
 */
public class ImagingStudiesLayout extends BaseAllItemsDateFilteredLayout implements ImagingStudiesLayoutListener {
    private static final String TAG = "ImagingStudiesLayout";
    private RecyclerView recyclerView;
    private ImagingStudiesAdapter adapter;
    private Constants.Filter filter = Constants.Filter.All;
    private SummaryButton.SummaryButtonListener summaryButtonListener;

    public ImagingStudiesLayout(Context context) {
        super(context);
        init(context);
    }

    public ImagingStudiesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImagingStudiesLayout(Context context, AttributeSet attrs, int defStyle) {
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
        api.getSharedPreferencesUtils().saveImagingStudiesFilter(filter);
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public Constants.Filter createDefaultFilter() {
        return filter = api.getSharedPreferencesUtils().getImagingStudiesFilter();
    }

    @Override
    public void filterByDate() {
        filter = Constants.Filter.DateFiltered;
        api.getSharedPreferencesUtils().saveImagingStudiesFilter(filter);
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
    public void onRowClicked(ImagingStudy imagingStudy, int row) {
        Log.d(TAG, "onClick: Row has been clicked");

        ImagingStudiesDialog dialog = ImagingStudiesDialog.newInstance();
        dialog.setListener(new ImagingStudiesDialog.Listener() {
            @Override
            public void onDataChanged(int row) {
                refreshAdapter(row);
            }
        });

        FragmentManager fragmentManager = ((AppCompatActivity) getMyContext()).getSupportFragmentManager();
        api.getUtil().removeFragment(fragmentManager, "imaging_studies_dialog");
        Bundle args = new Bundle();
        args.putParcelable("key_data", imagingStudy);
        args.putInt("key_row", row);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "imaging_studies_dialog");
    }

    @Override
    public void setItems(SummaryButtonData data, SummaryButton.SummaryButtonListener summaryButtonListener) {
        this.summaryButtonListener = summaryButtonListener;
        updateItems();
    }

    @Override
    public void updateItems() {
        adapter = new ImagingStudiesAdapter(api, getMyContext(), summaryButtonListener, this);
        recyclerView.setAdapter(adapter);
        adapter.update(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImagingStudyList());
        adapter.getFilter().filter(filter.name());
    }

    @Override
    public void refreshAdapter(int row) {
        adapter.notifyItemChanged(row);
    }
}
