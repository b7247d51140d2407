/*
 * Callback for a clicked medical equipment row, with its position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.MedicalEquipment;

public interface MedicalEquipmentLayoutListener {
    void onRowClicked(MedicalEquipment medicalEquipment, int position);
}
