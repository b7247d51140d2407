/*
 * Turns a shared AllergyIntolerance health object into a HealthPartnersAllergyIntolerance for one
 * care service. create copies the code pair, the text (also as substance or drug), the recorded
 * date as both ends of the period, and the provider id. It sets the CVX standard when the system
 * matches, then stamps the HEALTH_PARTNERS type, a fresh random hash and the care service id.
 */
package com.valdanix.ibb.api.health_partners

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.HealthPartnersAllergyIntolerance
import java.util.UUID

class IbbAllergyIntoleranceFactory  {
    private val TAG = IbbAllergyIntoleranceFactory::class.java.simpleName
    fun create(healthObject: HealthObject, careService: CareService): HealthPartnersAllergyIntolerance {
        val allergy = HealthPartnersAllergyIntolerance()

        //convert the allergy intolerance to the ibb-specific model
        val hestioAllergyIntolerance = healthObject as com.valdanix.android.hxservices.public_models.common.AllergyIntolerance

        var code = hestioAllergyIntolerance.coding.code
        if (code == null)
            code = null
        var codeSystem = hestioAllergyIntolerance.coding.system
        if (codeSystem == null)
            codeSystem = null
        if (code != null && codeSystem != null) {
            allergy.codeSystem = codeSystem
            allergy.code = code
        }
        allergy.name = hestioAllergyIntolerance.text
        // Reads back the name just set, so this must follow the name assignment.
        allergy.setSubstanceOrDrug(allergy.name)
        val billablePeriod = BillablePeriod()
        billablePeriod.start = hestioAllergyIntolerance.recordedDate
        // Start and end are both the recorded date, which gives a single-point period.
        billablePeriod.end = hestioAllergyIntolerance.recordedDate
        allergy.billablePeriod = billablePeriod
        val provider = hestioAllergyIntolerance.provider;
        if (provider != null) {
            val id = provider.id;
            if (id != null) {
                allergy.providerNpi = id;
            }
        }
        val codingSystem = hestioAllergyIntolerance.coding.system
        // CVX is matched with or without a trailing slash; any other system leaves standard unset.
        if (codingSystem == "http://hl7.org/fhir/sid/cvx" || codingSystem == "http://hl7.org/fhir/sid/cvx/") {
            allergy.standard = Api.Standard.cvx
        }
        allergy.type = Api.ModelType.HEALTH_PARTNERS
        // A random UUID means converting the same allergy twice yields two different hashes.
        allergy.hash = UUID.randomUUID().toString()
        allergy.source = careService.id
        return allergy
    }
}
