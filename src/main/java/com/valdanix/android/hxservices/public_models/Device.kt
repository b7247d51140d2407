/*
 * Parses a JSON string and exposes three device fields, each an empty string when absent.
 */
package com.valdanix.android.hxservices.public_models

import org.json.JSONObject

data class Device(val json: String) : JSONObject(json) {
    val deviceId = optString("DeviceID")
    val deviceKey = optString("DeviceKey")
    val deviceToken = optString("DeviceToken")
}
