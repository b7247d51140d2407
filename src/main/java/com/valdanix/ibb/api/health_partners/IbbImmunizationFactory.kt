/*
 * Turns a shared Immunization health object into a HumanaImmunization for one care service. create
 * copies the code pair, the text, the period as a ServicedPeriod and the provider id. It sets CVX
 * or NDC as the standard from the system URI, then stamps HEALTH_PARTNERS, a random hash and the
 * care service id.
 */
package com.valdanix.ibb.api.health_partners

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.ServicedPeriod
import com.valdanix.ibb.api.models.humana.HumanaImmunization
import java.util.UUID

class IbbImmunizationFactory  {
    private val TAG = IbbImmunizationFactory::class.java.simpleName
    fun create(healthObject: HealthObject, careService: CareService): HumanaImmunization {
        val immunization = HumanaImmunization()

        //convert the immunization to the ibb-specific model
        val hestioImmunization = healthObject as Immunization
        var code = hestioImmunization.coding.code
        if (code == null)
            code = null
        var codeSystem = hestioImmunization.coding.system
        if (codeSystem == null)
            codeSystem = null
        // The code pair is copied only when both parts exist; otherwise both stay unset.
        if (code != null && codeSystem != null) {
            immunization.codeSystem = codeSystem
            immunization.code = code
        }
        immunization.name = hestioImmunization.text
        val servicedPeriod = ServicedPeriod()
        servicedPeriod.start = hestioImmunization.period.start
        servicedPeriod.end = hestioImmunization.period.end
        immunization.servicedPeriod = servicedPeriod
        val provider = hestioImmunization.provider
        if (provider != null) {
            val id = provider.id
            if (id != null) {
                // Here providerNpi takes the provider id rather than a formatted name.
                immunization.providerNpi = id
            }
        }

        val codingSystem: String? = hestioImmunization.coding.system
        // Only exact matches count: a trailing slash or any other system leaves standard unset.
        if (codingSystem == "http://hl7.org/fhir/sid/cvx") {
            immunization.standard = Api.Standard.cvx
        } else if (codingSystem == "http://hl7.org/fhir/sid/ndc") {
            immunization.standard = Api.Standard.ndc
        }
        immunization.type = Api.ModelType.HEALTH_PARTNERS
        // A new random UUID is made on each call, so repeated conversions of one immunization do
        // not share a hash.
        immunization.hash = UUID.randomUUID().toString()
        immunization.source = careService.id
        return immunization
    }
}
