/*
 * Converts an allergy-intolerance health object into a HumanaAllergyIntolerance. It copies the
 * code pair, name, recorded date, provider id and source service id. It tags the standard only for
 * CVX systems and stamps a fresh random hash.
 */
package com.valdanix.ibb.api.humana

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.AllergyIntolerance
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.HumanaAllergyIntolerance
import java.util.UUID

class IbbAllergyIntoleranceFactory {

    private val TAG = "IbbAllergyIntoleranceFactory"

    fun create (healthObject: HealthObject, careService: CareService): HumanaAllergyIntolerance {
        // Throws ClassCastException if the health object is not an AllergyIntolerance.
        val hxAllergyIntolerance = healthObject as AllergyIntolerance

        var code: String? = null
        var system: String? = null

        // Code
        if (hxAllergyIntolerance.coding.code != null) {
            code = hxAllergyIntolerance.coding.code
        }

        // System
        if (hxAllergyIntolerance.coding.system != null) {
            system = hxAllergyIntolerance.coding.system
        }

        val humanaAllergyIntolerance = HumanaAllergyIntolerance()

        // Code and system are copied only together; if either is null, both stay unset on the
        // result.
        if ((code != null) && (system != null)) {
            humanaAllergyIntolerance.codeSystem = system
            humanaAllergyIntolerance.code = code
        }

        // Name
        humanaAllergyIntolerance.name = hxAllergyIntolerance.text

        // Drug/Substance
        humanaAllergyIntolerance.setSubstanceOrDrug(humanaAllergyIntolerance.name)

        // Period
        val billablePeriod = BillablePeriod()
        // A single recorded date fills both ends, so the period has zero length.
        billablePeriod.start = hxAllergyIntolerance.recordedDate
        billablePeriod.end = hxAllergyIntolerance.recordedDate
        humanaAllergyIntolerance.billablePeriod = billablePeriod

        // Provider NPI

        hxAllergyIntolerance.provider?.id?.let {
            humanaAllergyIntolerance.providerNpi = it
        }

        // Matches the CVX address with or without a trailing slash; any other system leaves
        // standard unset.
        when (hxAllergyIntolerance.coding.system) {
            "http://hl7.org/fhir/sid/cvx", "http://hl7.org/fhir/sid/cvx/" -> humanaAllergyIntolerance.standard = Api.Standard.cvx
            else -> {
            }
        }

        humanaAllergyIntolerance.type = Api.ModelType.HUMANA

        // A new value on each call, so converting the same allergy twice gives two different
        // hashes.
        humanaAllergyIntolerance.hash = UUID.randomUUID().toString() // random unique hash

        humanaAllergyIntolerance.source = careService.id

        return humanaAllergyIntolerance
    }
}
