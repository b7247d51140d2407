/*
 * Builds a Provider from a flat JSON object. Only type and lastName are required, and every other
 * descriptive string, such as name parts, address, contact details, licensing and taxonomy, is
 * optional. A role is attached only when its nested object has both a name and a code. The source
 * is the id of the care service held on api, or "Unknown".
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Role

import org.json.JSONObject

class ProviderFactory(var api: Api) {

    private var TAG = "ProviderFactory"
    /**
     * Returns null as soon as type is missing, before any other field is read. It also returns
     * null when lastName is missing, which is checked only after everything else has been read.
     */
    fun create(obj: JSONObject): HealthObject? {
        if (api.isVerbose) {
            Log.d(
                "verbose",
                "${TAG} decoding from HealthObject JSON building " +
                        "provider create(obj: JSONObject,serverCodeObject:JSONObject)"
            )
            Log.d(TAG, "building condition")
        }
        val recordId = if (obj.has(OutputModelConstants.id)) {
            obj.getString(OutputModelConstants.id)
        } else null

        val type = if (obj.has(OutputModelConstants.type)) {
            obj.getString(OutputModelConstants.type)
        } else null
        if (type == null) {
            return null
        }

        if(api.isVerbose) {
            Log.d("verbose", "found providers")
            Log.d(TAG, "found providers")
        }

        val lastName = if(obj.has("lastName")){
            obj.getString("lastName")
        }else{
            null
        }

        val firstName = if(obj.has("firstName")){
            obj.getString("firstName")
        }else{
            null
        }
        val addressLine1 = if(obj.has("addressLine1")){
            obj.getString("addressLine1")
        }else{
            null
        }
        val addressLine2 = if(obj.has("addressLine2")){
            obj.getString("addressLine2")
        }else{
            null
        }

        val classification = if(obj.has("classification")){
            obj.getString("classification")
        }else{
            null
        }
        val legalCredential = if(obj.has("legalCredential")){
            obj.getString("legalCredential")
        }else{
            null
        }

        val city = if(obj.has("city")){
            obj.getString("city")
        }else{
            null
        }

        val taxonomyCode = if(obj.has("taxonomyCode")){
            obj.getString("taxonomyCode")
        }else{
            null
        }


        val phone = if(obj.has("phone")){
            obj.getString("phone")
        }else{
            null
        }

        val fax= if(obj.has("fax")){
            obj.getString("fax")
        }else{
            null
        }

        val postalCode= if(obj.has("postalCode")){
            obj.getString("postalCode")
        }else{
            null
        }

        val licenseNumber = if(obj.has("licenseNumber")){
            obj.getString("licenseNumber")
        }else{
            null
        }


        // A "role" object that lacks either name or code gives a null role. The provider itself is
        // still built. A "role" value that is not an object makes getJSONObject throw.
        val role = if(obj.has(OutputModelConstants.role)){
            val roleObj = obj.getJSONObject(OutputModelConstants.role)
            val roleName = if(roleObj.has(OutputModelConstants.name)){
                roleObj.getString(OutputModelConstants.name)
            }else{
                null
            }
            val roleCode = if(roleObj.has(OutputModelConstants.code)){
                roleObj.getString(OutputModelConstants.code)
            }else{
                null
            }
            if(roleName == null || roleCode == null) null else Role(roleName,roleCode)
        }else{
            null
        }


        val careService = api.epicApi.careService
        // The source falls back to "Unknown" when api has no care service.
        val source = careService?.id ?: "Unknown"


        val locationState = if(obj.has("state")){
            obj.getString("state")
        }else{
            null
        }

        // The last name is the only name part that is required. A provider with a last name but no
        // first name is kept.
        if (lastName == null) {
            return null
        }

        // The arguments are positional and nearly all are nullable Strings. Swapping two, such as
        // phone and fax, would compile and silently mislabel the data.
        val r_val =
            Provider(type,firstName,lastName,addressLine1,addressLine2,city,
                classification,fax,legalCredential,licenseNumber,phone,postalCode,locationState,taxonomyCode,source,recordId!!,role)

        return r_val
    }
}
