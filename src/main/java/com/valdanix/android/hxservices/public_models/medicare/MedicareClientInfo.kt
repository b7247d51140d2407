/*
 * Carries three client settings through a Parcel as three strings, which are written and read in
 * the same order.
 */
package com.valdanix.android.hxservices.public_models.medicare

import android.os.Parcel
import android.os.Parcelable

data class MedicareClientInfo (

    var clientId: String,
    var clientSercret: String?,
    var redirectUri: String
) : Parcelable {
    /**
     * clientId and redirectUri are forced non-null on read, so a null in either position throws
     * NullPointerException; clientSercret may stay null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!) {
    }

    companion object CREATOR : Parcelable.Creator<MedicareClientInfo> {
        override fun createFromParcel(parcel: Parcel): MedicareClientInfo {
            return MedicareClientInfo(parcel)
        }

        override fun newArray(size: Int): Array<MedicareClientInfo?> {
            // Reflection yields a typed array whose slots all start as null.
            return  java.lang.reflect.Array.newInstance(MedicareClientInfo::class.java, size) as Array<MedicareClientInfo?>
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(clientId)
        dest.writeString(clientSercret)
        dest.writeString(redirectUri)

    }

}
