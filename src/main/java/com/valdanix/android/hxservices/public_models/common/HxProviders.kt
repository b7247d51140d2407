/*
 * Holds care teams and organizations in two mutable lists, both starting empty.
 */
package com.valdanix.android.hxservices.public_models.common

open class HxProviders {
    var careTeams: MutableList<Provider> = mutableListOf()
    var organizations: MutableList<Organization> = mutableListOf()
}
