/*
 * Deprecated mapping from a summary record type to the label of its default filter.
 */
package com.valdanix.ibb.summary.button;

@Deprecated
public class FilterNameFactory {

    public static String create(SummaryButton.RecordType recordType) {
        // Twelve record types map to "All" and Medications maps to "All Meds"; any other value
        // yields an empty string. A null type makes the switch throw.
        switch (recordType) {
            case Immunizations:
            case Conditions:
            case Allergies:
            case ImagingStudies:
            case DiagnosticTests:
            case Providers:
            case PreventativeServices:
            case OutpatientVisits:
            case ErAndUrgentCare:
            case Hospitalizations:
            case NursingHomeRehabHospice:
            case MedicalEquipment:
                return "All";
            case Medications:
                return "All Meds";
            default:
                return "";

        }
    }

}
