/*
 * Callbacks for a medications list: row clicks pass the medication, its deduplicated entry and
 * position, updateItems takes no arguments, and two methods pass a Drug for warnings or
 * interactions.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.Medication;

public interface MedicationsLayoutListener {
    void onRowClicked(Medication medication, DeduplicatedMedication deduplicatedMedication, int position);

    void updateItems();

    void showDrugWarnings(Drug drug, boolean flag, int position);

    void showDrugInteractions(Drug drug, DeduplicatedMedication deduplicatedMedication, int position);
}
