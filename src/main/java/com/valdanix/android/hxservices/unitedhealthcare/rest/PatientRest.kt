/*
 * Fetches the one Patient resource named by auth.patient. When the reply succeeds, it builds a
 * patient object from the JSON body and passes that object to api.addPatient.
 */
package com.valdanix.android.hxservices.unitedhealthcare.rest

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo
import com.valdanix.android.hxservices.unitedhealthcare.factories.PatientFactory
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Reads the Patient resource named by auth.patient and adds it to api.healthData.
 */
class PatientRest(val api: Api, val clientInfo: UnitedHealthcareClientInfo?, val auth: UnitedHealthcareAuth, val originalMap: MutableMap<String, JSONObject>) {

    companion object {
        val TAG = PatientRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects() {
        val response = api.unitedHealthcareApi.getPatient("/Patient/${auth.patient}", auth, HashMap())
        val data = response.data
        // Any status other than 200, or a null body, ends the call quietly with no patient added.
        if (response.statusCode == 200 && data != null) {
            // A body that is not a JSON object makes this throw JSONException.
            val patientJson = JSONObject(data)
            // When the factory returns null for this JSON, nothing is added.
            PatientFactory().create(patientJson)?.let { api.addPatient(it) }
        }
    }
}
