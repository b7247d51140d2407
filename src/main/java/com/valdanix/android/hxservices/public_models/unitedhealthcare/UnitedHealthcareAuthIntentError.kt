/*
 * Mutable holder for two nullable error strings; not parcelable.
 */
package com.valdanix.android.hxservices.public_models.unitedhealthcare

open class UnitedHealthcareAuthIntentError {
    var error: String? = null
    var error_message: String? = null
}
