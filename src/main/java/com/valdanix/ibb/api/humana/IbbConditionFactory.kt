/*
 * Converts a condition health object into a HumanaCondition. It copies the code pair, name, period
 * and source service id, and stores the provider's formatted display name in providerNpi. It turns
 * each warning into a ConditionWarning and maps four known system addresses to a standard. It
 * stamps a random hash and marks the record as not self-entered. formatProviderName builds the
 * name from first name, last name and credential.
 */
package com.valdanix.ibb.api.humana

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ConditionWarning
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.HumanaCondition
import java.util.ArrayList
import java.util.UUID

class IbbConditionFactory {

    private val TAG = "IbbConditionFactory"

    fun create (healthObject: HealthObject, careService: CareService): HumanaCondition {
        // Throws ClassCastException if the health object is not a Condition.
        val hxCondition = healthObject as Condition

        var code: String? = null
        var system: String? = null

        // Code
        if (hxCondition.coding.code != null) {
            code = hxCondition.coding.code
        }

        // System
        if (hxCondition.coding.system != null) {
            system = hxCondition.coding.system
        }

        val humanaCondition = HumanaCondition()

        // Both parts are needed; a code with no system, or the reverse, leaves both fields unset.
        if ((code != null) && (system != null)) {
            humanaCondition.codeSystem = system
            humanaCondition.code = code
        }

        // Name
        humanaCondition.name = hxCondition.text

        // Period
        val billablePeriod = BillablePeriod()
        // Start and end are copied as given, with no check that start precedes end.
        billablePeriod.start = hxCondition.period.start
        billablePeriod.end = hxCondition.period.end
        humanaCondition.billablePeriod = billablePeriod

        // Provider NPI

        if (hxCondition.provider != null) {
            // providerNpi gets a display name, not an id; a provider with no first or last name
            // yields null here.
            humanaCondition.providerNpi = formatProviderName(hxCondition.provider?.firstName, hxCondition.provider?.lastName, hxCondition.provider?.legalCredential)
        }

        // Move Humana Warnings to humana warning object
        val warnings = hxCondition.warnings
        // Null warnings leave the field untouched, while an empty list sets an empty list on the
        // result.
        if (warnings != null) {
            val humanaConditionWarnings = ArrayList<ConditionWarning>()
            for (warning in warnings) {
                val conditionWarning = ConditionWarning()
                conditionWarning.display = warning.text
                // The warning's code is stored as qof_id.
                conditionWarning.qof_id = warning.code
                conditionWarning.lastUpdate = warning.lastUpdated
                humanaConditionWarnings.add(conditionWarning)
            }
            humanaCondition.warnings = humanaConditionWarnings
        }

        // Exact string match; a trailing slash or any other address leaves standard unset.
        when (hxCondition.coding.system) {
            "http://valdanix/coding/system/text" -> humanaCondition.standard = Api.Standard.text
            "http://hl7.org/fhir/sid/icd-10-cm" -> humanaCondition.standard = Api.Standard.icd10
            "http://snomed.info/sct" -> humanaCondition.standard = Api.Standard.snomed
            "http://hl7.org/fhir/sid/icd-9-cm" -> humanaCondition.standard = Api.Standard.icd9
            else -> {
            }
        }

        humanaCondition.type = Api.ModelType.HUMANA

        // Random, so repeated conversions of one condition never share a hash.
        humanaCondition.hash = UUID.randomUUID().toString() // random unique hash

        humanaCondition.source = careService.id

        humanaCondition.selfEntered = false

        return humanaCondition
    }

    /**
     * Example: ("Ann", "Lee", "MD") gives "Ann Lee, MD"; (null, "Lee", "MD") gives "Lee", dropping
     * the credential; ("Ann", null, "MD") gives "Ann, MD"; empty or null first and last names give
     * null.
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
