/*
 * Turns a shared Medication health object into an EpicMedication for one care service. create
 * casts the incoming HealthObject and copies onto a new model the id, the code pair, the text, the
 * period, the active status, the start of the first dosage timing and a formatted provider name.
 * It then picks a coding standard from the system URI and stamps the EPIC model type and the care
 * service id as source. formatProviderName is a pure helper that create calls only when a provider
 * is present.
 */
package com.valdanix.ibb.api.epic

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.eob.BillablePeriod
import com.valdanix.ibb.models.EpicMedication

class IbbMedicationFactory {
    private val TAG = IbbMedicationFactory::class.java.simpleName

    /**
     * Throws ClassCastException when the object is not a Medication. The source id becomes the
     * hash, so converting the same medication twice gives the same hash.
     */
    fun create(healthObject: HealthObject, careService: CareService): EpicMedication {
        val medication = EpicMedication()
        //convert the medication to the ibb-specific model
        val fhirMedication = healthObject as com.valdanix.android.hxservices.public_models.common.Medication
        var code: String? = fhirMedication.coding.code
        if (code == null)
            code = null
        var system: String? = fhirMedication.coding.system
        if (system == null)
            system = null

        medication.hash = fhirMedication.id
        // Code and system are stored only as a pair; if either is missing, both fields keep their
        // defaults.
        if (code != null && system != null) {
            medication.codeSystem = system
            medication.code = code
        }
        medication.name = fhirMedication.text
        val billablePeriod = BillablePeriod()
        billablePeriod.start = fhirMedication.period.start
        billablePeriod.end = fhirMedication.period.end
        // Only the exact lowercase status active marks the medication in use; any other value,
        // including null, gives FALSE.
        if (fhirMedication.status == "active") {
            medication.inUse = HMContext.TRUE
        } else {
            medication.inUse = HMContext.FALSE
        }
        medication.billablePeriod = billablePeriod
        // Only the first dosage instruction is read. servicedDate stays unset when the list is
        // null or empty, and becomes null when that entry has no repeat or no period.
        if (!fhirMedication.dosageInstructions.isNullOrEmpty()) {
            medication.servicedDate =
                fhirMedication.dosageInstructions!![0].timing.repeat?.period?.start
        }
        if (fhirMedication.provider != null) {
            val providerName =
                formatProviderName(
                    fhirMedication.provider?.firstName,
                    fhirMedication.provider?.lastName,
                    fhirMedication.provider?.legalCredential
                )
            // providerNpi receives the formatted display name, not an identifier; it is null when
            // the provider has neither a first nor a last name.
            medication.providerNpi = providerName
        }
        // A system URI that matches no branch leaves standard unset; RxNorm is accepted with or
        // without a trailing slash.
        when (fhirMedication.coding.system) {
            "http://hl7.org/fhir/sid/ndc" -> medication.standard =
                Api.Standard.ndc

            "http://valdanix/coding/system/text" -> medication.standard =
                Api.Standard.use_text

            "http://www.nlm.nih.gov/research/umls/rxnorm/" -> medication.standard =
                Api.Standard.rxnorm

            "http://www.nlm.nih.gov/research/umls/rxnorm" -> medication.standard =
                Api.Standard.rxnorm
        }
        medication.type = Api.ModelType.EPIC
        medication.source = careService.id
        return medication
    }

    /**
     * Builds a display name such as "Ann Lee, MD", treating null and empty alike. A last name with
     * no first name returns just the last name, without credentials. A missing first name
     * otherwise returns null. A first name alone gives "Ann", and a first name with credentials
     * gives "Ann, MD".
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
