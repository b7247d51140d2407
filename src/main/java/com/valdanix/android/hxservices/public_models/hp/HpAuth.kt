/*
 * Holds eight token-related values (strings, two nullable Long expiry values, a patient string and
 * an updated Boolean) and moves them through a Parcel. writeToParcel and CREATOR.createFromParcel
 * mirror each other field for field, so their order must stay in step. Each nullable Long is
 * encoded as an int presence flag followed by the value only when present, and the Boolean is
 * encoded as an int. Every field except updated is nullable and defaults to null.
 */
package com.valdanix.android.hxservices.public_models.hp

import android.os.Parcel
import android.os.Parcelable

data class HpAuth (
        var  access_token: String? = null,
        var  expires_in: Long? = null,
        var  token_type: String? = null,
        var  scope: String? = null,
        var  refresh_token: String? = null,
        var  expires_at: Long? = null,
        var  patient: String? = null,
        var  updated: Boolean = false
    ) : Parcelable {

        companion object CREATOR : Parcelable.Creator<HpAuth> {
            /**
             * Each `if (readInt()==0) null else readLong()` consumes a presence flag and reads the
             * long only when the flag is non-zero, matching the 1/0 written before expires_in and
             * expires_at. The value of updated comes back true for any non-zero int.
             */
            override fun createFromParcel(parcel: Parcel): HpAuth = with(parcel){
                HpAuth(readString(),
                        if (readInt()==0) null else readLong(),
                        readString(),
                        readString(),
                        readString(),
                        if (readInt()==0) null else readLong(),
                        readString(),
                        readInt() != 0)

            }
            override fun newArray(size: Int) = arrayOfNulls<HpAuth>(size)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            writeString(access_token)
            // A present value writes 1 and then the long, so 3600 becomes 1 followed by 3600. Null
            // writes only 0, so no long slot follows, and the reader must not call readLong in
            // that case.
            expires_in?.let {
                writeInt(1)
                writeLong(it)
            } ?: writeInt(0)
            writeString(token_type)
            writeString(scope)
            writeString(refresh_token)
            expires_at?.let {
                writeInt(1)
                writeLong(it)
            } ?: writeInt(0)
            writeString(patient)
            // Written as 1 or 0 because the reader rebuilds the Boolean from readInt() != 0.
            writeInt(if (updated) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HpAuth) return false

        if (access_token != other.access_token) return false
        if (expires_in != other.expires_in) return false
        if (token_type != other.token_type) return false
        if (scope != other.scope) return false
        if (refresh_token != other.refresh_token) return false
        if (expires_at != other.expires_at) return false
        if (patient != other.patient) return false
        if (updated != other.updated) return false

        return true
    }

    override fun hashCode(): Int {
        var result = access_token?.hashCode() ?: 0
        result = 31 * result + (expires_in?.hashCode() ?: 0)
        result = 31 * result + (token_type?.hashCode() ?: 0)
        result = 31 * result + (scope?.hashCode() ?: 0)
        result = 31 * result + (refresh_token?.hashCode() ?: 0)
        result = 31 * result + (expires_at?.hashCode() ?: 0)
        result = 31 * result + (patient?.hashCode() ?: 0)
        result = 31 * result + updated.hashCode()
        return result
    }

    override fun toString(): String {
        return "HpAuth(access_token=$access_token, expires_in=$expires_in, token_type=$token_type, scope=$scope, refresh_token=$refresh_token, expires_at=$expires_at, patient=$patient, updated=$updated)"
    }

}
