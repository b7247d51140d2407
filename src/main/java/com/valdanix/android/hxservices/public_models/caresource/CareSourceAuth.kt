/*
 * Holds the fields of an authorization token response, plus an updated flag, and carries them
 * across Android Parcels. writeToParcel and CREATOR.createFromParcel must handle the same fields
 * in the same order. Adding or reordering a property means changing both.
 */
package com.valdanix.android.hxservices.public_models.caresource

import android.os.Parcel
import android.os.Parcelable

data class CareSourceAuth(
    var access_token: String? = null,
    var expires_in: Long? = null,
    var token_type: String? = null,
    var scope: String? = null,
    var state: String? = null,
    var refresh_token: String? = null,
    var patient: String? = null,

    var updated: Boolean = false
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(access_token)
        // Nullable Long is written as a presence flag followed by the value
        val expiresIn = expires_in
        if (expiresIn == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(expiresIn)
        }
        parcel.writeString(token_type)
        parcel.writeString(scope)
        parcel.writeString(state)
        parcel.writeString(refresh_token)
        parcel.writeString(patient)
        // A Parcel write has no boolean here, so updated is sent as an int: 1 for true and 0 for
        // false.
        parcel.writeInt(if (updated) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CareSourceAuth> {
        override fun createFromParcel(parcel: Parcel): CareSourceAuth {
            return CareSourceAuth(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<CareSourceAuth?> {
            return arrayOfNulls(size)
        }
    }

}
