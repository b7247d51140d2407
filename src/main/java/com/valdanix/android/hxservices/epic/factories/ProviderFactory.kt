/*
 * Builds Provider health objects from JSON. The two-argument create looks up the record's
 * provider_npi in the resolved_providers map of a codes object and hands the matching entry to the
 * one-argument create. That method reads type, name, address, credential and contact fields, and
 * attaches the current care service id as the source. It returns null when there is no match or a
 * required field is absent.
 */
package com.valdanix.android.hxservices.epic.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import org.json.JSONObject

class ProviderFactory (var api: Api){
    private var TAG = "ProviderFactory"


    /**
     * resolved_providers is read before provider_npi is checked, so a codes object without that
     * key throws JSONException even when obj has no NPI.
     */
    fun create(obj: JSONObject,codesJsonObject:JSONObject): HealthObject?{
        val providerObject = codesJsonObject.getJSONObject("resolved_providers")
        // For example, obj {"provider_npi":"X"} resolves only if resolved_providers has the key
        // "X". A missing NPI or an unmatched NPI both return null.
        if(obj.has("provider_npi")){
            val npi = obj.getString("provider_npi")
            if(  providerObject.has(npi)){
                val resolvedProvider = providerObject.getJSONObject(npi)
                return create(resolvedProvider)
            }
        }
return null
    }

    /**
     * A missing type or lastName yields null. The other fields are optional, except id, which is
     * asserted below.
     */
    fun create(obj: JSONObject): HealthObject?{
        if(api.isVerbose){
            Log.d("verbose","$TAG decoding from HealthObject JSON building provider create(obj: JSONObject,serverCodeObject:JSONObject)")
            Log.d(TAG,"building condition")
        }

        val id = if(obj.has(OutputModelConstants.id) ) obj.getString(
            OutputModelConstants.id) else null


        val providerType = if(obj.has(OutputModelConstants.type)  ) obj.getString(
            OutputModelConstants.type) else null

        // The type check comes first and returns null quietly, before any name or address field is
        // read.
        if(providerType == null){
            return null
        }

        if(api.isVerbose){
            Log.d("verbose","found providers")
            Log.d(TAG,"found providers")
        }

        val lastName = if(obj.has("lastName") ) obj.getString(
            "lastName") else null
        val firstName = if(obj.has("firstName") ) obj.getString(
            "firstName") else null
        val addressLine1 = if(obj.has("addressLine1") ) obj.getString(
            "addressLine1") else null
        val addressLine2 = if(obj.has("addressLine2") ) obj.getString(
            "addressLine2") else null
        // The JSON key classification fills the specialty argument, and legalCredential fills the
        // qualification argument.
        val specialty = if(obj.has("classification") ) obj.getString(
            "classification") else null
        val qualification = if(obj.has("legalCredential")  ) obj.getString(
            "legalCredential") else null
        val city = if(obj.has("city") ) obj.getString(
            "city") else null
        val phone = if(obj.has("phone") ) obj.getString(
            "phone") else null
        val postalCode = if(obj.has("postalCode") ) obj.getString(
            "postalCode") else null
        val state = if(obj.has("state") ) obj.getString(
            "state") else null
        // Falls back to "Unknown" only when no care service is set
        var sourceId: String? = ""
        api.epicApi.careService?.let { sourceId = it.id } ?: run { sourceId = "Unknown" }
        // id!! throws NullPointerException when the id key is missing from obj. sourceId!! cannot
        // fail, because the line above always assigns a value.
        return Provider(providerType,firstName,lastName ?: return null,addressLine1,addressLine2,city,specialty,null,
            qualification,null,phone,postalCode,state,null,sourceId!!,id!!,null)

    }





}
