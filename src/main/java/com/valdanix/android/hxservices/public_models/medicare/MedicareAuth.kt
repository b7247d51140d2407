/*
 * Holds token and expiry values and passes them between Android components through a Parcel. Each
 * nullable Long is written as an int presence flag, followed by the value only when it is present.
 * The Boolean is stored as an int. writeToParcel and the Parcel constructor must therefore keep
 * the same order, or every later read goes wrong.
 */
package com.valdanix.android.hxservices.public_models.medicare

import android.os.Parcel
import android.os.Parcelable

data class MedicareAuth (
    var access_token: String?=null,
    var expires_in: Long?=null,
    var token_type: String?=null,
    var scope: String?=null,
    var refresh_token: String?=null,
    var expires_at: Long?=null,
    var patient: String?=null,
    var updated:Boolean=false

) : Parcelable {

    /**
     * Parcelable interface related stuff
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readString(),
        parcel.readInt() != 0) {

    }

    companion object CREATOR : Parcelable.Creator<MedicareAuth> {
        override fun createFromParcel(parcel: Parcel): MedicareAuth {
            return MedicareAuth(parcel)
        }

        override fun newArray(size: Int): Array<MedicareAuth?> {
            return  java.lang.reflect.Array.newInstance(MedicareAuth::class.java, size) as Array<MedicareAuth?>
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(access_token)
        // Example: an expires_in of 3600 writes 1 then 3600; null writes only 0, and the reader
        // then takes no Long.
        if (expires_in == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(expires_in!!)
        }
        dest.writeString(token_type)
        dest.writeString(scope)
        dest.writeString(refresh_token)
        if (expires_at == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(expires_at!!)
        }
        dest.writeString(patient)
        // The reader treats any nonzero int as true.
        dest.writeInt(if (updated)1 else 0)

    }

}
