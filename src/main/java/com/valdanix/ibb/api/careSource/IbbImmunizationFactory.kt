/*
 * Converts a generic immunization into a CareSourceImmunization of the care-source model type.
 * create copies the coding pair, name, serviced period and organization, and stores the provider's
 * id. It then maps the coding system to a standard and stamps a random hash and the care service
 * id.
 */
package com.valdanix.ibb.api.careSource

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.ServicedPeriod
import com.valdanix.ibb.models.CareSourceImmunization
import java.util.UUID

class IbbImmunizationFactory {

    private val TAG = "IbbImmunizationFactory"

    fun create(healthObject: HealthObject, careService: CareService): CareSourceImmunization {
        val result = CareSourceImmunization()
        val immunization  = healthObject as Immunization

        // code and codeSystem are set together or not at all.
        immunization.coding.code?.let { code ->
            immunization.coding.system?.let{system ->
                result.codeSystem = system
                result.code = code
            }
        }
        result.name = immunization.text

        val servicedPeriod = ServicedPeriod()
        servicedPeriod.start = immunization.period.start
        servicedPeriod.end = immunization.period.end
        result.servicedPeriod = servicedPeriod

        result.organization = immunization?.organization
        // Here providerNpi gets the provider's id rather than a formatted name. A null id leaves
        // the field untouched.
        if(immunization?.provider?.id != null){
            result.providerNpi = immunization?.provider?.id
        }


        // Only the exact CVX and NDC system URIs set a standard. Any other system leaves it
        // unassigned.
        immunization.coding?.system?.let{system ->
            when {
                system == "http://hl7.org/fhir/sid/cvx" -> {
                    result.standard = Api.Standard.cvx
                }
                system == "http://hl7.org/fhir/sid/ndc" -> {
                    result.standard = Api.Standard.ndc
                }
            }
        }

        result.type = Api.ModelType.CARE_SOURCE
        result.hash = UUID.randomUUID().toString()
        result.source = careService.id


        return result
    }

}
