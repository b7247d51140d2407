/*
 * Callback for a clicked allergy row, passing the allergy and its position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.Allergy;

public interface AllergiesLayoutListener {
    void onRowClicked(Allergy allergy, int position);
}
