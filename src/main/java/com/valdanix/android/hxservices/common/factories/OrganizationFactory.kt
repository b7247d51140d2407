/*
 * Builds an Organization from a JSON object holding business and address fields, or returns null
 * when the type, the business name or the care service id is missing. The source id comes from
 * api.epicApi.careService, not from the JSON. The remaining contact and licensing fields are
 * optional strings.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONObject

class OrganizationFactory (var api:Api){
        private var TAG:String = "OrganizationFactory"
        fun create(obj: JSONObject): HealthObject? {

            if (api.isVerbose) {
                Log.d("verbose", "$TAG decoding from HealthObject JSON building organization create(obj: JSONObject,serverCodeObject:JSONObject)")
                Log.d(TAG,  "building condition")
            }
            val id = if(obj.has(OutputModelConstants.id))obj.getString(OutputModelConstants.id)else null

            // The value under OutputModelConstants.type is used only as a gate; the Organization
            // receives the constant OutputModelConstants.organization instead.
            val resourceType = if(obj.has(OutputModelConstants.type))obj.getString(OutputModelConstants.type) else null
            if(resourceType == null){
                return null
            }

            if (api.isVerbose) {
                Log.d("verbose", "$TAG create() created organization from $obj")
                Log.d(TAG," create() created organization from $obj")
            }
            // A missing "businessName" returns null immediately, before the care service is
            // consulted.
            val name =if(obj.has("businessName"))obj.getString("businessName") else return null
            val careService: CareService? = api.epicApi.careService
            // "Unknown" only when there is no care service; a care service without id ends here
            val sourceId = if (careService != null) careService.id else "Unknown"
            if(sourceId == null){return null}
            val addressLine1 =if(obj.has("addressLine1"))obj.getString("addressLine1")else null
            val addressLine2 =if(obj.has("addressLine2"))obj.getString("addressLine2")else null
            val fax =if(obj.has("fax"))obj.getString("fax")else null
            val city =if(obj.has("city"))obj.getString("city")else null
            val licenseNumber =if(obj.has("licenseNumber"))obj.getString("licenseNumber")else null
            val phone =if(obj.has("phone"))obj.getString("phone")else null
            val postalcode =if(obj.has("postalCode"))obj.getString("postalCode")else null
            val state =if(obj.has("state"))obj.getString("state")else null
            val taxonomy =if(obj.has("taxonomy"))obj.getString("taxonomy")else null

            val classificationCode =if(obj.has("classification"))obj.getString("classification")else null

            // id is not null-checked before this point, so JSON without the id key reaches !! and
            // throws NullPointerException instead of returning null. Every address, contact,
            // licence, taxonomy and classification field may be null.
            return Organization(OutputModelConstants.organization,name, addressLine1, addressLine2, city, classificationCode, fax, licenseNumber, phone, postalcode, state, taxonomy, sourceId, id!!)
        }
}
