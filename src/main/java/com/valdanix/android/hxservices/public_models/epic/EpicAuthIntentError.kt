/*
 * Open, mutable pair of an error code and its message, both null until set.
 */
package com.valdanix.android.hxservices.public_models.epic

open class EpicAuthIntentError {
    var error : String? = null
    var error_message : String? = null
}
