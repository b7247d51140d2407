/*
 * Bundles client registration values and makes them Parcelable: writeToParcel writes clientId,
 * clientSercret, redirectUri and _count in that order, and createFromParcel reads them back in the
 * same order.
 */
package com.valdanix.android.hxservices.public_models.lighthouse

import android.os.Parcel
import android.os.Parcelable

data class VaClientInfo(
    var clientId: String,
    var clientSercret: String?,
    var redirectUri: String,
    var _count: Int=15
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(clientId)
        parcel.writeString(clientSercret)
        parcel.writeString(redirectUri)
        parcel.writeInt(_count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VaClientInfo> {
        override fun createFromParcel(parcel: Parcel): VaClientInfo {
            // clientId and redirectUri are non-null, so a null read for either throws through !!,
            // while clientSercret may come back null.
            return VaClientInfo(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<VaClientInfo?> {
            return arrayOfNulls(size)
        }
    }
}
