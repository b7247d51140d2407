/*
 * Turns a shared Medication health object into a HumanaMedication for one care service. create
 * copies the id as hash, the code pair, the text, the period and a formatted provider name, and
 * maps the system URI to a standard. It then stamps HEALTH_PARTNERS and the care service id.
 * Unlike the condition and allergy factories, this one takes the hash from the source id, so the
 * hash is stable across calls.
 */
package com.valdanix.ibb.api.health_partners

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.HumanaMedication

class IbbMedicationFactory {
    private val TAG = IbbMedicationFactory::class.java.simpleName

    fun create(healthObject: HealthObject, careService: CareService): HumanaMedication {
        val medication =  HumanaMedication()
        //convert the medication to the ibb-specific model
        val hestioMedication = healthObject as com.valdanix.android.hxservices.public_models.common.Medication
        var code: String? = hestioMedication.coding.code
        if (code == null)
            code = null
        var system: String? = hestioMedication.coding.system
        if (system == null)
            system = null

        medication.hash = hestioMedication.id
        // If either part is missing, both codeSystem and code stay unset.
        if (code != null && system != null) {
            medication.codeSystem = system
            medication.code = code
        }
        medication.name = hestioMedication.text
        val billablePeriod = BillablePeriod()
        billablePeriod.start = hestioMedication.period.start
        billablePeriod.end = hestioMedication.period.end
        medication.billablePeriod = billablePeriod
        // providerNpi receives the provider's formatted display name, which is null when both
        // names are absent.
        if (hestioMedication.provider != null) {
            val providerName =
                formatProviderName(hestioMedication.provider?.firstName, hestioMedication.provider?.lastName, hestioMedication.provider?.legalCredential)
            medication.providerNpi = providerName
        }

        // RxNorm matches with or without a trailing slash, and text coding maps to use_text; any
        // other system leaves standard unset.
        when (hestioMedication.coding.system) {
            "http://hl7.org/fhir/sid/ndc" -> medication.standard = Api.Standard.ndc
            "http://valdanix/coding/system/text" -> medication.standard = Api.Standard.use_text
            "http://www.nlm.nih.gov/research/umls/rxnorm/" -> medication.standard = Api.Standard.rxnorm
            "http://www.nlm.nih.gov/research/umls/rxnorm" -> medication.standard = Api.Standard.rxnorm
        }
        medication.type = Api.ModelType.HEALTH_PARTNERS
        medication.source = careService.id
        return medication
    }

    /**
     * Examples: ("Ann", "Lee", "MD") gives "Ann Lee, MD"; (null, "Lee", "MD") gives "Lee"; ("Ann",
     * "", null) gives "Ann"; ("", "", "MD") gives null.
     */
    fun formatProviderName(
        firstName: String?,
        lastName: String?,
        credentials: String?
    ): String? {
        val name = StringBuffer()
        if (!TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName))
            return lastName
        if (firstName == null || firstName.isEmpty()) return null
        name.append(firstName)
        if (lastName != null && !lastName.isEmpty()) name.append(" $lastName")
        if (credentials != null && !credentials.isEmpty()) name.append(", $credentials")
        return name.toString()
    }

}
