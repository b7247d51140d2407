package com.valdanix.android.hxservices.public_models.common

/**
 * JSON keys shared by the parsers of every provider, with beginningOfTime, the date used for an
 * unknown start or end of a period.
 */
object CommonConstants {
    /**
     * Each value is the literal key or value as it appears in the JSON, so a change here changes
     * what the code using it reads and writes.
     */
    const val coding = "coding"
    const val procedure = "procedure"
    const val code = "code"
    const val system = "system"
    const val sourceId = "sourceId"
    /**
     * Also the source id MedicareApi.getSourceId() returns when neither the object nor a care
     * service gives one.
     */
    const val unknown = "unknown"
    const val start = "start"
    const val end = "end"
    const val value = "value"
    const val sequence = "sequence"
    const val resourceType = "resourceType"
    const val provider = "provider"
    const val role = "role"
    const val display = "display"
    const val item = "item"
    const val NPI1 = "NPI-1"
    const val NPI2 = "NPI-2"
    const val claimType = "claimType"
    const val dosageInstructions = "dosageInstructions"
    const val identifier = "identifier"
    const val primary = "primary"

    /** ISO yyyy-MM-dd; sorting and deduplication compare it as a date string. */
    const val beginningOfTime = "1900-01-01"
}
