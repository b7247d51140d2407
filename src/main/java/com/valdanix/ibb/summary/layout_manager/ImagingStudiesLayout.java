package com.valdanix.ibb.summary.layout_manager;

import android.content.Context;

import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.summary.adapters.ImagingStudiesAdapter;
import com.valdanix.ibb.summary.dialogs.ImagingStudiesDialog;
import com.valdanix.ibb.summary.listeners.ImagingStudiesLayoutListener;

/**
 * Shows the imaging studies of every source as a list of rows, filtered by either All or
 * DateFiltered, with the choice saved in shared preferences so it persists.
 */
public class ImagingStudiesLayout extends BaseAllItemsDateFilteredLayout implements ImagingStudiesLayoutListener {

    public ImagingStudiesLayout(Context context) {
        super(context);
        init(context);
        // The getter and saver give the base class the imaging-studies filter. Passing another
        // section's pair would tie both sections to one saved choice.
        addRows(context, () -> api.getSharedPreferencesUtils().getImagingStudiesFilter(),
                filter -> api.getSharedPreferencesUtils().saveImagingStudiesFilter(filter));
    }

    @Override
    public void onRowClicked(ImagingStudy imagingStudy, int row) {
        ImagingStudiesDialog dialog = ImagingStudiesDialog.newInstance();
        // A change made in the dialog redraws just the row that was clicked.
        dialog.setListener(this::refreshAdapter);
        showDialog(dialog, "imaging_studies_dialog", imagingStudy, row);
    }

    @Override
    public void updateItems() {
        ImagingStudiesAdapter adapter = new ImagingStudiesAdapter(api, getMyContext(), summaryButtonListener, this);
        adapter.update(api.getImagingStudies());
        showRows(adapter);
    }
}
