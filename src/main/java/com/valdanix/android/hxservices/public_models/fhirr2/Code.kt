/*
 * Makes a text-plus-codings value parcelable so it can pass between Android components.
 * writeToParcel and the Parcel constructor must agree on the layout: the optional coding list goes
 * first, as a presence flag, then its size, then its items, and text goes last.
 */
package com.valdanix.android.hxservices.public_models.fhirr2

import android.os.Parcel
import android.os.Parcelable

data class Code(
    var coding: List<Coding>?,
    var text: String?
) : Parcelable {
    /**
     * Arguments are evaluated left to right, so the flag is read before the size. For example, the
     * ints 1 and 2 yield two Coding items read in turn, while a lone 0 yields null and the next
     * read is text.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else List(parcel.readInt()) { Coding.CREATOR.createFromParcel(parcel) },
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Presence flag, then size and items
        val list = coding
        if (list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            for (item in list) {
                item.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Code> {
        override fun createFromParcel(parcel: Parcel): Code {
            return Code(parcel)
        }

        override fun newArray(size: Int): Array<Code?> {
            return arrayOfNulls(size)
        }
    }
}
