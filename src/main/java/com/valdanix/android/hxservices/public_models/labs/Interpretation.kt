/*
 * Carries an interpretation code with an optional system, display and text. Gson can serialize it
 * through the fields marked with Expose, and Android can pass it in a parcel. Writing and reading
 * a parcel both use one fixed field order: code, system, display, text.
 */
package com.valdanix.android.hxservices.public_models.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class Interpretation constructor(

    @Expose
    val code: String,
    @Expose
    val system: String?,
    @Expose
    val display: String?,
    @Expose
    val text: String?

) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each value goes in as a string; a null one is written as null and read back as null.
        dest.writeString(code)
        dest.writeString(system)
        dest.writeString(display)
        dest.writeString(text)
    }

    companion object CREATOR : Parcelable.Creator<Interpretation> {
        override fun createFromParcel(parcel: Parcel): Interpretation {
            // Fields are read in the order writeToParcel wrote them. The assertion on code fails
            // only when the parcel holds no string at that position.
            return Interpretation(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Interpretation?> {
            return arrayOfNulls(size)
        }
    }
}
