/*
 * Pairs a Medicare provider with its optional list of role codings.
 */
package com.valdanix.android.hxservices.public_models.medicare

import com.valdanix.android.hxservices.public_models.fhirr2.Coding

data class CareTeam(
    var provider: MedicareProvider,
    var roles: List<Coding>?
)
