/*
 * Carries a client id, a redirect URI and an optional code verifier across Android Parcels. The
 * three strings are written and read in the same order.
 */
package com.valdanix.android.hxservices.public_models.caresource

import android.os.Parcel
import android.os.Parcelable

data class CareSourceClientInfo(
    var clientId: String,
    var redirectUri: String,

    var codeVerifier: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(clientId)
        parcel.writeString(redirectUri)
        parcel.writeString(codeVerifier)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CareSourceClientInfo> {
        override fun createFromParcel(parcel: Parcel): CareSourceClientInfo {
            return CareSourceClientInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString())
        }

        override fun newArray(size: Int): Array<CareSourceClientInfo?> {
            return arrayOfNulls(size)
        }
    }


}
