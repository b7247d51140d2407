/*
 * Loads the authorized patient's own Patient resource and appends it, as a common Patient model,
 * to the shared health data patient list.
 */
package com.valdanix.android.hxservices.lighthouse.rest

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.medicare.factories.PatientFactory
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.Patient
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CancellationException

import org.json.JSONObject

class PatientRest(
    val api: Api,
    val clientInfo: VaClientInfo?,
    val auth: VaAuth,
    val originalMap: Map<String, JSONObject>
) {
    @Throws(CancellationException::class, HxException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects() {
        val params = HashMap<String, String>()
        val response = api.vaApi.getPatient("/Patient/${auth.patient}",
            auth, params)
        // Any status other than 200, a null body, or a null result from PatientFactory adds
        // nothing and raises no error.
        if (response.statusCode == 200) {
            response.data?.let {
                val patient = PatientFactory().create(JSONObject(it))
                patient?.let { p ->
                    if(api.healthData.patientList == null) {
                        api.healthData.patientList = ArrayList<Patient>()
                    }
                    api.healthData.patientList?.add(p)
                }
            }
        }
    }

    companion object {
        val TAG = "PatientRest"
    }
}
