/*
 * Models a clinical condition as a HealthObject and passes it between Android components through
 * Parcelable. The Parcel constructor and writeToParcel mirror each other field by field in
 * declaration order. Nested period, provider, organization, coding, warning and lookup objects
 * write themselves inline into the same parcel. Each nullable nested object and the warnings list
 * is preceded by an int flag, 0 for absent and 1 for present, so the reader knows whether to
 * consume a payload.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import kotlinx.parcelize.parcelableCreator

/**
 * Every property except id is mutable, and equals and hashCode cover all seventeen, so changing
 * one while the object sits in a hash set or map key leaves it unfindable there.
 */
data class Condition(
    val id: String,
    var sourceId: String,
    var clinicalStatus: String?,
    var verficationStatus: String?,
    var resourceType: String,
    var dateRecorded: String?,
    var onsetDate: String?,
    var period: DatePeriod,
    var provider: Provider?,
    var organization: Organization?,
    var coding: Coding,
    var type: String,
    var text: String,
    var shortText: String,
    var deduplicationKey: String,
    var warnings: List<Warning>?,
    var medlineLookup: MedlineLookup?
) : Parcelable, HealthObject {
    private var TAG = "Condition"

    /**
     * Reads values in exactly the order writeToParcel wrote them, so reordering one side alone
     * shifts every later read. Each !! read throws NullPointerException if a null was written for
     * that field.
     */
    constructor(parcelIn: Parcel) : this(
        parcelIn.readString()!!,
        parcelIn.readString()!!,
        parcelIn.readString(),
        parcelIn.readString(),
        parcelIn.readString()!!,
        parcelIn.readString(),
        parcelIn.readString(),
        DatePeriod.CREATOR.createFromParcel(parcelIn),
        if (parcelIn.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcelIn),
        if (parcelIn.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcelIn),
        Coding.CREATOR.createFromParcel(parcelIn),
        parcelIn.readString()!!,
        parcelIn.readString()!!,
        parcelIn.readString()!!,
        parcelIn.readString()!!,
        if (parcelIn.readInt() == 0) null else {
            // The size follows the presence flag. A size of 0 gives an empty range and an empty,
            // non-null list, so null and empty stay distinct after a round trip. For example, flag
            // 1 and size 2 read two Warning objects.
            val size = parcelIn.readInt()
            val listWarning: ArrayList<Warning> = ArrayList<Warning>(size)
            for (i in 0..size - 1) {
                listWarning.add(parcelableCreator<Warning>().createFromParcel(parcelIn))
            }
            listWarning
        },
        if (parcelIn.readInt() == 0) null else MedlineLookup.CREATOR.createFromParcel(parcelIn)
    )

    /**
     * Each nullable object is written either as a lone 0, or as a 1 followed by the object's own
     * fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(sourceId)
        dest.writeString(clinicalStatus)
        dest.writeString(verficationStatus)
        dest.writeString(resourceType)
        dest.writeString(dateRecorded)
        dest.writeString(onsetDate)
        // period and coding are non-null, so they carry no flag and are read back unconditionally.
        period.writeToParcel(dest, flags)
        if (provider == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            provider!!.writeToParcel(dest, flags)
        }
        if (organization == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            organization!!.writeToParcel(dest, flags)
        }
        coding.writeToParcel(dest, flags)
        dest.writeString(type)
        dest.writeString(text)
        dest.writeString(shortText)
        dest.writeString(deduplicationKey)
        if (warnings == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The count goes before the elements so the reader knows how many Warning objects to
            // consume.
            dest.writeInt(warnings!!.size)
            warnings!!.forEach { it.writeToParcel(dest, flags) }
        }
        if (medlineLookup == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            medlineLookup!!.writeToParcel(dest, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun id(): String {
        return id
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun resourceType(): String {
        return resourceType
    }

    /**
     * Always returns a non-null string: period.start when set, otherwise
     * CommonConstants.beginningOfTime. dateRecorded and onsetDate are not consulted.
     */
    override fun date(): String {
        return if (period.start != null) {
            period.start!!
        } else {
            CommonConstants.beginningOfTime
        }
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

    /**
     * The warnings lists are compared element by element, so equal warnings in the same order
     * match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Condition) return false

        if (id != other.id) return false
        if (sourceId != other.sourceId) return false
        if (clinicalStatus != other.clinicalStatus) return false
        if (verficationStatus != other.verficationStatus) return false
        if (resourceType != other.resourceType) return false
        if (dateRecorded != other.dateRecorded) return false
        if (onsetDate != other.onsetDate) return false
        if (period != other.period) return false
        if (provider != other.provider) return false
        if (organization != other.organization) return false
        if (coding != other.coding) return false
        if (type != other.type) return false
        if (text != other.text) return false
        if (shortText != other.shortText) return false
        if (deduplicationKey != other.deduplicationKey) return false
        if (warnings != other.warnings) return false
        if (medlineLookup != other.medlineLookup) return false

        return true
    }

    /**
     * Folds each property's hash with the multiply-by-31 scheme in the same order equals checks
     * them, using 0 for nulls, so equal objects produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + sourceId.hashCode()
        result = 31 * result + (clinicalStatus?.hashCode() ?: 0)
        result = 31 * result + (verficationStatus?.hashCode() ?: 0)
        result = 31 * result + resourceType.hashCode()
        result = 31 * result + (dateRecorded?.hashCode() ?: 0)
        result = 31 * result + (onsetDate?.hashCode() ?: 0)
        result = 31 * result + period.hashCode()
        result = 31 * result + (provider?.hashCode() ?: 0)
        result = 31 * result + (organization?.hashCode() ?: 0)
        result = 31 * result + coding.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + shortText.hashCode()
        result = 31 * result + deduplicationKey.hashCode()
        result = 31 * result + (warnings?.hashCode() ?: 0)
        result = 31 * result + (medlineLookup?.hashCode() ?: 0)
        return result
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field Android looks up when
     * unparceling a Condition.
     */
    companion object CREATOR : Parcelable.Creator<Condition> {
        override fun createFromParcel(parcel: Parcel): Condition {
            return Condition(parcel)
        }

        override fun newArray(size: Int): Array<Condition?> {
            return arrayOfNulls(size)
        }
    }
}
