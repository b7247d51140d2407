/*
 * Builds app-side provider models from shared Provider health objects in three shapes.
 * createFromHo works through the generic HealthObject accessors id() and type() without a cast.
 * The create that takes a care service casts and records only the id, plus the service as source.
 * The single-argument create copies contact, address, classification and license fields into an
 * NpiProvider keyed by the provider id. formatProviderName is an independent helper that none of
 * these call.
 */
package com.valdanix.ibb.api.epic

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.database.NpiProvider
import com.valdanix.ibb.models.Provider

class IbbProviderFactory{
    private val TAG: String = IbbProviderFactory::class.java.getSimpleName()
    /**
     * Unlike create, this accepts any HealthObject because it never casts, and it leaves source
     * unset.
     */
    fun createFromHo(healthObject: HealthObject, careService: CareService): Provider {
        OutputModelConstants.provider
        val provider = Provider(healthObject.id())
        provider.enumerationType = healthObject.type()
        provider.type = Api.ModelType.EPIC
        return provider
    }
    fun create(healthObject: HealthObject, careService: CareService): Provider {
        val fhirProvider = healthObject as com.valdanix.android.hxservices.public_models.common.Provider
        val provider = Provider(fhirProvider.id)
        provider.source = careService.id
        provider.type = Api.ModelType.EPIC
        return provider
    }
    /**
     * Throws ClassCastException for anything other than a Provider. The provider id is stored as
     * npiCode, and each field is copied as is, so nulls carry over.
     */
    fun create(healthObject: HealthObject): NpiProvider {
        val provider = NpiProvider()
        val fhirProvider = healthObject as com.valdanix.android.hxservices.public_models.common.Provider
        provider.city = fhirProvider.city
        provider.legalFirstName = fhirProvider.firstName
        provider.lastName = fhirProvider.lastName
        provider.npiCode = fhirProvider.id
        provider.postalCode = fhirProvider.postalCode
        provider.phone = fhirProvider.phone
        provider.classification = fhirProvider.classification
        provider.firstLocationAddress = fhirProvider.addressLine1
        provider.secondLocationAddress = fhirProvider.addressLine2
        provider.providerBusinessFax = fhirProvider.fax
        provider.licenceNumber1 = fhirProvider.licenseNumber
        provider.state = fhirProvider.state
        return provider
    }

    /**
     * Returns the last name alone when there is no first name, and null when the first name is
     * missing otherwise. In every other case it returns "First Last, Credentials", dropping
     * missing parts together with their separators.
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
