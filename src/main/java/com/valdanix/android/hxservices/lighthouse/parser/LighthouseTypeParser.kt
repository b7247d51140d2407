/*
 * Turns one resource into a parsed JSONObject; a null return makes parseCodes drop it.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import org.json.JSONException
import org.json.JSONObject

interface LighthouseTypeParser {
    @Throws(JSONException::class)
    fun parse(resource: JSONObject): JSONObject?
}
