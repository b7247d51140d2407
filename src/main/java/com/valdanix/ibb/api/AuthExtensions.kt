/*
 * Merges a token JSON response into the auth info; only the tokens present are overwritten, and
 * the info is always marked updated.
 */
package com.valdanix.ibb.api

import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import org.json.JSONObject

internal fun VaAuthInfo.update(json: String) {
    val jsonObject = JSONObject(json)
    if (jsonObject.has("access_token")) {
        accessToken = jsonObject.getString("access_token")
    }

    if (jsonObject.has("refresh_token")) {
        refreshToken = jsonObject.getString("refresh_token")
    }
    updated = true
}
