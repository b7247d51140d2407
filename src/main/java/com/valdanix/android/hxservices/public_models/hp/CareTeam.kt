/*
 * Pairs a provider with a nullable list of role codings.
 */
package com.valdanix.android.hxservices.public_models.hp

import com.valdanix.android.hxservices.public_models.fhirr2.Coding

data class CareTeam(
    var provider: HpProvider,
    var roles: List<Coding>?
)
