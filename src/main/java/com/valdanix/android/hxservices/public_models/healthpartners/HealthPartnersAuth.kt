/*
 * Holds token response fields in a mutable Parcelable data class that can be passed between
 * Android components. Every field is null by default, and updated defaults to false.
 */
package com.valdanix.android.hxservices.public_models.healthpartners

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class  HealthPartnersAuth(
    var access_token: String? = null,
    var expires_in : Long ? = null,
    var token_type : String? = null,
    var scope : String? = null,
    var state : String? = null,
    var refresh_token : String? = null,
    var patient : String? = null,
    var updated: Boolean = false,
) : Parcelable
