package com.valdanix.android.hxservices.public_models.humana

import android.os.Parcel
import android.os.Parcelable

/**
 * Every field except updated may be null; the parcel layout below must stay in step with
 * createFromParcel field by field.
 */
data class HumanaAuth(var access_token: String? = null,
                      var expires_in: Long? = null,
                      var token_type: String? = null,
                      var scope: String? = null,
                      var state: String? = null,
                      var refresh_token: String? = null,
                      var patient: String? = null,
                      var updated:Boolean = false): Parcelable {


    /**
     * Describe the kinds of special objects contained in this Parcelable instance's marshaled
     * representation. For example, if the object will include a
     * file descriptor in the output of [.writeToParcel], the return value of this
     * method must include the [.CONTENTS_FILE_DESCRIPTOR] bit.
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param out The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     * May be 0 or [.PARCELABLE_WRITE_RETURN_VALUE].
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.access_token)

        //Long is nullable
        if (this.expires_in == null) {
            // A flag int precedes the long because Parcel has no nullable long: 0 means null with
            // no long following, 1 means a long follows.
            out.writeInt(0)
        } else {
            out.writeInt(1)
            this.expires_in?.let { out.writeLong(it) }
        }


        out.writeString(this.token_type)
        out.writeString(this.scope)
        out.writeString(this.state)
        out.writeString(this.refresh_token)
        out.writeString(this.patient)
        // Booleans go as an int, 1 for true and 0 for false; any nonzero reads back as true.
        out.writeInt(if (this.updated) 1 else 0)

    }

    companion object CREATOR : Parcelable.Creator<HumanaAuth> {
        override fun createFromParcel(parcel: Parcel): HumanaAuth {
            // Named arguments here do not set read order; evaluation is top to bottom, matching
            // the write order above.
            return parcel.let { HumanaAuth(
                    access_token = parcel.readString(),
                    expires_in = if (parcel.readInt()==0) null else parcel.readLong(),
                    token_type = parcel.readString(),
                    scope = parcel.readString(),
                    state = parcel.readString(),
                    refresh_token = parcel.readString(),
                    patient = parcel.readString(),
                    updated =  parcel.readInt() != 0)
            }
        }

        override fun newArray(size: Int): Array<HumanaAuth?> {
            return arrayOfNulls(size)
        }
    }
}
