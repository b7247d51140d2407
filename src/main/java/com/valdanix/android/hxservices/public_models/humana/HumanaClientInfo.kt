/*
 * Carries a client id, an optional secret and a redirect URI through a Parcel, writing the three
 * strings in a fixed order that createFromParcel must read back in that same order.
 */
package com.valdanix.android.hxservices.public_models.humana

import android.os.Parcel
import android.os.Parcelable

data class HumanaClientInfo(var clientId: String,
                            var clientSercret: String?,
                            var redirectUri: String) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(clientId)
        // The secret may be null, and writeString records that so it reads back as null.
        out.writeString(clientSercret)
        out.writeString(redirectUri)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HumanaClientInfo> {
        /**
         * Both clientId and redirectUri must be non-null in the parcel, or the !! assertion
         * throws.
         */
        override fun createFromParcel(parcel: Parcel): HumanaClientInfo {
            return parcel.run {
                HumanaClientInfo(
                        clientId = parcel.readString()!!,
                        clientSercret = parcel.readString(),
                        redirectUri = parcel.readString()!!)
            }
        }

        override fun newArray(size: Int): Array<HumanaClientInfo?> {
            return arrayOfNulls(size)
        }
    }
}
