/*
 * Carries a diagnostic test in a parcel and exposes its fields through the HealthObject accessors,
 * so callers can handle it alongside other health objects. writeToParcel and
 * CREATOR.createFromParcel must stay in lockstep. The coding and the period parcel themselves
 * inline, and each of the two optional links is preceded by an int flag. Unlike Diagnosis,
 * equality and hashing cover every constructor field.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

data class DiagnosticTest(
    val id: String,
    var sourceId: String,
    var type: String,
    var coding: Coding,
    var text: String,
    var shortText: String,
    val isPrincipal: Boolean,
    var status: String?,
    var resourceType: String,
    var period: DatePeriod,
    var deduplicationKey: String,
    var provider: Provider?,
    var organization: Organization?
) : Parcelable, HealthObject {

    override fun date(): String {
        // When the period has no start, this falls back to the shared beginningOfTime constant, so
        // date() never returns null.
        return period.start ?: CommonConstants.beginningOfTime
    }

    override fun deduplicationKey(): String {
        return deduplicationKey
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares all thirteen constructor fields, nullable ones included, so two tests that differ
     * only in status or sourceId are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DiagnosticTest) return false

        if (id != other.id) return false
        if (sourceId != other.sourceId) return false
        if (type != other.type) return false
        if (coding != other.coding) return false
        if (text != other.text) return false
        if (shortText != other.shortText) return false
        if (isPrincipal != other.isPrincipal) return false
        if (status != other.status) return false
        if (resourceType != other.resourceType) return false
        if (period != other.period) return false
        if (deduplicationKey != other.deduplicationKey) return false
        if (provider != other.provider) return false
        if (organization != other.organization) return false
        return true
    }

    override fun hashCode(): Int {
        // Folds each field in the same order as equals, using the usual 31 multiplier. A null
        // status, provider or organization adds 0, so at that step the result is just 31 times the
        // running value.
        var result = id.hashCode()
        result = 31 * result + sourceId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + coding.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + shortText.hashCode()
        result = 31 * result + isPrincipal.hashCode()
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + resourceType.hashCode()
        result = 31 * result + period.hashCode()
        result = 31 * result + deduplicationKey.hashCode()
        result = 31 * result + (provider?.hashCode() ?: 0)
        result = 31 * result + (organization?.hashCode() ?: 0)
        return result
    }

    override fun id(): String {
        return id
    }

    override fun resourceType(): String {
        return resourceType
    }

    override fun shortText(): String {
        return shortText
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun text(): String {
        return text
    }

    override fun type(): String {
        return type
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(sourceId)
        parcel.writeString(type)
        coding.writeToParcel(parcel, flags)
        parcel.writeString(text)
        parcel.writeString(shortText)
        // Stored as 1 or 0, and the reader treats any non-zero int as true.
        parcel.writeInt(if (isPrincipal) 1 else 0)
        // status is nullable, so it is written as it is and read back without the !! used for the
        // other strings.
        parcel.writeString(status)
        parcel.writeString(resourceType)
        period.writeToParcel(parcel, flags)
        parcel.writeString(deduplicationKey)
        // Nullable members are prefixed with a presence flag
        if (provider == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The !! is needed because provider is a mutable property, which Kotlin cannot
            // smart-cast after the null check.
            provider!!.writeToParcel(parcel, flags)
        }
        if (organization == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            organization!!.writeToParcel(parcel, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<DiagnosticTest> {
        override fun createFromParcel(parcel: Parcel): DiagnosticTest {
            // Reads the values in the order writeToParcel wrote them. For example, a test with no
            // provider but with an organization reads flag 0 and yields null, then reads flag 1
            // and builds the Organization from the data that follows.
            return DiagnosticTest(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                Coding.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString()!!,
                DatePeriod.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else {
                    Provider.CREATOR.createFromParcel(parcel)
                },
                if (parcel.readInt() == 0) null else {
                    Organization.CREATOR.createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<DiagnosticTest?> {
            return arrayOfNulls(size)
        }
    }

}
