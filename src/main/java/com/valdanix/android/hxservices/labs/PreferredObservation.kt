/*
 * Wraps a single id string, marked with @Expose for Gson, and parcels it as one string.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class PreferredObservation(
        @Expose
        val id: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PreferredObservation> {
            override fun createFromParcel(source: Parcel): PreferredObservation {
                // The !! makes reading fail if the id slot holds a null string.
                return PreferredObservation(source.readString()!!)
            }

            override fun newArray(size: Int): Array<PreferredObservation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
