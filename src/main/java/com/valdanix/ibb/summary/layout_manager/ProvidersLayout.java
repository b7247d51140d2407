/*
 * Shows the provider list in a RecyclerView with a current, past or all usage filter that is saved
 * to shared preferences. setItems hides the plus button and builds the adapter through
 * updateItems, which loads the API's providers and applies the filter by its enum name. Unlike
 * updateItems, the filter methods reapply the filter to the existing adapter without rebuilding
 * it, so they need setItems to have run first. Clicking a row opens a provider dialog whose
 * data-changed callback redraws that row and refilters.
 */
package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.summary.adapters.ProvidersAdapter;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.dialogs.ProvidersDialog;
import com.valdanix.ibb.summary.listeners.ProvidersLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.widgets.Decorator;

public class ProvidersLayout extends BaseAllCurrentPastLayout implements ProvidersLayoutListener {
    private static final String TAG = "ProvidersLayout";

    private RecyclerView recyclerView;
    private ProvidersAdapter adapter;
    /**
     * Starts as Current until createDefaultUsageFilter or a filter method replaces it.
     */
    private Constants.UsageFilter usageFilter = Constants.UsageFilter.Current;
    private SummaryButton.SummaryButtonListener summaryButtonListener;


    public ProvidersLayout(Context context) {
        super(context);
        init(context);
    }

    public ProvidersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProvidersLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void reSort(Constants.GlobalSortType globalSortType) {
        updateItems();
    }

    @Override
    public void filterCurrent() {
        usageFilter = Constants.UsageFilter.Current;
        api.getSharedPreferencesUtils().saveProvidersUsageFilter(usageFilter);
        adapter.getFilter().filter(usageFilter.name());
    }

    @Override
    public void filterPast() {
        usageFilter = Constants.UsageFilter.Past;
        api.getSharedPreferencesUtils().saveProvidersUsageFilter(usageFilter);
        adapter.getFilter().filter(usageFilter.name());
    }

    @Override
    public void filterAll() {
        usageFilter = Constants.UsageFilter.All;
        api.getSharedPreferencesUtils().saveProvidersUsageFilter(usageFilter);
        adapter.getFilter().filter(usageFilter.name());
    }

    @Override
    public Constants.UsageFilter createDefaultUsageFilter() {
        // Caches the stored filter in the field so the next rebuild uses it.
        usageFilter = api.getSharedPreferencesUtils().getProvidersUsageFilter();
        return usageFilter;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Inflated without a parent and added as this layout's content; every constructor runs it.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.providers_recycler, null);
        recyclerView.setLayoutManager(layoutManager);

        addView(recyclerView);
    }


    @Override
    public void onRowClicked(Provider provider, NpiProvider npiProvider, int row) {
        Log.d(TAG, "onClick: Row has been clicked");
        final ProvidersDialog dialog = ProvidersDialog.newInstance();

        dialog.setListener(new ProvidersDialog.Listener() {
            @Override
            public void onDataChanged(int row) {
                updateRow(row);
            }
        });

        // Removes any fragment still tagged providers_dialog, the same tag used when showing, so
        // only one provider dialog is shown at a time.
        api.getUtil().removeFragment(((AppCompatActivity) getMyContext()).getSupportFragmentManager(), "providers_dialog");

        final FragmentManager fragmentManager = ((AppCompatActivity) getMyContext()).getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_data", provider);
        bundle.putParcelable("key_data2", npiProvider);
        bundle.putInt("key_row", row);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, "providers_dialog");
    }

    @Override
    public void setItems(SummaryButtonData summaryButtonData, SummaryButton.SummaryButtonListener listener) {
        summaryButtonListener = listener;
        // Providers have no add action here, so the plus button is removed from the layout.
        getPlusButton().setVisibility(View.GONE);
        updateItems();
    }

    @Override
    public void updateItems() {
        // A new adapter on each call; the decoration below is added only once.
        adapter = new ProvidersAdapter(api, getMyContext(), summaryButtonListener, this);

        Decorator decoration = new Decorator(getMyContext(), R.drawable.decorator_separator_providers);

        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(decoration);
        }
        recyclerView.setAdapter(adapter);

        // The adapter is loaded only from the API's provider list, then filtered by the current
        // usage filter's name.
        adapter.update(api.getProviders());

        adapter.getFilter().filter(usageFilter.name());
    }

    private void updateRow(int row) {
        adapter.notifyItemChanged(row);
        // Refiltering after the redraw lets an edited provider whose usage changed move into or
        // out of view.
        adapter.getFilter().filter(usageFilter.name());
    }

    @Override
    public void refreshAdapter(int row) {
        // Redraws one row without reapplying the filter.
        adapter.notifyItemChanged(row);
    }


}
