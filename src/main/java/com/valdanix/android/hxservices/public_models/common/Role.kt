/*
 * Role is a name and code pair, parcelled as two strings with name first. The Parcel constructor
 * reads them in that order and throws NullPointerException if either string is null.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator

data class Role(var name: String, var code: String) : Parcelable {
    internal constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.name)
        out.writeString(this.code)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Creator<Role> = object : Creator<Role> {
            override fun createFromParcel(parcel: Parcel): Role {
                return Role(parcel)
            }

            override fun newArray(size: Int): Array<Role?> {
                return arrayOfNulls(size)
            }
        }
    }
}
