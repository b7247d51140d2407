/*
 * Maps one provider JSON record to a Provider health object in a single pass. The record is first
 * gated on type, id and a last-name key, then the optional address, contact and credential fields
 * are read, each left null when its key is absent.
 */
package com.valdanix.android.hxservices.lighthouse.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider

import org.json.JSONException
import org.json.JSONObject

/**
 * Builds Provider health objects from JSON that has a type, an id and a last name.
 */
class ProviderFactory(var api: Api){
    private var TAG = "ProviderFactory"

    @Throws(JSONException::class)
    fun create(obj: JSONObject): HealthObject? {
        if (api.isVerbose){Log.d("verbose", "$TAG decoding from HealthObject JSON building provider create(obj: JSONObject,serverCodeObject:JSONObject)");Log.d(TAG, "building condition")}
        // id and type are read under the key names held in OutputModelConstants, while every other
        // field uses a literal key.
        val id = if (obj.has(OutputModelConstants.id)) obj.getString(OutputModelConstants.id) else null
        val type = if (obj.has(OutputModelConstants.type)) obj.getString(OutputModelConstants.type) else null
        // Type, "lastName" and "id" are checked; a record missing any of them gives null, so the
        // !! operators below cannot throw.
        return if (type != null && id != null && obj.has("lastName")) {
            if (api.isVerbose){Log.d("verbose", "found providers");Log.d(TAG, "found providers")}
            // The has check always succeeds here, because the gate above already required
            // "lastName".
            val lastName = if (obj.has("lastName")) obj.getString("lastName") else null
            val firstName = if (obj.has("firstName")) obj.getString("firstName") else null
            val address1 = if (obj.has("addressLine1")) obj.getString("addressLine1") else null
            val address2 = if (obj.has("addressLine2")) obj.getString("addressLine2") else null
            val classification = if (obj.has("classification")) obj.getString("classification") else null
            val legalCredential = if (obj.has("legalCredential")) obj.getString("legalCredential") else null
            val city = if (obj.has("city")) obj.getString("city") else null
            val phone = if (obj.has("phone")) obj.getString("phone") else null
            val postalCode = if (obj.has("postalCode")) obj.getString("postalCode") else null
            // The source id does not come from obj: it is the care service's id from api.vaApi, or
            // "Unknown" when no care service is set.
            val emrSourceId = when (val x=api.vaApi.careService) {
                null -> "Unknown"
                else -> x.id
            }
            val state = if (obj.has("state")) obj.getString("state") else null
            // Arguments are positional, so they must follow the Provider constructor's order
            // exactly; three slots are passed as null.
            Provider(
                type,
                firstName,
                lastName!!,
                address1,
                address2,
                city,
                classification,
                null,
                legalCredential,
                null,
                phone,
                postalCode,
                state,
                null,
                emrSourceId!!,
                id!!
            )
        } else {
            // A record that fails the gate yields null rather than throwing.
            null
        }
    }
}
