/*
 * Translates coding-system URIs into the API's Standard enum, so each code can be tagged with its
 * vocabulary.
 */
package com.valdanix.ibb.api

internal class CodingUtils {
    // Maps a coding system URI to its standard, falling back to hx
    fun getStd(system: String): Api.Standard {
        return when (system) {
            "http://hl7.org/fhir/sid/ndc" -> Api.Standard.ndc
            "http://hl7.org/fhir/sid/ndc/" -> Api.Standard.ndc
            "http://hl7.org/fhir/sid/icd-10", "http://hl7.org/fhir/sid/icd-10-cm" -> Api.Standard.icd10
            "http://hl7.org/fhir/sid/icd-9", "http://hl7.org/fhir/sid/icd-9-cm" -> Api.Standard.icd9
            "http://hl7.org/fhir/sid/cvx", "http://hl7.org/fhir/sid/cvx/" -> Api.Standard.cvx
            "http://snomed.info/sct", "http://snomed.info/sct/" -> Api.Standard.snomed
            "http://www.nlm.nih.gov/research/umls/rxnorm", "http://www.nlm.nih.gov/research/umls/rxnorm/" -> Api.Standard.rxnorm
            "http://valdanix/coding/system/text" -> Api.Standard.text
            else -> Api.Standard.hx
        }
    }
}
