/*
 * Converts a generic condition into an EpicCondition of the Epic model type. It follows the
 * care-source condition factory's steps and adds a presence flag. create copies the coding pair,
 * name and period, sets conditionPresent from the clinical status, stores a formatted provider
 * name and copies warnings. It then maps the coding system to a standard and stamps a random hash,
 * the care service id and the not-self-entered flag.
 */
package com.valdanix.ibb.api.epic

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ConditionWarning
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.EpicCondition
import java.util.UUID

class IbbConditionFactory {

    private val TAG = "IbbConditionFactory"

    fun create(healthObject: HealthObject, careService: CareService): EpicCondition {
        val result = EpicCondition()
        // A non-Condition input fails this cast with ClassCastException.
        val condition = healthObject as Condition

        condition.coding.code?.let { code ->
            condition.coding.system?.let{system ->
                result.codeSystem = system
                result.code = code
            }
        }
        result.name = condition.text

        val billablePeriod = BillablePeriod()
        billablePeriod.start = condition.period.start
        billablePeriod.end = condition.period.end

        // Only the exact string "active" counts as present. For example, "resolved", null or
        // "Active" all give FALSE.
        if(condition?.clinicalStatus == "active"){
            result.conditionPresent = HMContext.TRUE
        } else {
            result.conditionPresent = HMContext.FALSE
        }
        result.billablePeriod = billablePeriod
        // providerNpi holds the display name from formatProviderName, or null when neither name is
        // usable.
        if(condition?.provider!=null) {
            val providerFullName = formatProviderName(condition.provider?.firstName,condition.provider?.lastName,condition.provider?.legalCredential)
            result.providerNpi = providerFullName
        }
        // A null warnings list leaves result.warnings unassigned. Each entry becomes a
        // ConditionWarning with its code copied into qof_id.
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

        // Unmatched systems, such as a URI with a trailing slash, leave standard unassigned.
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

        result.type = Api.ModelType.EPIC
        // A fresh random hash is made on every call, so repeated conversions of one condition do
        // not share a hash.
        result.hash = UUID.randomUUID().toString()
        result.source = careService.id
        result.selfEntered = false


        return result
    }

    /**
     * Example: ("Ann", "Lee", "MD") gives "Ann Lee, MD", (null, "Lee", "MD") gives "Lee", and ("",
     * "", "MD") gives null.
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
