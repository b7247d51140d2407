/*
 * Holds client settings and carries them through a Parcel. The four strings are written in
 * declaration order, then _count behind an int presence flag. createFromParcel reads that same
 * sequence back.
 */
package com.valdanix.android.hxservices.public_models.unitedhealthcare

import android.os.Parcel
import android.os.Parcelable

/**
 * _count defaults to 50 only when the constructor omits it. A parceled null stays null on read,
 * because createFromParcel passes null explicitly.
 */
data class UnitedHealthcareClientInfo (
    var clientId: String,
    var clientSercret: String?,
    var redirectUri: String,
    var codeVerifier: String? = null,
    var _count: Int? = 50,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(clientId)
        parcel.writeString(clientSercret)
        parcel.writeString(redirectUri)
        parcel.writeString(codeVerifier)
        // The local copy allows the smart cast to Int. _count = 50 writes 1 then 50, while null
        // writes only 0.
        val count = _count
        if (count == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(count)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UnitedHealthcareClientInfo> = object : Parcelable.Creator<UnitedHealthcareClientInfo> {
            override fun createFromParcel(source: Parcel): UnitedHealthcareClientInfo {
                // clientId and redirectUri are non-null, so their !! throws only if these reads
                // fall out of step with writeToParcel.
                return UnitedHealthcareClientInfo(
                    clientId = source.readString()!!,
                    clientSercret = source.readString(),
                    redirectUri = source.readString()!!,
                    codeVerifier = source.readString(),
                    // a leading 0 marks a missing value
                    _count = if (source.readInt() == 0) null else source.readInt(),
                )
            }

            override fun newArray(size: Int): Array<UnitedHealthcareClientInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
