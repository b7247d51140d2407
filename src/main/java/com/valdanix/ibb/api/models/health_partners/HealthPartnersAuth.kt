/*
 * Carries a set of token fields, a state value and a patient reference between Android components
 * by implementing Parcelable by hand. writeToParcel flattens the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order, so the two must always be changed
 * together.
 */
package com.valdanix.ibb.api.models.health_partners

import android.os.Parcel
import android.os.Parcelable

data class HealthPartnersAuth(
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
        parcel
                .apply {
                    writeString(access_token)
                    // A nullable Long has no direct parcel form, so an int flag is written first:
                    // 0 means null and 1 means a long follows. createFromParcel reads this flag
                    // before deciding whether to read the long.
                    if (expires_in == null) {
                        writeInt(0)
                    } else {
                        writeInt(1)
                        writeLong(expires_in!!)
                    }
                    writeString(token_type)
                    writeString(scope)
                    writeString(state)
                    writeString(refresh_token)
                    writeString(patient)
                    // The Boolean is written as an int, 1 for true and 0 for false, and the reader
                    // treats any nonzero value as true.
                    writeInt(if (updated) 1 else 0)
                }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HealthPartnersAuth> {
        override fun createFromParcel(parcel: Parcel): HealthPartnersAuth {
            return HealthPartnersAuth(
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<HealthPartnersAuth?> {
            return arrayOfNulls(size)
        }
    }
}
