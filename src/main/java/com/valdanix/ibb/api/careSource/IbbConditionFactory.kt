/*
 * Converts a generic health-service condition into a CareSourceCondition tagged as a care-source
 * model. create casts the input, copies its code, name, period, provider name and warnings, and
 * maps the coding system URI to an Api.Standard value. It then stamps the model type, a fresh
 * random hash, the care service id and the not-self-entered flag. formatProviderName builds the
 * display name that create stores in providerNpi.
 */
package com.valdanix.ibb.api.careSource

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ConditionWarning
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.CareSourceCondition
import java.util.UUID

class IbbConditionFactory {

    private val TAG = "IbbConditionFactory"

    /**
     * The cast throws ClassCastException if healthObject is not a Condition. Each call builds a
     * new result, so calls share no state.
     */
    fun create(healthObject: HealthObject, careService: CareService): CareSourceCondition {
        val result = CareSourceCondition()
        val condition = healthObject as Condition

        // code and codeSystem are written only as a pair: if either is null, neither is set.
        condition.coding.code?.let { code ->
            condition.coding.system?.let {system ->
                result.codeSystem = system
                result.code = code
            }
        }
        result.name = condition.text

        val billablePeriod = BillablePeriod()
        billablePeriod.start = condition.period.start
        billablePeriod.end = condition.period.end
        result.billablePeriod = billablePeriod
        // providerNpi receives the formatted display name, not an identifier, and becomes null
        // when formatProviderName returns null.
        if(condition?.provider!=null) {
            val providerFullName = formatProviderName(condition.provider?.firstName,condition.provider?.lastName,condition.provider?.legalCredential)
            result.providerNpi = providerFullName
        }
        // A null warnings list leaves result.warnings unassigned, while an empty list yields an
        // empty result list.
        condition.warnings?.let{warnings ->
            val warningsArray = java.util.ArrayList<ConditionWarning>()
            warnings.forEach {warning ->
                val conditionWarning = ConditionWarning()
                conditionWarning.display = warning.text
                conditionWarning.qof_id = warning.code
                conditionWarning.lastUpdate = warning.lastUpdated
                warningsArray.add(conditionWarning)
            }
            result.warnings = warningsArray
        }

        // Matching is exact string equality, so any other spelling, such as one with a trailing
        // slash, leaves standard unassigned.
        condition.coding.system?.let{system ->
            when (system) {
                "http://valdanix/coding/system/text" -> {
                    result.standard = Api.Standard.text
                }
                "http://hl7.org/fhir/sid/icd-10-cm" -> {
                    result.standard = Api.Standard.icd10
                }
                "http://snomed.info/sct" -> {
                    result.standard = Api.Standard.snomed
                }
                "http://hl7.org/fhir/sid/icd-9-cm" -> {
                    result.standard = Api.Standard.icd9
                }

            }
        }

        result.type = Api.ModelType.CARE_SOURCE
        result.hash = UUID.randomUUID().toString()
        result.source = careService.id
        result.selfEntered = false


        return result
    }

    /**
     * Example: ("Ann", "Lee", "MD") gives "Ann Lee, MD" and ("Ann", null, "MD") gives "Ann, MD".
     * (null, "Lee", "MD") gives "Lee" with the credential dropped. Null or empty first and last
     * names give null.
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
