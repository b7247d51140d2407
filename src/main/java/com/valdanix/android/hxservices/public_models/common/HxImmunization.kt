/*
 * Carries one immunization record between Android components as a Parcelable and defines when two
 * records are the same immunization. Serialization writes the fields in one fixed order that
 * `CREATOR` reads back. Nullable values are guarded by an int presence flag. `equals` and
 * `hashCode` use the id when present, and otherwise code, coding system and source, with the date
 * and flags added when a date exists.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

/**
 * `code`, `source` and `codingSystem` are non-null. `createFromParcel` relies on this by asserting
 * them with `!!`.
 */
public data class HxImmunization(
    public var id: String? = null,
    var code: String,
    var source: String,
    var codingSystem: String,
    var name: String? = null,
    var sequence: Int? = null,
    var date: String? = null,
    var provider: Provider? = null,
    var organization: Organization? = null,
    var private: Boolean = false,
    var inError: Boolean = false,
    var hasSideEffects: Boolean = false
) : Parcelable {

    companion object {
        /**
         * A static `CREATOR` field is required for Android to rebuild this class from a `Parcel`.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<HxImmunization> = object : Parcelable.Creator<HxImmunization> {
            override fun createFromParcel(parcel: Parcel): HxImmunization{
                // The read order must match `writeToParcel` field for field. Any reordering shifts
                // every later read.
                return HxImmunization(
                    id = parcel.readString(),
                    code = parcel.readString()!!,
                    source = parcel.readString()!!,
                    codingSystem = parcel.readString()!!,
                    name = parcel.readString(),
                    sequence = if (parcel.readInt() == 0) null else parcel.readInt(),
                    date = parcel.readString(),
                    provider = if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                    organization = if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(
                        parcel
                    ),
                    private = parcel.readInt() != 0,
                    inError = parcel.readInt() != 0,
                    hasSideEffects = parcel.readInt() != 0
                )
            }
            override fun newArray(size: Int): Array<HxImmunization?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Without ids, immunizations match on code, coding system and source, plus date and flags when dated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HxImmunization

        // When either record carries an id, ids alone decide. So an immunization with an id never
        // equals one without.
        if (id == null && other.id == null) {
            // A date on either side chooses the stricter rule, so an undated immunization never
            // equals a dated one.
            if (date != null || other.date != null) {
                // Example: id-less records with code C, the same system and source, and date D
                // match only if `private` and `inError` also match. `hasSideEffects` is never
                // compared.
                if (code != other.code || codingSystem != other.codingSystem ||
                    source != other.source || date != other.date ||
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
        // Equal immunizations fall into the same branch here, so their hashes agree. Flags are
        // omitted, which is allowed because unequal records may share a hash.
        if (id == null) {
            if (date != null) {
                return code.hashCode() +
                        codingSystem.hashCode() +
                        source.hashCode() +
                        date.hashCode()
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
        parcel.writeString(code)
        parcel.writeString(source)
        parcel.writeString(codingSystem)
        parcel.writeString(name)
        // The presence flag mirrors the read in `createFromParcel`: 0 alone for null, or 1
        // followed by the value.
        if (sequence == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            sequence?.let {
                parcel.writeInt(it)
            }
        }
        parcel.writeString(date)
        // The same 0/1 marker precedes the nested provider and, below, the organization.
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
        // The three flags go last as 1 or 0, in the order `createFromParcel` reads them back.
        parcel.writeInt(if (private) 1 else 0)
        parcel.writeInt(if (inError) 1 else 0)
        parcel.writeInt(if (hasSideEffects) 1 else 0)
    }

}
