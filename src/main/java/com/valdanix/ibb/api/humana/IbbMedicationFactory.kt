/*
 * Converts a medication health object into a HumanaMedication. It copies the code pair, name,
 * period and source service id, and stores the provider's formatted display name in providerNpi.
 * Unlike the other factories, it takes the hash from the source object's id, so it is stable
 * across conversions. It maps NDC, RxNorm and the local text system to a standard.
 */
package com.valdanix.ibb.api.humana

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.HumanaMedication

class IbbMedicationFactory {

    private val TAG = "IbbMedicationFactory"

    fun create (healthObject: HealthObject, careService: CareService): HumanaMedication {
        // Throws ClassCastException if the health object is not a Medication.
        val hxMedication = healthObject as Medication

        var code: String? = null
        var system: String? = null

        // Code
        if (hxMedication.coding.code != null) {
            code = hxMedication.coding.code
        }

        // System
        if (hxMedication.coding.system != null) {
            system = hxMedication.coding.system
        }

        // Its hash is the source id rather than a random value, so re-importing one medication
        // yields the same hash; a null id gives a null hash.
        val humanaMedication = HumanaMedication()

        // the original id is used as hash
        humanaMedication.hash = hxMedication.id

        // Both must be non-null; a lone code or system is dropped.
        if ((code != null) && (system != null)) {
            humanaMedication.codeSystem = system
            humanaMedication.code = code
        }

        // Name
        humanaMedication.name = hxMedication.text

        // Period
        val billablePeriod = BillablePeriod()
        billablePeriod.start = hxMedication.period.start
        billablePeriod.end = hxMedication.period.end
        humanaMedication.billablePeriod = billablePeriod

        // Provider NPI

        if (hxMedication.provider != null) {
            // A provider with only a last name gives that name; one with neither first nor last
            // name gives null.
            humanaMedication.providerNpi = formatProviderName(hxMedication.provider?.firstName, hxMedication.provider?.lastName, hxMedication.provider?.legalCredential)
        }

        // RxNorm matches with or without a trailing slash; the local text address maps to use_text
        // here, while the condition factory maps it to text.
        when (hxMedication.coding.system) {
            "http://hl7.org/fhir/sid/ndc" -> humanaMedication.standard = Api.Standard.ndc
            "http://www.nlm.nih.gov/research/umls/rxnorm/" -> humanaMedication.standard = Api.Standard.rxnorm
            "http://www.nlm.nih.gov/research/umls/rxnorm" -> humanaMedication.standard = Api.Standard.rxnorm
            "http://valdanix/coding/system/text" -> humanaMedication.standard = Api.Standard.use_text
            else -> {
            }
        }

        humanaMedication.type = Api.ModelType.HUMANA

        humanaMedication.source = careService.id

        return humanaMedication
    }

    /**
     * Example: ("Ann", "Lee", "PharmD") gives "Ann Lee, PharmD"; ("", "Lee", "PharmD") gives
     * "Lee"; ("Ann", "", "") gives "Ann"; both names empty gives null.
     */
    fun formatProviderName(firstName: String?, lastName: String?, credentials: String?): String? {
        val sb = StringBuffer()
        // only a last name: return it as is
        if (!TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
            return lastName
        }
        if ((firstName != null) && (firstName.isNotEmpty() == true)) {
            sb.append(firstName)
            if ((lastName != null) && (lastName.isNotEmpty() == true)) {
                sb.append(" $lastName")
            }
            if ((credentials != null) && (credentials.isNotEmpty() == true)) {
                sb.append(", $credentials")
            }
            return sb.toString()
        }
        return null
    }

}
