/*
 * Mutable Parcelable holder for OAuth-style token response fields, all nullable and null by
 * default, so it can be created empty and filled field by field.
 */
package com.valdanix.android.hxservices.public_models.epic

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * updated is the only non-null field and starts false.
 */
@Parcelize
data class EpicAuth (
    var access_token: String? = null,
    var expires_in : Long? = null,
    var token_type : String? = null,
    var scope : String? = null,
    var state : String? = null,
    var refresh_token : String? = null,
    var patient : String? = null,
    var updated : Boolean = false
) : Parcelable
