/*
 * Holds a nullable code and state pair, both null until assigned.
 */
package com.valdanix.android.hxservices.public_models.hp

open class OauthData {
    var code: String? = null
    var state: String? = null
}
