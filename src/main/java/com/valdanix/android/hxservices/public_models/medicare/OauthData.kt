/*
 * Mutable holder for two nullable strings, code and state; not parcelable.
 */
package com.valdanix.android.hxservices.public_models.medicare

open class OauthData {
    var code: String? = null
    var state: String? = null
}
