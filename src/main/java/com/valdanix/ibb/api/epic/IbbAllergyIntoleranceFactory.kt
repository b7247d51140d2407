/*
 * Converts a generic allergy or intolerance into an EpicAllergyIntolerance of the Epic model type.
 * create copies the coding pair and name, uses the recorded date as both ends of the period and
 * stores the provider id. It then maps the system to CVX or RxNorm, derives conditionPresent from
 * the status, and stamps a random hash and the care service id.
 */
package com.valdanix.ibb.api.epic

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.AllergyIntolerance
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.EpicAllergyIntolerance
import java.util.UUID

class IbbAllergyIntoleranceFactory {

    private val TAG = "IbbAllergyIntoleranceFactory"

    fun create(healthObject: HealthObject, careService: CareService): EpicAllergyIntolerance {
        val result = EpicAllergyIntolerance()
        val allergyIntolerance  = healthObject as AllergyIntolerance

        // code and codeSystem are written only when both are non-null.
        allergyIntolerance.coding.code?.let { code ->
            allergyIntolerance.coding.system?.let{system ->
                result.codeSystem = system
                result.code = code
            }
        }
        result.name = allergyIntolerance.text
        // This must follow the name assignment, since it reads result.name.
        result.setSubstanceOrDrug(result.name)

        val billablePeriod = BillablePeriod()
        // The record carries a single recorded date, so start and end are always equal.
        billablePeriod.start = allergyIntolerance.recordedDate
        billablePeriod.end = allergyIntolerance.recordedDate
        result.billablePeriod = billablePeriod

        if(allergyIntolerance?.provider?.id != null){
            result.providerNpi = allergyIntolerance.provider?.id
        }


        allergyIntolerance.coding.system?.let{system ->
            when {
                // CVX matches with or without a trailing slash, but RxNorm matches only without
                // one.
                system == "http://hl7.org/fhir/sid/cvx" || system == "http://hl7.org/fhir/sid/cvx/"-> {
                    result.standard = Api.Standard.cvx
                }
                system == "http://www.nlm.nih.gov/research/umls/rxnorm"->{
                    result.standard = Api.Standard.rxnorm
                }
            }
        }

        // Any status other than exactly "active" or "confirmed" marks the allergy as not present.
        // This includes null or a different letter case.
        if(allergyIntolerance.status == "active" || allergyIntolerance.status == "confirmed"){
            result.conditionPresent = HMContext.TRUE
        } else {
            result.conditionPresent = HMContext.FALSE
        }

        result.type = Api.ModelType.EPIC
        result.hash = UUID.randomUUID().toString()
        result.source = careService.id


        return result
    }

}
