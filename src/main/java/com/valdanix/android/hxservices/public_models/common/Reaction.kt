/*
 * Reaction holds a certainty, an onset, a list of manifestation Texts and an optional note Text,
 * and parcels them in that order. The Parcel constructor and writeToParcel must agree on the list
 * count and the note flag.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator

import java.util.ArrayList

data class Reaction(
    var certainty: String? = null,
    var onset: String? = null,
    var manifestation: List<Text>,
    var note: Text?
) : Parcelable {
    internal constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        ArrayList<Text>().apply {
            // The count written by writeToParcel decides how many Texts are read, and a count of 0
            // yields an empty list.
            repeat(parcel.readInt()) {
                add(Text.CREATOR.createFromParcel(parcel))
            }
        },
        if (parcel.readInt() == 0)
            null
        else
            Text.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.certainty)
        out.writeString(this.onset)
        // The size goes first so the reader knows how many Text entries follow.
        out.writeInt(this.manifestation.size)
        for (t in this.manifestation) {
            t.writeToParcel(out, flags)
        }
        if (this.note == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The !! is needed because note is a mutable property, which Kotlin will not
            // smart-cast after the null check.
            this.note!!.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Creator<Reaction> = object : Creator<Reaction> {
            override fun createFromParcel(parcel: Parcel): Reaction {
                return Reaction(parcel)
            }

            override fun newArray(size: Int): Array<Reaction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
