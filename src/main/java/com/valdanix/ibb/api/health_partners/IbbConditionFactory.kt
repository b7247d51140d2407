/*
 * Turns a shared Condition health object into a HealthPartnersCondition for one care service.
 * create copies the code pair, the text, the period, a formatted provider name and each warning,
 * and maps the code system to a standard. It then stamps the HEALTH_PARTNERS type, a random hash,
 * the care service id and a not-self-entered flag. formatProviderName supplies the provider
 * display string.
 */
package com.valdanix.ibb.api.health_partners

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ConditionWarning
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.HealthPartnersCondition
import java.util.UUID

class IbbConditionFactory {
    private val TAG = IbbConditionFactory::class.java.simpleName

    fun create(healthObject: HealthObject, careService: CareService): HealthPartnersCondition {
        val condition = HealthPartnersCondition()
        //convert the condition to the ibb-specific model
        val hestioCondition = healthObject as com.valdanix.android.hxservices.public_models.common.Condition

        var code = hestioCondition.coding.code
        if (code == null)
            code = null
        var codeSystem = hestioCondition.coding.system
        if (codeSystem == null)
            codeSystem = null
        // Code and system are stored only together; if either one is missing, both stay unset.
        if (code != null && codeSystem != null) {
            condition.codeSystem = codeSystem
            condition.code = code
        }
        condition.name = hestioCondition.text
        val billablePeriod = BillablePeriod()
        billablePeriod.start = hestioCondition.period.start
        billablePeriod.end = hestioCondition.period.end
        condition.billablePeriod = billablePeriod
        if (hestioCondition.provider != null) {
            val providerName =
                formatProviderName(hestioCondition.provider?.firstName,
                    hestioCondition.provider?.lastName,
                    hestioCondition.provider?.legalCredential)
            // providerNpi receives the formatted name, for example "Ann Lee, MD", not an
            // identifier.
            condition.providerNpi = providerName
        }

        val hestioWarnings = hestioCondition.warnings
        // A null warnings list leaves the condition's warnings untouched, while an empty list sets
        // an empty list.
        if (hestioWarnings != null) {
            val ibbWarnings: MutableList<ConditionWarning> = mutableListOf()

            // Each source warning becomes one ConditionWarning, in the same order: text goes to
            // display, code to qof_id, and lastUpdated to lastUpdate.
            for(warning in hestioWarnings){
                val ibbWarning = ConditionWarning()
                ibbWarning.display = warning.text
                ibbWarning.qof_id = warning.code
                ibbWarning.lastUpdate = warning.lastUpdated

                ibbWarnings.add(ibbWarning)
            }

            condition.warnings = ArrayList(ibbWarnings)
        }

        // Switches on the local codeSystem, which holds the coding system read above; an unmatched
        // or null system leaves standard unset. Text coding maps to Api.Standard.text here.
        when (codeSystem) {
            "http://snomed.info/sct" -> condition.standard =
                Api.Standard.snomed

            "http://hl7.org/fhir/sid/icd-10-cm" -> condition.standard =
                Api.Standard.icd10

            "http://hl7.org/fhir/sid/icd-9-cm" -> condition.standard = Api.Standard.icd9
            "http://valdanix/coding/system/text" -> condition.standard = Api.Standard.text
        }
        condition.type = Api.ModelType.HEALTH_PARTNERS
        // The hash is random on each call, so it does not identify the condition across
        // conversions.
        condition.hash = UUID.randomUUID().toString()
        condition.source = careService.id
        condition.selfEntered = false

        return condition
    }

    /**
     * Returns the bare last name when only it is present, and null when the first name is missing
     * otherwise. In other cases it returns "First Last, Credentials", dropping absent parts.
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
