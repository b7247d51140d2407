/*
 * Holds a client id, nullable secret and redirect URI as an Android Parcelable.
 */
package com.valdanix.android.hxservices.public_models.healthpartners

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MedicareClientInfo(
    var clientId: String,
    var clientSercret: String?,
    var redirectUri : String
) : Parcelable
