/*
 * Parcelable client settings where the client id and redirect URI are required and the secret and
 * scope may be null.
 */
package com.valdanix.android.hxservices.public_models.epic

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class EpicClientInfo(
    var clientId : String,
    var clientSercret : String?,
    var scope : String?,
    var redirectUri : String

) : Parcelable
