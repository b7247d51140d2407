/*
 * Holds three client values (a required id, an optional clientSercret and a required redirect URI)
 * and flattens them into a Parcel as three strings in declaration order. createFromParcel reads
 * the strings back in the same order.
 */
package com.valdanix.android.hxservices.public_models.hp

import android.os.Parcel
import android.os.Parcelable

data class HpClientInfo(
    var clientId: String,
    var clientSercret: String?,
    var redirectUri: String
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<HpClientInfo> {
        /**
         * clientId and redirectUri are forced with !!, so a parcel carrying null in the first or
         * third slot throws a NullPointerException. Only clientSercret may come back null.
         */
        override fun createFromParcel(parcel: Parcel): HpClientInfo {
            return HpClientInfo(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<HpClientInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(clientId)
        parcel.writeString(clientSercret)
        parcel.writeString(redirectUri)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HpClientInfo) return false

        if (clientId != other.clientId) return false
        if (clientSercret != other.clientSercret) return false
        if (redirectUri != other.redirectUri) return false

        return true
    }

    /**
     * Combines the three fields with the multiplier 31, and a null clientSercret adds 0.
     */
    override fun hashCode(): Int {
        var result = clientId.hashCode()
        result = 31 * result + (clientSercret?.hashCode() ?: 0)
        result = 31 * result + redirectUri.hashCode()
        return result
    }

    override fun toString(): String {
        return "HpClientInfo(clientId=$clientId, clientSercret=$clientSercret, redirectUri=$redirectUri)"
    }
}
