/*
 * Holds token data (access and refresh tokens, lifetime, expiry, type, scope), a patient string
 * and an updated flag, and moves them across Android Parcels. writeToParcel and createFromParcel
 * share one fixed field order, with the nullable Longs and the Boolean encoded through ints.
 */
package com.valdanix.android.hxservices.public_models.healthpartners

import android.os.Parcel
import android.os.Parcelable

data class MedicareAuth(
    var access_token: String? = null,
    var expires_in: Long? = null,
    var token_type: String? = null,
    var scope: String? = null,
    var refresh_token: String? = null,
    var expires_at: Long? = null,
    var patient: String? = null,
    var updated: Boolean = false
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<MedicareAuth> {
        override fun createFromParcel(parcel: Parcel): MedicareAuth {
            return MedicareAuth(
                parcel.readString(),
                if (parcel.readInt() == 0) (null) else (parcel.readLong()),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) (null) else (parcel.readLong()),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<MedicareAuth?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(access_token)
        // A nullable Long gets an int flag first: an expires_in of 3600 writes 1 then 3600, while
        // null writes only 0 and the reader then skips readLong.
        if (expires_in == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(expires_in!!)
        }
        parcel.writeString(token_type)
        parcel.writeString(scope)
        parcel.writeString(refresh_token)
        if (expires_at == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(expires_at!!)
        }
        parcel.writeString(patient)
        // The Boolean is stored as 1 or 0; the reader treats any non-zero int as true.
        parcel.writeInt(if (updated) 1 else 0)
    }
}
