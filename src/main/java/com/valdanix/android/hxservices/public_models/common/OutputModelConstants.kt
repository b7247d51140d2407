/*
 * Holds the string keys and type labels shared by the output models in a companion object, so code
 * reads them as OutputModelConstants.name with no instance. They are plain vals rather than const,
 * so each is a property read through a getter, and none can be used as an annotation argument.
 */
package com.valdanix.android.hxservices.public_models.common

class OutputModelConstants {

    companion object {
        val position = "position"
        val text = "text"
        val topical = "topical"
        val warnings = "warnings"
        val sequence = "sequence"
        val shortText = "shortText"
        val type = "type"
        val id = "id"
        val name = "name"
        /**
         * The property names and values differ here: name_use holds use and name_family holds
         * family, so search by value when tracing a key.
         */
        val name_use = "use"
        val name_family = "family"
        val resourceType = "resourceType"
        val status = "status"

        val providers = "providers"
        val provider = "provider"
        val organization = "organization"
        val hha = "hha"
        val role = "role"
        val display = "display"
        val facility = "facility"
        val metaData = "metaData"
        val period = "period"
        val code = "code"
        val system = "system"
        val sourceId = "sourceId"
        val start = "start"
        val end = "end"
        val quantity = "quantity"
        val dosage = "dosage"
        val value = "value"
        val unit = "unit"
        val loinc = "loinc"
        val coding = "coding"

        val deduplicationKey = "deduplicationKey"

        /**
         * The value is a longer capitalized string than the property name, so code should match on
         * this constant rather than on the eob spelling.
         */
        val eob = "ExplainationOfBenefit"
        val condition = "condition"
        val medication = "medication"
        val immunization = "immunization"
        val diagnosticTest = "diagnosticTest"
        val hospitalization = "hospitalization"
        val unknown = "unknown"
        val allergy = "allergy"

        val observation = "observation"
        val service = "service"
        val principalDiagnosis = "principalDiagnosis"
        val admittingDiagnosis = "admittingDiagnosis"
        val outpatientVisit = "outpatientVisit"
        val homeHealthHospice = "homeHealthHospice"
        val procedure = "procedure"
        val procedure_service = "procedure_service"
        val procedures = "procedures"
        val ervisit = "ervisit"

        /**
         * These resource type values start with a capital letter, unlike the lowercase
         * diagnosticTest and hospitalization labels above, and string comparison is case
         * sensitive.
         */
        val resourceType_DiagnosticTest = "DiagnosticTest"
        val resourceType_Hospitalization = "Hospitalization"
        /**
         * Unlike its neighbours, this value is lowercase and equal to ervisit, so both constants
         * match the same string.
         */
        val resourceType_ErVisit = "ervisit"

        val imagingStudy = "imagingStudy"
        val medicalEquipment = "medicalEquipment"
        val billablePeriod = "billablePeriod"
        val diagnosis = "diagnosis"

        val addressLine1 = "addressLine1"
        val addressLine2 = "addressLine2"
        val city = "city"

        val classification = "classification"
        val licenseNumber = "licenseNumber"
        val fax = "fax"
        val legalCredential = "legalCredential"
        val phone = "phone"
        val postalCode = "postalCode"
        val state = "state"
        /**
         * These two keys start with a capital letter, unlike the camelCase keys around them.
         */
        val LegalProviderLastName = "LegalProviderLastName"
        val LegalProviderFirstName = "LegalProviderFirstName"
        val businessName = "businessName"

        val hxCoding = "hxCoding"
        val NPI2 = "NPI-2"
        val NPI1 = "NPI-1"
        val hasUniqueProvider = "hasUniqueProvider"

        // lab results
        val low = "low"
        val high = "high"
        val referenceRanges = "referenceRanges"
        val interpretation = "interpretation"
        val principal = "principal"
        val admitting = "admitting"
        val other = "other"
        val subType = "subType"
        val birthDate = "birthDate"

        val hxLoincId = "hxLoincId"
    }

}
