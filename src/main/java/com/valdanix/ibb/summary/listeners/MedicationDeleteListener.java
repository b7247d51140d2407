/*
 * Callback that receives a medication to delete, with its deduplicated entry and row position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.Medication;

public interface MedicationDeleteListener {
    void onDelete(Medication medication, DeduplicatedMedication deduplicatedMedication, int position);
}
