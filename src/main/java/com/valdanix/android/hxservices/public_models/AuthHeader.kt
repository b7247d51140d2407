/*
 * Holds mutable authentication header values, each null until assigned.
 */
package com.valdanix.android.hxservices.public_models

class AuthHeader {
    var authHeader: String? = null
    var dateUTC: String? = null
    var secret: String? = null
    var time: String? = null
    constructor()
}
