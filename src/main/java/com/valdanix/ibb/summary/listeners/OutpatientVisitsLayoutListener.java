package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.OutpatientVisit;

public interface OutpatientVisitsLayoutListener {
    /**
     * Called when an outpatient visit row is tapped, with its list position.
     */
    void onRowClicked(OutpatientVisit outpatientVisit, int position);
}
