/*
 * Converts an Immunization health object into an immunization model. create copies the code pair,
 * name, serviced period, provider and facility ids and aCode, maps the coding system URI to cvx or
 * ndc, and stamps the model type, a random UUID hash and the care service id as its source.
 */
package com.valdanix.ibb.api.unitedhealthcare

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.ServicedPeriod
import com.valdanix.ibb.models.UnitedHealthcareImmunization

import java.util.UUID

class IbbImmunizationFactory {

    private val TAG = "IbbImmunizationFactory"

    /**
     * Throws ClassCastException if the object is not an Immunization.
     */
    fun create(healthObject: HealthObject, careService: CareService): UnitedHealthcareImmunization {
        val immunization = UnitedHealthcareImmunization()
        (healthObject as Immunization).let {
            val code = it.coding.code ?: null
            val codeSystem = it.coding.system ?: null
            // Code and system are kept only when both are present.
            if (code != null && codeSystem != null) {
                immunization.codeSystem = codeSystem
                immunization.code = code
            }
            immunization.name = it.text
            immunization.servicedPeriod = ServicedPeriod().apply {
                start = it.period.start
                end = it.period.end
            }
            it.provider?.let { careProvider ->
                immunization.providerNpi = careProvider.id
            }
            it.organization?.let { organization ->
                immunization.facilityNpi = organization.id
            }
            // Map the coding system URI to the standard
            when (it.coding.system) {
                "http://hl7.org/fhir/sid/cvx" -> immunization.standard = Api.Standard.cvx
                "http://hl7.org/fhir/sid/ndc" -> immunization.standard = Api.Standard.ndc
            }
            // The when above matches nothing for a null or unlisted system URI, so in that case
            // standard keeps its default.
            immunization.type = Api.ModelType.UNITED_HEALTHCARE
            // The hash is random on each call and is not derived from the source object.
            immunization.hash = UUID.randomUUID().toString()
            immunization.source = careService.id
            immunization.aCode = it.aCode
        }
        return immunization
    }
}
