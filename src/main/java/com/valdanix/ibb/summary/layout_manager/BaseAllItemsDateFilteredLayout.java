package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Filterable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.summary.BaseButtonLayout;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Extend this class to create other sections of the Summary
 */
public abstract class BaseAllItemsDateFilteredLayout extends BaseButtonLayout {

    /*
     * A section that shows one list of records (diagnostic tests, imaging studies) calls addRows
     * and showRows, and leaves the rest to this class; the other sections keep their own.
     */
    private RecyclerView rows;
    private Constants.Filter filter = Constants.Filter.All;
    private Supplier<Constants.Filter> savedFilter;
    private Consumer<Constants.Filter> saveFilter;
    protected SummaryButton.SummaryButtonListener summaryButtonListener;

    public BaseAllItemsDateFilteredLayout(Context context)
    {
        super(context);
    }


    public BaseAllItemsDateFilteredLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public BaseAllItemsDateFilteredLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    /**
     * All the views in the section
     */
    public void filterAll() {
        useFilter(Constants.Filter.All);
    }

    /**
     * Views in the section filtered by date
     */
    public void filterByDate() {
        useFilter(Constants.Filter.DateFiltered);
    }

    /**
     * Returns the filter to use at startup for the date-filtered view.
     */
    public Constants.Filter createDefaultFilter() {
        return filter = savedFilter.get();
    }

    /** Adds the list of rows; the filter chosen is read and saved through the two functions. */
    protected void addRows(Context context, Supplier<Constants.Filter> savedFilter, Consumer<Constants.Filter> saveFilter) {
        this.savedFilter = savedFilter;
        this.saveFilter = saveFilter;
        rows = (RecyclerView) inflater.inflate(R.layout.diagnostics_test_recycler, null);
        rows.setLayoutManager(new LinearLayoutManager(context));
        rows.addItemDecoration(new Decorator(context, R.drawable.decorator_separator));
        addView(rows);
    }

    /** Shows the adapter's rows, filtered by the filter chosen. */
    protected <A extends RecyclerView.Adapter<?> & Filterable> void showRows(A adapter) {
        rows.setAdapter(adapter);
        adapter.getFilter().filter(filter.name());
    }

    private void useFilter(Constants.Filter filter) {
        this.filter = filter;
        saveFilter.accept(filter);
        ((Filterable) rows.getAdapter()).getFilter().filter(filter.name());
    }

    /** Opens the dialog of a tapped row with its record. */
    protected void showDialog(DialogFragment dialog, String tag, Parcelable record, int row) {
        FragmentManager fragmentManager = ((AppCompatActivity) getMyContext()).getSupportFragmentManager();
        api.getUtil().removeFragment(fragmentManager, tag);
        Bundle args = new Bundle();
        args.putParcelable("key_data", record);
        args.putInt("key_row", row);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public void setItems(SummaryButtonData data, SummaryButton.SummaryButtonListener summaryButtonListener) {
        this.summaryButtonListener = summaryButtonListener;
        updateItems();
    }

    @Override
    protected void reSort(Constants.GlobalSortType type) {
        updateItems();
    }

    @Override
    public void refreshAdapter(int row) {
        rows.getAdapter().notifyItemChanged(row);
    }
}
