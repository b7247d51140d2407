/*
 * Callback for a clicked ER visit row, passing the visit and position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.ErVisit;

public interface ErVisitsLayoutListener {
    void onRowClicked(ErVisit erVisit, int position);
}
