/*
 * Holds auth, data and error strings plus a status code that starts at -1.
 */
package com.valdanix.android.hxservices.private_models

open class HxBundleResponse {
    var auth: String? = null
    var data: String? = null
    var error:String? = null
    var statusCode:Int = -1
}
