/*
 * Holds a nullable error and error_message, each null until set.
 */
package com.valdanix.android.hxservices.public_models.humana

open class HumanaAuthIntentError {
    var error: String? = null
    var error_message: String? = null
}
