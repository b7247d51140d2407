/*
 * Converts a generic medication into a CareSourceMedication of the care-source model type. create
 * copies the medication's id into hash, along with the coding pair, name, period and a formatted
 * provider name. It then maps the coding system to NDC, RxNorm or the text standard. Unlike the
 * sibling factories, it generates no random hash and sets no selfEntered flag.
 */
package com.valdanix.ibb.api.careSource

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.CareSourceMedication

class IbbMedicationFactory {

    private val TAG = "IbbMedicationFactory"

    fun create(healthObject: HealthObject, careService: CareService): CareSourceMedication {
        val result = CareSourceMedication()
        val medication = healthObject as Medication

        // Because hash comes from the input id, converting the same medication twice yields the
        // same hash.
        result.hash = medication.id
        medication.coding.code?.let { code ->
            medication.coding.system?.let{system ->
                result.codeSystem = system
                result.code = code
            }

        }
        result.name = medication.text

        val billablePeriod = BillablePeriod()
        billablePeriod.start = medication.period.start
        billablePeriod.end = medication.period.end
        result.billablePeriod = billablePeriod

        // providerNpi stores the display name from formatProviderName, which is null when both
        // names are empty.
        if(medication.provider != null) {
            val providerFullName = formatProviderName(medication.provider?.firstName,medication.provider?.lastName,medication.provider?.legalCredential)
            result.providerNpi = providerFullName
        }

        medication.coding.system?.let{system ->
            when {
                system == "http://hl7.org/fhir/sid/ndc" -> {
                    result.standard = Api.Standard.ndc
                }
                // RxNorm is accepted with or without a trailing slash. Other variants of the NDC
                // or text URIs leave standard unassigned.
                system == "http://www.nlm.nih.gov/research/umls/rxnorm" ||
                        system == "http://www.nlm.nih.gov/research/umls/rxnorm/" -> {
                    result.standard = Api.Standard.rxnorm
                }
                system =="http://valdanix/coding/system/text" ->{
                    result.standard = Api.Standard.use_text

                }

            }
        }

        result.type = Api.ModelType.CARE_SOURCE
        result.source = careService.id


        return result
    }

    /**
     * The output is the first name, then " last" if present, then ", credential" if present. A
     * last name alone is returned without the credential, and no names at all give null.
     * TextUtils.isEmpty treats null and zero length alike.
     */
    fun formatProviderName(firstName: String?, lastName: String?, legalCredential:String?): String? {
        val provider = StringBuffer()

        if (!TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
            return lastName
        } else if (firstName != null && firstName.isNotEmpty()) {
            provider.append(firstName)
            if (lastName != null && lastName.isNotEmpty()) {
                provider.append(" $lastName")
            }
            if(legalCredential!=null && legalCredential.isNotEmpty()){
                provider.append(", $legalCredential")
            }
        } else {
            return null
        }

        return provider.toString()
    }
}
