/*
 * Parcelable wrapper for one optional string; writeString and readString carry null, so a null
 * text round-trips as null.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class Text (var text: String? = null): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.text)
    }

    class Creator: Parcelable.Creator<Text> {
        override fun createFromParcel(parcel: Parcel): Text {
            return Text(parcel.readString())
        }

        override fun newArray(size: Int): Array<Text?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Text> = Creator()
    }

}
