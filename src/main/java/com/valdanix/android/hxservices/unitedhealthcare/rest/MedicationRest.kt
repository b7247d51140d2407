/*
 * Loads medications by running two loaders in turn, MedicationRequestRest and then
 * MedicationDispenseRest. Each is built from this object's api, clientInfo, auth and originalMap,
 * and each gets the same providerList. careService and patient are used only in the verbose log
 * line.
 */
package com.valdanix.android.hxservices.unitedhealthcare.rest

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * The patient's medications: their MedicationRequest and MedicationDispense resources.
 */
class MedicationRest(val api: Api, val clientInfo: UnitedHealthcareClientInfo?, val auth: UnitedHealthcareAuth, val originalMap: MutableMap<String, JSONObject>) {

    companion object {
        val TAG = MedicationRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(careService: CareService, patient: String, providerList: MutableList<NpiObj>) {
        if (api.isVerbose) Log.d(TAG, "$TAG medications of patient $patient from care service ${careService.id}")
        // An exception thrown here propagates before the dispense loader starts, so dispenses load
        // only after requests complete.
        MedicationRequestRest(api, clientInfo, auth, originalMap).getEntriesAndParseIntoCommonHealthCareObjects(providerList)
        // Receives providerList as the request loader left it.
        MedicationDispenseRest(api, clientInfo, auth, originalMap).getEntriesAndParseIntoCommonHealthCareObjects(providerList)
    }
}
