/*
 * Mutable token record whose fields all default to null or false, filled in after construction.
 */
package com.valdanix.android.hxservices.public_models.lighthouse

open class LighthouseOauth2Data() {
    var scope:String? = null
    var access_token:String? = null
    var refresh_token:String? = null
    var token_type: String? = null
    var expires_at: Long? = null
    var updated: Boolean = false
    var patient: String? = null
}
