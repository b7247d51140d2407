/*
 * Holds one imaging study record that can be sent through an Android Parcel and read through the
 * HealthObject accessors. writeToParcel writes each field in a fixed order, and
 * Creator.createFromParcel reads them back in that same order, so any new field must be added at
 * the same position in both. Each nullable nested object is preceded by an int marker so the
 * reader knows whether to read it.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

data class ImagingStudy (
        val id: String,
        var sourceId: String,
        var type: String,
        var coding: Coding,
        var principalDiagnosis: Diagnosis?,
        var text: String,
        var shortText: String,
        var status: String?,
        var resourceType: String,
        var period: DatePeriod,
        var deduplicationKey: String,
        var provider: Provider?,
        var organization: Organization?
) : Parcelable, HealthObject {
    private val TAG = "ImagingStudy"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(sourceId)
        parcel.writeString(type)
        // coding has no presence marker, so the reader must always call Coding.CREATOR at this
        // point.
        coding.writeToParcel(parcel, flags)
        // The marker is 0 for null and 1 for present; createFromParcel reads this int and returns
        // null on 0 without reading any object bytes.
        if (principalDiagnosis == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            principalDiagnosis!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(text)
        parcel.writeString(shortText)
        // status may be null; writeString encodes the null itself, so no marker is written and the
        // reader reads it without !!.
        parcel.writeString(status)
        parcel.writeString(resourceType)
        period.writeToParcel(parcel, flags)
        parcel.writeString(deduplicationKey)
        if (provider == null) {
            parcel.writeInt(0)
        } else {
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

    override fun id(): String {
        return id
    }

    override fun resourceType(): String {
        return resourceType
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun date(): String {
        // A study whose period has no start sorts and dates as CommonConstants.beginningOfTime
        // rather than returning null.
        return period.start?: CommonConstants.beginningOfTime
    }

    override fun type(): String {
        return type
    }

    override fun text(): String {
        return text
    }

    override fun shortText(): String {
        return shortText
    }

    override fun deduplicationKey(): String {
        return deduplicationKey
    }

    class Creator : Parcelable.Creator<ImagingStudy> {
        override fun createFromParcel(parcel: Parcel): ImagingStudy {
            // Every non-null String is read with !!, so a parcel that holds null in one of those
            // slots throws NullPointerException here instead of building a bad object.
            return ImagingStudy(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    Coding.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Diagnosis.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    DatePeriod.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<ImagingStudy?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ImagingStudy> = Creator()
    }
}
