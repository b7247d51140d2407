/*
 * Open, mutable holder of a code and state, both null until set.
 */
package com.valdanix.android.hxservices.public_models.healthpartners

open class OauthData {
    var code: String? = null
    var state: String? = null
}
