/*
 * Carries a button's type, title and two visibility flags through Android parcels. writeToParcel
 * and Creator.createFromParcel must keep the same order: two strings, then two ints. CREATOR is
 * the static field Android reads to rebuild instances.
 */
package com.valdanix.ibb.models

import android.os.Parcel
import android.os.Parcelable

data class ButtonStates(
    val type: String,
    val title: String,
    val buttonVisibility: Boolean,
    val iconVisibility: Boolean
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(title)
        // Booleans are stored as 1 or 0, and reading treats any nonzero int as true.
        parcel.writeInt(if (buttonVisibility) 1 else 0)
        parcel.writeInt(if (iconVisibility) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<ButtonStates> {
        override fun createFromParcel(parcel: Parcel): ButtonStates {
            // Values are read in write order, and a null title or type in the parcel makes the !!
            // throw.
            return ButtonStates(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ButtonStates?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ButtonStates> = Creator()
    }
}
