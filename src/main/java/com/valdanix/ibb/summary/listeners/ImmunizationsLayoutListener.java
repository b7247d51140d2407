/*
 * Callback for a clicked immunization row, passing it and its position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.Immunization;

public interface ImmunizationsLayoutListener {
    void onRowClicked(Immunization immunization, int position);
}
