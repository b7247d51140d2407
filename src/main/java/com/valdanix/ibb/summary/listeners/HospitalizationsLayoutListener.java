/*
 * Callback for a clicked hospitalization row, passing it and its position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.Hospitalization;

public interface HospitalizationsLayoutListener {
    void onRowClicked(Hospitalization hospitalization, int position);
}
