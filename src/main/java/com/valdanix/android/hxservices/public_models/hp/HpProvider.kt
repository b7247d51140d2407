package com.valdanix.android.hxservices.public_models.hp

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

/**
 * Parcel form is exactly the Coding's own fields with no wrapper data, so the creator must hand
 * the same parcel straight to Coding.CREATOR.
 */
data class HpProvider(var coding: Coding): Parcelable {

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of [.writeToParcel],
     * the return value of this method must include the
     * [.CONTENTS_FILE_DESCRIPTOR] bit.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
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
        // Delegating keeps the byte layout identical to a bare Coding; adding fields here means
        // reading them in createFromParcel in the same order.
        coding.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HpProvider> {
            override fun createFromParcel(parcel: Parcel): HpProvider {
                // Reads in the order writeToParcel wrote; any mismatch shifts every later field in
                // the parcel.
                return HpProvider(Coding.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<HpProvider?> {
                return arrayOfNulls(size)
            }
        }
    }
}
