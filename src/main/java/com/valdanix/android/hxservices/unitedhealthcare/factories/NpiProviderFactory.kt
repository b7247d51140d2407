/*
 * Copies the fields of an NpiProvider into a new JSONObject under fixed key names, renaming
 * several of them, such as legalFirstName to firstName and npiCode to code.
 */
package com.valdanix.android.hxservices.unitedhealthcare.factories

import com.valdanix.ibb.database.NpiProvider

import org.json.JSONObject

class NpiProviderFactory {
    /**
     * JSONObject.put removes the key when the value is null, so any null field is left out of the
     * result.
     */
    fun create(npi: NpiProvider): JSONObject {
        val obj = JSONObject()
        obj.put("type", npi.enumerationType)
        obj.put("city", npi.city)
        obj.put("classification", npi.classification)
        obj.put("addressLine1", npi.firstLocationAddress)
        obj.put("addressLine2", npi.secondLocationAddress)
        // This is the result of the isNumeric call at the time of conversion, not a stored field.
        obj.put("isNumeric", npi.isNumeric())
        obj.put("lastName", npi.lastName)
        obj.put("firstName", npi.legalFirstName)
        obj.put("businessName", npi.legalBusinessName)
        obj.put("licenceNumber", npi.licenceNumber1)
        obj.put("phone", npi.phone)
        obj.put("state", npi.state)
        obj.put("postalCode", npi.postalCode)
        obj.put("code", npi.npiCode)

        return obj
    }
}
