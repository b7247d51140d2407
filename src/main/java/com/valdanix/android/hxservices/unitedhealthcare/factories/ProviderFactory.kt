/*
 * Turns one provider JSON record into a Provider health object. create() reads optional string
 * fields straight from the record and takes the source id from the API's current care service. It
 * then passes everything positionally to the Provider constructor. The factory keeps no state
 * between calls apart from the Api it was given.
 */
package com.valdanix.android.hxservices.unitedhealthcare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider

import org.json.JSONObject

/**
 * Builds a Provider health object from one JSON record; returns null when the record has no type
 * or lastName field.
 */
class ProviderFactory(var api: Api){

    private var TAG = "ProviderFactory"

    /**
     * Fields missing from the record become null, and only a missing type or lastName makes
     * create() return null. A record lacking both id and code throws JSONException instead.
     */
    fun create(obj: JSONObject): HealthObject? {
        if(api.isVerbose) {
            Log.d("verbose", "$TAG decoding from HealthObject JSON building provider create(obj: JSONObject,serverCodeObject:JSONObject)")
            Log.d(TAG,"building condition")
        }

        var id             = if(obj.has(OutputModelConstants.id)) obj.getString(OutputModelConstants.id) else null
               // Falls back to the code field when there is no id. getString throws rather than
               // returning null, so from here on id is non-null and the id!! below cannot fail.
               id          = id ?: obj.getString("code")
        // Only the presence of the type key is checked; its value is ignored and replaced by the
        // fixed string provider.
        val typeStr        = if(obj.has(OutputModelConstants.type)) "provider" else null
            if(typeStr==null){return null}
        if(api.isVerbose) {
            Log.d("verbose","found providers")
            Log.d(TAG,"found providers")
        }
        val lastName     = if(obj.has("lastName"))     obj.getString("lastName")    else null
        val firstName    = if(obj.has("firstName"))    obj.getString("firstName")   else null
        val address1     = if(obj.has("addressLine1")) obj.getString("addressLine1") else null
        val address2     = if(obj.has("addressLine2")) obj.getString("addressLine2") else null
        val classify     = if(obj.has("classification")) obj.getString("classification") else null
        val credential   = if(obj.has("legalCredential")) obj.getString("legalCredential") else null
        val city         = if(obj.has("city")) obj.getString("city") else null
        val telephone    = if(obj.has("phone")) obj.getString("phone") else null
        val zipcode      = if(obj.has("postalCode")) obj.getString("postalCode") else null
        var sourceId: String? = ""
            // The source id comes from the current care service id, not from the record, so every
            // provider built here shares it; "Unknown" when no care service is set.
            api.unitedHealthcareApi.careService?.let{ sourceId = it.id } ?: run{ sourceId = "Unknown" }
        val state        = if(obj.has("state")) obj.getString("state") else null
        return Provider(
            typeStr,
            firstName,
            lastName ?: return null,
            address1,
            address2,
            city,
            classify,
            null,
            credential,
            null,
            telephone,
            zipcode,
            state,
            null,
            sourceId!!,
            id!!
        )
    }
}
