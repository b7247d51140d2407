/*
 * Loads the Patient resource named by auth.patient, builds a common Patient from its JSON through
 * PatientFactory, and appends it to the shared api.healthData.patientList. Nothing is added unless
 * the response is 200 with a body and the factory returns a non-null Patient.
 */
package com.valdanix.android.hxservices.caresource.rest

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.medicare.factories.PatientFactory
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.caresource.CareSourceClientInfo
import com.valdanix.android.hxservices.public_models.common.Patient
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

class PatientRest(val api: Api, val clientInfo: CareSourceClientInfo?, val auth: CareSourceAuth, val originalMap: Map<String,JSONObject>) {

    companion object{
        val TAG = PatientRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(){

        val queryParams = HashMap<String, String>()

        // The patient id goes into the path as Patient/<id> rather than into the query map, which
        // stays empty.
        val patientResponse = api.careSourceApi.getPatient("Patient/${auth.patient}", auth, queryParams)

        if(patientResponse.statusCode == 200){
            val data = patientResponse.data
            if(data != null){
                val patientObj = JSONObject(data)
                val patient:Patient? = PatientFactory().create(patientObj)
                if(patient!=null){
                    // The list is created on first use. Each successful call appends one more
                    // Patient, so calling this twice leaves two entries for the same patient.
                    if(api.healthData.patientList == null){
                        api.healthData.patientList = ArrayList<Patient>()
                    }
                    api.healthData.patientList?.add(patient)
                }
            }
        }

    }

}
