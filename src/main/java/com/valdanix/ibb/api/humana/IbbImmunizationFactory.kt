/*
 * Converts an immunization health object into a HumanaImmunization. It copies the code pair, name,
 * serviced period, provider id and source service id. It tags the standard for exact CVX or NDC
 * addresses and stamps a random hash.
 */
package com.valdanix.ibb.api.humana

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.ServicedPeriod
import com.valdanix.ibb.api.models.humana.HumanaImmunization
import java.util.UUID

class IbbImmunizationFactory {

    private val TAG = "IbbImmunizationFactory"

    fun create (healthObject: HealthObject, careService: CareService): HumanaImmunization {
        // Throws ClassCastException if the health object is not an Immunization.
        val hxImmunization = healthObject as Immunization

        var code: String? = null
        var system: String? = null

        // Code
        if (hxImmunization.coding.code != null) {
            code = hxImmunization.coding.code
        }

        // System
        if (hxImmunization.coding.system != null) {
            system = hxImmunization.coding.system
        }

        val humanaImmunization = HumanaImmunization()

        // Set only when both are present; otherwise neither is copied.
        if ((code != null) && (system != null)) {
            humanaImmunization.codeSystem = system
            humanaImmunization.code = code
        }

        // Name
        humanaImmunization.name = hxImmunization.text

        // Period
        val servicedPeriod = ServicedPeriod()
        // The period goes into servicedPeriod, not billablePeriod as in the other factories.
        servicedPeriod.start = hxImmunization.period.start
        servicedPeriod.end = hxImmunization.period.end
        humanaImmunization.servicedPeriod = servicedPeriod

        // Provider NPI
        hxImmunization.provider?.id?.let {
            // Set only when both the provider and its id are non-null; otherwise providerNpi keeps
            // its default.
            humanaImmunization.providerNpi = it
        }

        // Only these two exact addresses set a standard; a trailing-slash form leaves it unset.
        when (hxImmunization.coding.system) {
            "http://hl7.org/fhir/sid/cvx" -> humanaImmunization.standard = Api.Standard.cvx
            "http://hl7.org/fhir/sid/ndc" -> humanaImmunization.standard = Api.Standard.ndc
            else -> {
            }
        }

        humanaImmunization.type = Api.ModelType.HUMANA

        // A new random value each call, so hashes never match across imports.
        humanaImmunization.hash = UUID.randomUUID().toString() // random unique hash

        humanaImmunization.source = careService.id

        return humanaImmunization
    }
}
