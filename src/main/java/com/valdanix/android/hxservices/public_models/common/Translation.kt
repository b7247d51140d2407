/*
 * Parcelable map of string pairs, written as an entry count followed by alternating keys and
 * values, and rebuilt by reading them back in the same sequence.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class Translation (var translations: Map<String, String>) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        // For {en: Hi, fr: Salut} the parcel holds 2, en, Hi, fr, Salut.
        parcel.writeInt(this.translations.size)
        this.translations.forEach {
            parcel.writeString(it.key)
            parcel.writeString(it.value)
        }
    }

    class Creator : Parcelable.Creator<Translation> {
        override fun createFromParcel(parcel: Parcel): Translation {

            return Translation(
                mutableMapOf<String, String>().apply {
                    // Entries land in mutableMapOf, which keeps insertion order, so the written
                    // iteration order survives the round trip.
                    for (i in 0 until parcel.readInt()) {
                        this[parcel.readString()!!] = parcel.readString()!!
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<Translation?> {
            return arrayOfNulls(size)
        }


    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Translation> = Creator()
    }
}
