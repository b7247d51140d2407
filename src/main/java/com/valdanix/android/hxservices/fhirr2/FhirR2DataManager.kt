/*
 * Holds mutable lists of JSON objects for conditions, allergy intolerances and codes.
 */
package com.valdanix.android.hxservices.fhirr2

import org.json.JSONObject

open class FhirR2DataManager {
    val conditionList = mutableListOf<JSONObject>()
    val allergyIntoleranceList = mutableListOf<JSONObject>()
    /**
     * Filled by the addCode extension, which appends nested objects taken from larger JSON
     * payloads.
     */
    val code = mutableListOf<JSONObject>()

}
