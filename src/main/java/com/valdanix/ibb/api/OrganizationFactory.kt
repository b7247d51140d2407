/*
 * Builds an Organization output model from an NPI provider database record for a given care
 * service.
 */
package com.valdanix.ibb.api

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.ibb.database.NpiProvider

class OrganizationFactory {
    private val TAG = OrganizationFactory::class.java.simpleName

    fun create(npiProvider:NpiProvider, careService: CareService) : Organization {
        // The type is provider only when legalBusinessName is null; that case uses an empty name.
        val typ = if(npiProvider.legalBusinessName != null) OutputModelConstants.organization else OutputModelConstants.provider
        // Arguments are positional, so their order must match Organization's constructor; the
        // twelfth is left null, and careService.id and the NPI code fill the last two.
        val org = Organization(
            typ,
            npiProvider.legalBusinessName ?: "",
            npiProvider.firstLocationAddress,
            npiProvider.secondLocationAddress,
            npiProvider.city,
            npiProvider.classification,
            npiProvider.providerBusinessFax,
            npiProvider.licenceNumber1,
            npiProvider.phone,
            npiProvider.postalCode,
            npiProvider.state,
            null,
            careService.id,
            npiProvider.npiCode
        )

        return org
    }
}
