/*
 * Holds one procedure record whose fields are marked for Gson through @Expose, so it can be sent
 * between Android components as a Parcelable. The HealthObject accessors return the constructor
 * fields unchanged. writeToParcel and CREATOR.createFromParcel form a pair: each value is written
 * and then read back in the same fixed order, with an int flag in front of each nullable nested
 * object.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

data class Procedure(
        @Expose var id: String,
        @Expose var sourceId: String,
        @Expose var resourceType: String,
        @Expose var text: String,
        @Expose var shortText: String,
        @Expose var date: String,
        @Expose var status: String? = null,
        @Expose var coding: Coding,
        @Expose var type: String,
        @Expose var deduplicationKey: String,
        @Expose var provider: Provider?,
        @Expose var organization: Organization?) : Parcelable, HealthObject {

    override fun id(): String {
        return id
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun resourceType(): String {
        return resourceType
    }

    override fun text(): String {
        return text
    }

    override fun shortText(): String {
        return shortText
    }

    override fun date(): String {
        return date
    }

    override fun type(): String {
        return type
    }

    override fun deduplicationKey(): String {
        return deduplicationKey
    }

    /*****************************************************
     * Parcelable
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order here must match the read order in createFromParcel. Moving one line on
        // either side shifts every later read onto the wrong value.
        parcel.writeString(id)
        parcel.writeString(sourceId)
        parcel.writeString(resourceType)
        parcel.writeString(text)
        parcel.writeString(shortText)
        parcel.writeString(date)
        // status is the only nullable string. It is written as it is and read back without !!, so
        // null survives the round trip.
        parcel.writeString(status)
        // Coding writes its own fields inline with no presence flag. Coding.CREATOR must consume
        // exactly what is written here, or type and the later values are read from the wrong
        // position.
        coding.writeToParcel(parcel, flags)
        parcel.writeString(type)
        parcel.writeString(deduplicationKey)
        // A flag of 0 means null and nothing follows. A flag of 1 is followed by the provider's
        // own fields; organization below uses the same scheme.
        if (provider == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            provider!!.writeToParcel(parcel, flags)
        }

        if (organization == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            organization!!.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Procedure> {
        override fun createFromParcel(parcel: Parcel): Procedure {
            // Kotlin evaluates these arguments left to right, so the reads follow the write order.
            // Each !! throws NullPointerException if a non-null field arrives as a null string.
            val procedure = Procedure(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    Coding.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel))

            return procedure
        }

        override fun newArray(size: Int): Array<Procedure?> {
            return arrayOfNulls(size)
        }
    }
}
