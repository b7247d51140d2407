/*
 * Turns a JSON payload into a HealthData object by reading its "healthObjects" array and handing
 * each element to the factory that matches its type field. HealthDataBuilder keeps only the Api it
 * was built with, and it passes that same Api to every factory it creates. Elements are visited in
 * array order and added in that order. The output list therefore keeps the input's relative order,
 * minus anything that was dropped.
 */
package com.valdanix.android.hxservices

import android.util.Log

import com.valdanix.android.hxservices.common.factories.AllergyIntoleranceFactory
import com.valdanix.android.hxservices.common.factories.ConditionFactory
import com.valdanix.android.hxservices.common.factories.DiagnosticTestFactory
import com.valdanix.android.hxservices.common.factories.ErVisitFactory
import com.valdanix.android.hxservices.common.factories.HomeHealthHospiceFactory
import com.valdanix.android.hxservices.common.factories.HospitalizationFactory
import com.valdanix.android.hxservices.common.factories.ImagingStudyFactory
import com.valdanix.android.hxservices.common.factories.ImmunizationFactory
import com.valdanix.android.hxservices.common.factories.MedicalEquipmentFactory
import com.valdanix.android.hxservices.common.factories.MedicationFactory
import com.valdanix.android.hxservices.common.factories.ObservationFactory
import com.valdanix.android.hxservices.common.factories.OrganizationFactory
import com.valdanix.android.hxservices.common.factories.OutpatientVisitFactory
import com.valdanix.android.hxservices.common.factories.ProcedureFactory
import com.valdanix.android.hxservices.common.factories.ProviderFactory
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state beyond api, so one builder can run create any number of times, and each call
 * returns a fresh HealthData.
 */
class HealthDataBuilder(val api: Api){

    val TAG = "HealthDataBuilder"

    /**
     * Throws JSONException when "healthObjects" is missing or is not an array, or when an element
     * can't be read as a JSON object; this comes from org.json's getJSONArray and getJSONObject.
     */
    @Throws(JSONException::class)
    fun create(jsonObject: JSONObject): HealthData {

        val healthData = HealthData()
        val array = jsonObject.getJSONArray("healthObjects")
        for(i in 0 until array.length()){
            val healthObjectJson = array.getJSONObject(i)
            // An element without the type key is skipped silently, with no log. For example,
            // [{type: condition}, {}, {type: "x"}] yields at most one object, skips the second
            // element and logs the third.
            if(null == healthObjectJson || !healthObjectJson.has(OutputModelConstants.type)){
                continue
            }

            // A fresh factory is built for each element. When a factory returns null, the element
            // is dropped, because ?.run only adds non-null results. A type that no branch matches
            // is logged at debug level and is also dropped.
            when(val type = healthObjectJson.getString(OutputModelConstants.type)){
                OutputModelConstants.condition -> ConditionFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.medication -> MedicationFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.allergy -> AllergyIntoleranceFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.immunization -> ImmunizationFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.ervisit -> ErVisitFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.procedure -> ProcedureFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.provider -> ProviderFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.organization -> OrganizationFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.hospitalization -> HospitalizationFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.diagnosticTest -> DiagnosticTestFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.imagingStudy -> ImagingStudyFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.homeHealthHospice -> HomeHealthHospiceFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.outpatientVisit -> OutpatientVisitFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.medicalEquipment -> MedicalEquipmentFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                OutputModelConstants.observation -> ObservationFactory(api).create(healthObjectJson)?.run { healthData.healthObjects.add(this) }
                else -> Log.d(TAG, "type [$type] not supported yet")
            }

        }

        // The result is empty if no element matched or if every factory returned null.
        return healthData
    }
}
