/*
 * Empty View contract with no methods; MedicalHistory implements it.
 */
package com.valdanix.ibb.summary.medical_history;

public interface MedicalHistoryContract {

    interface View {

    }
}
