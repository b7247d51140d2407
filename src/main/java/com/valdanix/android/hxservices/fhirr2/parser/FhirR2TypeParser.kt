/*
 * Single-method contract for per-type parsers, where returning null rejects the resource.
 */
package com.valdanix.android.hxservices.fhirr2.parser

import org.json.JSONObject

interface FhirR2TypeParser {
    fun parse(resource: JSONObject): JSONObject?
}
