/*
 * Mutable holder for an error code and message, both null by default; open, so it can be
 * subclassed.
 */
package com.valdanix.android.hxservices.public_models.healthpartners

open class HealthPartnersAuthIntentError () {
    var error: String? = null
    var error_message:String? = null
}
