/*
 * Maps an organization JSON object to an Organization health object, or returns null when type or
 * businessName is absent. Address, contact, license, taxonomy and classification fields are
 * optional and stay null when missing. The source id comes from the Api's care service and falls
 * back to "Unknown".
 */
package com.valdanix.android.hxservices.lighthouse.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONObject

internal class OrganizationFactory(var api: Api) {
    private var TAG: String = "OrganizationFactory"
    /**
     * The input type only serves as a presence check, because the output type is always the
     * organization constant. id is read as optional but force-unwrapped at the end, so input that
     * has type and businessName must also carry an id, or create throws NullPointerException.
     */
    fun create(obj: JSONObject): HealthObject? {
        if(api.isVerbose()) Log.d("verbose", "$TAG decoding from HealthObject JSON building organization create(obj: JSONObject,serverCodeObject:JSONObject)")
        if(api.isVerbose()) Log.d(TAG, "building condition")
        val id: String? = if (obj.has( OutputModelConstants.id )) {
            obj.getString( OutputModelConstants.id )
        } else {
            null
        }

        val type: String? = if (obj.has( OutputModelConstants.type )) {
            obj.getString( OutputModelConstants.type )
        } else {
            null
        }

        if (type == null) {
            return null
        }
        if(api.isVerbose()) Log.d("verbose", "$TAG create() created organization from $obj")
        if(api.isVerbose()) Log.d(TAG, " create() created organization from $obj")


        // A missing businessName returns null straight from the else branch, so businessName is
        // non-null from here on.
        val businessName: String? = if (obj.has("businessName")) {
            obj.getString("businessName")
        } else {
            return null
        }

        var sId = api.getVaApi().careService?.let {
            it.id
        } ?: "Unknown"


        val addressLine1: String? = if (obj.has("addressLine1")) {
            obj.getString("addressLine1")
        } else {
            null
        }

        val addressLine2: String? = if (obj.has("addressLine2")) {
            obj.getString("addressLine2")
        } else {
            null
        }
        val fax: String? = if (obj.has("fax")) {
            obj.getString("fax")
        } else {
            null
        }
        val city: String? = if (obj.has("city")) {
            obj.getString("city")
        } else {
            null
        }

        val licenseNumber: String? = if (obj.has("licenseNumber")) {
            obj.getString("licenseNumber")
        } else {
            null
        }

        val phone: String? = if (obj.has("phone")) {
            obj.getString("phone")
        } else {
            null
        }

        val postalCode: String? = if (obj.has("postalCode")) {
            obj.getString("postalCode")
        } else {
            null
        }


        val state: String? = if (obj.has("state")) {
            obj.getString("state")
        } else {
            null
        }
        val taxonomyCode: String? = if (obj.has("taxonomyCode")) {
            obj.getString("taxonomyCode")
        } else {
            null
        }
        // The input key classification fills the classification parameter, by way of
        // organizationType.
        val organizationType: String? = if (obj.has("classification")) {
            obj.getString("classification")
        } else {
            null
        }

        return Organization(
            type = OutputModelConstants.organization,
            businessName = businessName!!,
            addressLine1 = addressLine1,
            addressLine2 = addressLine2,
            city = city,
            classification = organizationType,
            fax = fax,
            licenseNumber = licenseNumber,
            phone = phone,
            postalCode = postalCode,
            state = state,
            taxonomy = taxonomyCode,
            sourceId = sId,
            id = id!!)
    }
}
