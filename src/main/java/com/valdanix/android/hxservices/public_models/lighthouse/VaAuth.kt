/*
 * Carries an authorization result with nullable token fields and an updated flag, and makes it
 * Parcelable. writeToParcel and createFromParcel must handle the eight fields in the same order,
 * with the expiry preceded by a 0/1 presence flag and the boolean stored as an int.
 */
package com.valdanix.android.hxservices.public_models.lighthouse

import android.os.Parcel
import android.os.Parcelable

open class VaAuth(
    var access_token:String? = null,
    var expires_in: Long? = null,
    var token_type: String? = null,
    var scope:String? = null,
    var state: String? = null,
    var refresh_token:String? = null,
    var patient: String? = null,
    var updated: Boolean = false
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(access_token)
        // A presence flag precedes the optional expiry value
        when(expires_in) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                // expires_in is a mutable property, so no smart cast applies; the null branch
                // above has already excluded null.
                parcel.writeLong(expires_in!!)
            }
        }
        parcel.writeString(token_type)
        parcel.writeString(scope)
        parcel.writeString(state)
        parcel.writeString(refresh_token)
        parcel.writeString(patient)
        // Stored as 1 or 0; createFromParcel treats any nonzero value as true.
        parcel.writeInt(if (updated) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VaAuth> {
        override fun createFromParcel(parcel: Parcel): VaAuth {
            return VaAuth(
                parcel.readString(),
                if (parcel.readInt()==0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<VaAuth?> {
            return arrayOfNulls(size)
        }
    }
}
