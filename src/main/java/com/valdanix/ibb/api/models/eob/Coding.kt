/*
 * Carries a nullable system, code and display triple that Gson can map and that Android can pass
 * inside a Parcel. writeToParcel writes the three strings in a fixed order, and CREATOR reads them
 * back in that same order through the secondary constructor, so the two methods must change
 * together.
 */
package com.valdanix.ibb.api.models.eob

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

/** A Coding is a value according to some external terminology standard, like ICD-9 or HPCS.  */
open class Coding(): Parcelable {

    @Expose
    var system: String? = null

    @Expose
    var code: String? = null

    @Expose
    var display: String? = null

    constructor(system: String?, code: String?, display: String?): this() {
        this.system = system
        this.code = code
        this.display = display
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(system)
        parcel.writeString(code)
        parcel.writeString(display)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Coding> = object : Parcelable.Creator<Coding> {
            // A null written for any field reads back as null, which the nullable constructor
            // parameters accept.
            override fun createFromParcel(parcel: Parcel): Coding {
                return Coding(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString()
                )
            }

            override fun newArray(i: Int): Array<Coding?> {
                return arrayOfNulls(i)
            }
        }
    }
}
