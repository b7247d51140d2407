/*
 * Carries one imaging-study record between Android components as a Parcelable and decides when two
 * records count as the same study. `writeToParcel` and `CREATOR.createFromParcel` must visit the
 * fields in one fixed order. Each nullable nested object is preceded by an int presence flag. The
 * custom `equals` and `hashCode` compare by id when an id exists, and otherwise by clinical
 * fields.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

/**
 * `code` and `codingSystem` may be null but have no default, so every caller must pass them.
 * `source` is the only required non-null text.
 */
public data class HxImagingStudy(
    public var id: String? = null,
    var startDate : String? = null,
    var endDate : String? = null,
    var principalDiagnosis: PrincipalDiagnosis? = null,
    var code: String?,
    var codingSystem: String?,
    var provider: Provider? = null,
    var organization: Organization? = null,
    var name: String? = null,
    var source: String,
    var private: Boolean = false,
    var inError: Boolean = false
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HxImagingStudy> = object : Parcelable.Creator<HxImagingStudy> {
            override fun createFromParcel(parcel: Parcel): HxImagingStudy{
                // Arguments are read in exactly the order `writeToParcel` writes them. An int of 0
                // before a nested object means null and skips its read.
                return HxImagingStudy(
                    id = parcel.readString(),
                    startDate = parcel.readString(),
                    endDate = parcel.readString(),
                    principalDiagnosis = if (parcel.readInt() == 0) null else parcelableCreator<PrincipalDiagnosis>().createFromParcel(parcel),
                    code = parcel.readString(),
                    codingSystem = parcel.readString(),
                    provider = if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                    organization = if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(
                        parcel
                    ),
                    name = parcel.readString(),
                    source = parcel.readString()!!,
                    private = parcel.readInt() != 0,
                    inError = parcel.readInt() != 0
                )
            }
            override fun newArray(size: Int): Array<HxImagingStudy?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Without ids, studies match on code, coding system and source, plus start date and flags when dated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HxImagingStudy

        // If either side has an id, only ids decide, so a study with an id never equals one
        // without.
        if (id == null && other.id == null) {
            // The dated rule applies when either side has a startDate, so a dated study never
            // equals an otherwise matching undated one, in either direction.
            if (startDate != null || other.startDate != null) {
                // Example: two id-less studies with code X, the same system, the same source and
                // start date D are equal only if their `private` and `inError` flags also match.
                if (code != other.code || codingSystem != other.codingSystem ||
                    source != other.source || startDate != other.startDate ||
                    private != other.private || inError != other.inError
                ) {
                    return false
                }
            } else {
                if (code != other.code || codingSystem != other.codingSystem ||
                    source != other.source
                ) {
                    return false
                }
            }
        } else {
            return id == other.id
        }

        return true
    }

    override fun hashCode(): Int {
        // This mirrors `equals`: equal studies share a start date or both lack one, so they take
        // the same branch and get the same hash. The flags are left out, which only widens
        // collisions.
        if (id == null) {
            if (startDate != null) {
                // A null `code` or `codingSystem` hashes to 0 through Kotlin's nullable
                // `hashCode`.
                return code.hashCode() +
                        codingSystem.hashCode() +
                        source.hashCode() +
                        startDate.hashCode()
            } else {
                return code.hashCode() +
                        codingSystem.hashCode() +
                        source.hashCode()
            }
        } else {
            return id.hashCode()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(startDate)
        parcel.writeString(endDate)
        // The 0/1 flag here is the marker that `createFromParcel` checks before reading the nested
        // diagnosis.
        if (principalDiagnosis == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            principalDiagnosis?.writeToParcel(parcel, flags)
        }
        parcel.writeString(code)
        parcel.writeString(codingSystem)
        if (provider == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            provider?.writeToParcel(parcel, flags)
        }
        if (organization == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            organization?.writeToParcel(parcel, flags)
        }
        parcel.writeString(name)
        parcel.writeString(source)
        // Booleans travel as ints, and any nonzero value reads back as true.
        parcel.writeInt(if (private) 1 else 0)
        parcel.writeInt(if (inError) 1 else 0)
    }

}
