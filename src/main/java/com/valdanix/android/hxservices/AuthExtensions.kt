/*
 * Extension functions that merge a JSON token response into each of six provider auth objects in
 * place, all with the same logic. The response string is parsed with org.json, and only the two
 * token fields are copied. Fields missing from the response keep their earlier values. Each call
 * ends by raising the object's updated flag.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.epic.EpicAuth
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersAuth
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth

import org.json.JSONObject

/**
 * Updates the tokens of this VaAuth from a json auth response string.
 */
fun VaAuth.update(json: String) {
    // A malformed string makes the JSONObject constructor throw before any field changes, so the
    // object stays as it was.
    val jsonObject = JSONObject(json)
    // access_token is replaced whenever the key exists, while refresh_token below also needs a
    // non-null value.
    if (jsonObject.has("access_token"))
    {
        access_token = jsonObject.getString("access_token")
    }
    if (!jsonObject.isNull("refresh_token")) {
        refresh_token = jsonObject.getString("refresh_token")
    }
    // Set even when the response held neither token, so any successfully parsed response counts as
    // an update.
    updated = true
}

/**
 * Same merge as VaAuth.update, applied to CareSourceAuth.
 */
fun CareSourceAuth.update(json: String) {
    val jsonObject = JSONObject(json)
    if (jsonObject.has("access_token")) {
        access_token = jsonObject.getString("access_token")
    }
    if (!jsonObject.isNull("refresh_token")) {
        refresh_token = jsonObject.getString("refresh_token")
    }
    updated = true
}

fun UnitedHealthcareAuth.update(json: String) {
    val jsonObject = JSONObject(json)
    if (jsonObject.has("access_token")) {
        access_token = jsonObject.getString("access_token")
    }

    if (!jsonObject.isNull("refresh_token")) {
        refresh_token = jsonObject.getString("refresh_token")
    }

    updated = true
}

fun HealthPartnersAuth.update(json: String) {
    val jsonObject = JSONObject(json)
    if (jsonObject.has("access_token"))
    {
        access_token = jsonObject.getString("access_token")
    }
    // As in the other updates, an absent key or a JSON null refresh_token keeps the previous
    // token.
    if (!jsonObject.isNull("refresh_token")) {
        refresh_token = jsonObject.getString("refresh_token")
    }
    updated = true
}

fun EpicAuth.update(json: String) {
    val jsonObject = JSONObject(json)
    if (jsonObject.has("access_token"))
    {
        access_token = jsonObject.getString("access_token")
    }
    if (!jsonObject.isNull("refresh_token")) {
        refresh_token = jsonObject.getString("refresh_token")
    }
    updated = true
}

fun HumanaAuth.update(json: String) {
    val jsonObject = JSONObject(json)
    if (jsonObject.has("access_token"))
    {
        access_token = jsonObject.getString("access_token")
    }
    if (!jsonObject.isNull("refresh_token")) {
        refresh_token = jsonObject.getString("refresh_token")
    }
    updated = true
}
