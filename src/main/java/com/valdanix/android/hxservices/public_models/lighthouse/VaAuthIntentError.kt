/*
 * Mutable error holder with an error code and message, both nullable.
 */
package com.valdanix.android.hxservices.public_models.lighthouse

open class VaAuthIntentError() {
    var error:String? = null
    var error_message:String? = null
}
