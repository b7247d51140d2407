/*
 * Parcelable client configuration in which only the secret may be null; the client ID and redirect
 * URI are required.
 */
package com.valdanix.android.hxservices.public_models.healthpartners

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class HealthPartnersClientInfo(
    var clientId: String,
    var clientSercret: String?,
    var redirectUri: String,
) : Parcelable
