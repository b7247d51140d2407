/*
 * Bundles a build system with a client id and secret so they can be passed in an Android parcel.
 * The enum is stored by its constant name and looked up by that name when read.
 */
package com.valdanix.android.hxservices.public_models.valdanix

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.Api

data class ValdanixClientInfo(
    var buildSystem: Api.BuildSystem,
    var clientId: String,
    var clientSecret: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Stores the constant's name; on reading, valueOf throws IllegalArgumentException for a
        // name that matches no constant.
        dest.writeString(buildSystem.name)
        dest.writeString(clientId)
        dest.writeString(clientSecret)
    }

    companion object CREATOR : Parcelable.Creator<ValdanixClientInfo> {
        override fun createFromParcel(parcel: Parcel): ValdanixClientInfo {
            // Reads in write order. Every field is non-null, so the assertions throw only when a
            // string is missing at that position.
            return ValdanixClientInfo(
                Api.BuildSystem.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ValdanixClientInfo?> {
            return arrayOfNulls(size)
        }
    }
}
