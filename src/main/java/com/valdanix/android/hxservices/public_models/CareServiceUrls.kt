/*
 * Groups base, auth and token strings with required metadata, with no parcel support.
 */
package com.valdanix.android.hxservices.public_models

data class CareServiceUrls (
    var base: String,
    var auth: String,
    var token: String,
    var meta: CareServiceMetaData
)
