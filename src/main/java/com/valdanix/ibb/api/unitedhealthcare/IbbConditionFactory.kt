/*
 * Converts a Condition health object into a condition model. create copies the code pair, name,
 * period, provider and facility ids and warnings, maps the coding system URI to an Api.Standard,
 * and stamps the model type, a fresh random hash and the care service id as its source.
 * formatProviderName is a standalone helper that builds a display name from name parts, and create
 * does not call it.
 */
package com.valdanix.ibb.api.unitedhealthcare

import android.text.TextUtils

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ConditionWarning
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.UnitedHealthcareCondition

import java.util.ArrayList
import java.util.UUID

class IbbConditionFactory {

    private val TAG = "IbbConditionFactory"

    /**
     * Returns the last name alone when it is present and the first name is empty or null. Returns
     * null whenever the first name is null or empty. Otherwise it returns the first name, then "
     * last" and ", credentials" for each part that is present; for example ("Ann", "Lee", "MD")
     * gives "Ann Lee, MD" and ("Ann", null, "MD") gives "Ann, MD".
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
     * The argument must be a Condition, because any other HealthObject makes the cast throw
     * ClassCastException.
     */
    fun create(healthObject: HealthObject, careService: CareService): UnitedHealthcareCondition {
        val condition = UnitedHealthcareCondition()
        (healthObject as Condition).let {
            val code = it.coding.code  ?: null
            val codeSystem = it.coding.system ?: null
            // Code and system are stored only as a pair, so if either one is missing, both keep
            // the model's defaults.
            if (code != null && codeSystem != null) {
                condition.codeSystem = codeSystem
                condition.code = code
            }
            condition.name = it.text
            condition.billablePeriod = BillablePeriod().apply {
                start = it.period.start
                end = it.period.end
            }
            it.provider?.let { careProvider ->
                condition.providerNpi = careProvider.id
            }
            it.organization?.let { organization ->
                condition.facilityNpi = organization.id
            }
            // Each source warning becomes one ConditionWarning carrying its text, code and
            // last-update value. When the warnings list is null, the field is never assigned.
            it.warnings?.let { warnings ->
                condition.warnings = ArrayList<ConditionWarning>().apply {
                    warnings.forEach { w ->
                        add(ConditionWarning().apply {
                            this.display = w.text
                            this.qof_id = w.code
                            this.lastUpdate = w.lastUpdated
                        })
                    }
                }
            }
            // Map the coding system URI to the standard
            it.coding.system?.let { system ->
                when (system) {
                    "http://valdanix/coding/system/text" -> condition.standard = Api.Standard.text
                    "http://hl7.org/fhir/sid/icd-10-cm" -> condition.standard = Api.Standard.icd10
                    "http://snomed.info/sct" -> condition.standard = Api.Standard.snomed
                    "http://hl7.org/fhir/sid/icd-9-cm" -> condition.standard = Api.Standard.icd9
                }
            }
            // In the mapping above, a null system or any URI other than the four listed leaves
            // standard unassigned. The fields below are set for every condition.
            condition.type = Api.ModelType.UNITED_HEALTHCARE
            // A new random UUID is made on each call, so converting the same object twice yields
            // two different hashes.
            condition.hash = UUID.randomUUID().toString()
            condition.source = careService.id
            condition.selfEntered = false
        }
        return condition
    }
}
