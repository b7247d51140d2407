/*
 * An open holder for an error code and message, both null until set.
 */
package com.valdanix.android.hxservices.public_models.caresource

open class CareSourceAuthIntentError {
    var error: String? = null
    var error_message: String? = null

}
