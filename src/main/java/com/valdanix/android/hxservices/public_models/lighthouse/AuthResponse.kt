/*
 * Holds an authentication reply carrying an optional message and auth string.
 */
package com.valdanix.android.hxservices.public_models.lighthouse

data class AuthResponse(
    var message: String?,
    var auth: String?
)
