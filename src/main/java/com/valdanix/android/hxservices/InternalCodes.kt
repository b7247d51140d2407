/*
 * Holds shared string constants in one companion object, so other code can refer to each key by a
 * compile-time name instead of repeating the literal. Most constants are set to a string equal to
 * their own name. The exceptions are the two hyphenated provider identifiers and the coding-system
 * identifier.
 */
package com.valdanix.android.hxservices

class InternalCodes {

    companion object {
        const val text = "text"
        const val coding = "coding"
        const val rawCodes = "rawCodes"
        const val decodedObject = "decodedObject"
        const val services = "services"
        const val codes = "codes"
        const val entry = "entry"
        const val self = "self"

        // conditions
        const val enumerationType = "enumerationType"

        // service requests
        const val productOrService = "productOrService"
        const val hcpcs = "hcpcs"

        // medication requests
        const val medicationCodeableConcept = "medicationCodeableConcept"
        const val provider_npi = "provider_npi"

        const val procedures = "procedures"
        const val diagnosis = "diagnosis"
        const val diagnosisCodeableConcept = "diagnosisCodeableConcept"
        const val other_diagnosis = "other_diagnosis"
        const val principal_diagnosis = "principal_diagnosis"
        const val facility_npi = "facility_npi"

        /**
         * This is the only constant here that holds a URI-style system string rather than a bare
         * key.
         */
        const val text_coding_system = "http://valdanix/coding/system/text"

        // providers

        const val npis = "npis"
        /**
         * These two differ from their names because the stored values use a hyphen, so code that
         * compares against the literal must use the value, not the constant's name.
         */
        const val NPI1 = "NPI-1"
        const val NPI2 = "NPI-2"
        const val qualification = "qualification"
        const val npi = "npi"
        const val seq = "seq"
        const val type = "type"
        /**
         * The values from here through PDE are upper-case strings identical to their names, so a
         * lower-case spelling would not equal them.
         */
        const val INPATIENT = "INPATIENT"
        const val OUTPATIENT = "OUTPATIENT"
        const val HHA = "HHA"
        const val SNF = "SNF"
        const val DME = "DME"
        const val HOSPICE = "HOSPICE"
        const val CARRIER = "CARRIER"
        const val PDE = "PDE"


        const val careTeamLinkId = "careTeamLinkId"

        const val type_hint = "type_hint"
        const val loincIds = "loincIds"
        const val resolved_providers = "resolved_providers"
        const val unique_providers = "unique_providers"
        const val provider_npis = "provider_npis"
        const val other_codes = "other_codes"
        const val resource = "resource"
        const val original_id = "original_id"
        const val admitting_diagnosis = "admitting_diagnosis"
    }


}
