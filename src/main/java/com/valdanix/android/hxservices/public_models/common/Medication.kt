/*
 * Holds one medication record as a HealthObject whose accessors return its stored fields, with
 * date() falling back to a fixed earliest value when the period has no start. It is parcelled by
 * hand: writeToParcel emits fields in a fixed order and CREATOR.createFromParcel reads them back
 * in exactly that order, so any change to one must be mirrored in the other. Each nullable field
 * is preceded by an int flag, 0 for null and 1 for present. Nested types write and read themselves
 * through their own writeToParcel and CREATOR.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.public_models.fhirr2.DosageInstruction
import kotlinx.parcelize.parcelableCreator

/**
 * equals, hashCode and copy come from all fifteen constructor properties; warnings is the only
 * read-only one.
 */
data class Medication(
        var id: String,
        var sourceId: String,
        var text: String,
        var resourceType: String,
        var shortText: String,
        var status: String,
        var dosageInstructions: List<DosageInstruction>?,
        var period: DatePeriod,
        var provider: Provider?,
        var organization: Organization?,
        var coding: Coding,
        val warnings: List<Warning>?,
        var deduplicationKey: String,
        var type: String,
        var medlineLookup: MedlineLookup?) : HealthObject, Parcelable {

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
        // A missing start never yields null; the record is dated CommonConstants.beginningOfTime
        // instead.
        return period.start ?: CommonConstants.beginningOfTime
    }

    override fun type(): String {
        return type
    }

    override fun deduplicationKey(): String {
        return deduplicationKey
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(sourceId)
        parcel.writeString(text)
        parcel.writeString(resourceType)
        parcel.writeString(shortText)
        parcel.writeString(status)
        // For example, two instructions write 1, then 2, then each item in list order, while null
        // writes only 0.
        if (dosageInstructions == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The !! is needed because a var property cannot be smart-cast after the null check.
            parcel.writeInt(dosageInstructions!!.size)
            for (value in dosageInstructions!!) {
                value.writeToParcel(parcel, flags)
            }
        }
        // period and coding are non-null and written with no presence flag, so the reader takes
        // them directly.
        period.writeToParcel(parcel, flags)
        if (provider == null){
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            provider!!.writeToParcel(parcel, flags)
        }
        if (organization == null){
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            organization!!.writeToParcel(parcel, flags)
        }
        coding.writeToParcel(parcel, flags)
        if (warnings == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // warnings is a val, so it smart-casts here without !!.
            parcel.writeInt(warnings.size)
            for (value in warnings) {
                value.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(deduplicationKey)
        parcel.writeString(type)
        if (medlineLookup == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            medlineLookup!!.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        // No file descriptors are written, so no content flags are reported.
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Medication> {
        override fun createFromParcel(parcel: Parcel): Medication {
            // Each !! throws if the parcel holds null where the writer always wrote a non-null
            // string.
            val id = parcel.readString()!!
            val sourceId = parcel.readString()!!
            val text = parcel.readString()!!
            val resourceType = parcel.readString()!!
            val shortText = parcel.readString()!!
            val status = parcel.readString()!!
            // Nullable lists are written as a presence flag, then the size, then the items
            val dosageInstructions = if (parcel.readInt() == 0) null
                    else MutableList(parcel.readInt()) { DosageInstruction.CREATOR.createFromParcel(parcel) }
            val period = DatePeriod.CREATOR.createFromParcel(parcel)
            val provider = if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel)
            val organization = if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel)
            val coding = Coding.CREATOR.createFromParcel(parcel)
            val warnings = if (parcel.readInt() == 0) null
                    else MutableList(parcel.readInt()) { parcelableCreator<Warning>().createFromParcel(parcel) }
            val deduplicationKey = parcel.readString()!!
            val type = parcel.readString()!!
            val medlineLookup = if (parcel.readInt() == 0) null else MedlineLookup.CREATOR.createFromParcel(parcel)
            // The lists come back as MutableList, though the properties are typed as List.
            return Medication(id, sourceId, text, resourceType, shortText, status, dosageInstructions, period,
                    provider, organization, coding, warnings, deduplicationKey, type, medlineLookup)
        }

        override fun newArray(size: Int): Array<Medication?> {
            // Returns an array of nulls sized for the Parcel to fill.
            return arrayOfNulls(size)
        }
    }
}
