/*
 * Callback for a clicked home health care row, with its position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.HomeHealthCare;

public interface HomeHealthCareLayoutListener {
    void onRowClicked(HomeHealthCare homeHealthCare, int position);
}
