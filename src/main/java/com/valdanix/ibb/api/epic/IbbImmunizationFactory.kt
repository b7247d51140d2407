/*
 * Converts a generic immunization into an EpicImmunization of the Epic model type. create copies
 * the coding pair, name and serviced period, derives wasNotGiven from the status and stores a
 * formatted provider name. It then maps the system to CVX or NDC and stamps a random hash and the
 * care service id. formatProviderName follows the same rules as the copies in the condition
 * factories.
 */
package com.valdanix.ibb.api.epic

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.ServicedPeriod
import com.valdanix.ibb.api.models.epic.EpicImmunization
import java.util.UUID

class IbbImmunizationFactory {

    private val TAG = "IbbImmunizationFactory"

    fun create(healthObject: HealthObject, careService: CareService): EpicImmunization {
        val result = EpicImmunization()
        val immunization  = healthObject as Immunization

        // code and codeSystem are set together or not at all.
        immunization.coding.code?.let { code ->
            immunization.coding.system?.let{system ->
                result.codeSystem = system
                result.code = code
            }
        }
        result.name = immunization.text

        val servicedPeriod = ServicedPeriod()
        servicedPeriod.start = immunization.period.start
        servicedPeriod.end = immunization.period.end

        // Any status other than exactly "completed", including null, sets wasNotGiven to true.
        if(immunization?.status != "completed"){
            result.wasNotGiven = true
        } else {
            result.wasNotGiven = false
        }

        result.servicedPeriod = servicedPeriod

        // Unlike the care-source immunization factory, providerNpi here gets the display name, not
        // the provider's id.
        if(immunization?.provider != null) {
            val providerFullName = formatProviderName(immunization.provider?.firstName,immunization.provider?.lastName,immunization.provider?.legalCredential)
            result.providerNpi = providerFullName
        }


        // Only the exact CVX and NDC URIs set a standard. Other systems leave it unassigned.
        immunization.coding.system?.let{system ->
            when {
                system == "http://hl7.org/fhir/sid/cvx" -> {
                    result.standard = Api.Standard.cvx
                }
                system == "http://hl7.org/fhir/sid/ndc" -> {
                    result.standard = Api.Standard.ndc
                }
            }
        }

        result.type = Api.ModelType.EPIC
        // The hash is random per call, not derived from the immunization's own fields.
        result.hash = UUID.randomUUID().toString()
        result.source = careService.id


        return result
    }

    /**
     * Example: ("Ann", null, "RN") gives "Ann, RN", while ("", "Lee", "RN") gives "Lee" and two
     * empty names give null.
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
