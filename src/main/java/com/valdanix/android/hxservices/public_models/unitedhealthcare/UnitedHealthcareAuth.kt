/*
 * Holds nullable token fields plus an updated flag and moves them through a Parcel. A Parcel
 * carries no field names, so writeToParcel and createFromParcel must touch the fields in the same
 * order. Nullable strings go straight through writeString. The nullable Long and the Boolean are
 * encoded as ints.
 */
package com.valdanix.android.hxservices.public_models.unitedhealthcare

import android.os.Parcel
import android.os.Parcelable

data class UnitedHealthcareAuth (
    var access_token: String? = null,
    var expires_in: Long? = null,
    var token_type: String? = null,
    var scope: String? = null,
    var state: String? = null,
    var refresh_token: String? = null,
    var patient: String? = null,
    var updated: Boolean = false,
): Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UnitedHealthcareAuth> = object : Parcelable.Creator<UnitedHealthcareAuth> {
            override fun createFromParcel(source: Parcel): UnitedHealthcareAuth {
                return UnitedHealthcareAuth(
                    access_token=source.readString(),
                    // a leading 0 marks a missing value
                    expires_in=if (source.readInt() == 0) null else source.readLong(),
                    token_type=source.readString(),
                    scope=source.readString(),
                    state=source.readString(),
                    refresh_token=source.readString(),
                    patient = source.readString(),
                    updated=source.readInt()!=0,
                )
            }

            override fun newArray(size: Int): Array<UnitedHealthcareAuth?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(access_token)
        // Copying to a local lets the smart cast to Long work, since a var property could change
        // between the null check and the write.
        val expiresIn = expires_in
        // For example, expires_in = 3600 writes 1 then 3600, while null writes only 0, so the
        // reader must skip readLong.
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
        // The reader treats any nonzero int as true, so only 0 reads back as false.
        parcel.writeInt(if (updated) 1 else 0)
    }
}
