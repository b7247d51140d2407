/*
 * Converts a Medication health object into a medication model with a billing period. Unlike the
 * condition and immunization factories, create takes the hash from the source object's id instead
 * of generating one. formatProviderName builds a display name from name parts, but create does not
 * call it.
 */
package com.valdanix.ibb.api.unitedhealthcare

import android.text.TextUtils

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.UnitedHealthcareMedication

class IbbMedicationFactory {

    private val TAG = "IbbMedicationFactory"

    /**
     * With a last name and no first name it returns the last name. With an empty or null first
     * name it returns null. Otherwise it appends each present part; for example ("Ann", "", "RN")
     * gives "Ann, RN".
     */
    fun formatProviderName(firstName: String?, lastName: String?, credentials: String?): String? {
        val stringBuffer = StringBuffer()
        if (!TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
            return lastName
        }
        if (firstName != null && firstName.isNotEmpty()) {
            stringBuffer.append(firstName)
            if (lastName != null && lastName.isNotEmpty()) {
                stringBuffer.append(" $lastName")
            }
            if (credentials != null && credentials.isNotEmpty()) {
                stringBuffer.append(", $credentials")
            }
        } else {
            return null
        }
        return stringBuffer.toString()
    }

    /**
     * Throws ClassCastException if the object is not a Medication.
     */
    fun create(healthObject: HealthObject, careService: CareService): UnitedHealthcareMedication {

        val medication = UnitedHealthcareMedication()
        (healthObject as Medication).let {
            val code = it.coding.code ?: null
            val codeSystem = it.coding.system ?: null
            // Reusing the source id means repeated conversions of one object share the same hash.
            medication.hash = it.id
            // Code and system are stored only as a pair.
            if (code != null && codeSystem != null) {
                medication.codeSystem = codeSystem
                medication.code = code
            }
            medication.name = it.text
            medication.billablePeriod =  BillablePeriod().apply { start = it.period.start; end = it.period.end }
            if (it.provider != null) {
                it.provider.let{ healthProvider ->
                    medication.providerNpi = healthProvider?.id ?: null
                }
            }
            // Map the coding system URI to the standard
            it.coding.system?.let { system ->
                when (system) {
                    "http://www.nlm.nih.gov/research/umls/rxnorm/" -> { medication.standard = Api.Standard.rxnorm }
                    "http://www.nlm.nih.gov/research/umls/rxnorm" -> { medication.standard = Api.Standard.rxnorm }
                    "http://hl7.org/fhir/sid/ndc" -> { medication.standard = Api.Standard.ndc }
                    "http://valdanix/coding/system/text" -> { medication.standard =  Api.Standard.use_text}
                }
            }
            // In the mapping above, rxnorm URIs with and without a trailing slash both map to
            // rxnorm, and the text system URI maps to use_text. Any other or null system leaves
            // standard unset. The facility id becomes null when there is no organization.
            medication.facilityNpi = it.organization?.id
            // This assignment runs after the earlier provider block, so it decides the final
            // providerNpi, which is null when there is no provider.
            medication.providerNpi = it.provider?.id ?: null

            medication.type = Api.ModelType.UNITED_HEALTHCARE
            medication.source = careService.id
        }
        return medication
    }
}
