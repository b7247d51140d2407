/*
 * Mutable holder for a code verifier and code challenge, initially null.
 */
package com.valdanix.android.hxservices.public_models

open class Verifier {
    var codeVerifier: String? = null
    var codeChallenge: String? = null
}
