/*
 * Groups string keys as compile-time constants, each valued exactly as its own name, so callers
 * share one spelling of every key instead of repeating literals. Changing a value changes every
 * lookup that uses that constant, and renaming a constant leaves the string itself unchanged.
 */
package com.valdanix.android.hxservices.private_models

/**
 * Marked internal, so these keys are visible only inside this module and are reached through the
 * companion, as in MedicareConstants.entry.
 */
internal class MedicareConstants {
    companion object {
        const val resourceType: String = "resourceType"
        const val category: String = "category"
        const val service: String = "service"
        const val role: String = "role"
        const val quantity: String = "quantity"
        const val item: String = "item"
        const val admitting: String = "admitting"
        const val principal: String = "principal"
        const val diagnosis: String = "diagnosis"
        const val facility: String = "facility"
        const val servicedPeriod: String = "servicedPeriod"

        const val procedureCodeableConcept: String = "procedureCodeableConcept"
        const val diagnosisCodeableConcept: String = "diagnosisCodeableConcept"
        const val locationCodeableConcept: String = "locationCodeableConcept"

        const val recordedDate: String = "recordedDate"
        const val entry: String = "entry"
        const val procedure: String = "procedure"
        const val billablePeriod: String = "billablePeriod"


        const val diagnosisIndex: String = "diagnosisIndex"

        const val careTeam: String = "careTeam"
        const val servicedDate: String = "servicedDate"
        const val sequence: String = "sequence"
    }
}
