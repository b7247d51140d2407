/*
 * Holds one medication record that Android can pass across a Parcel, with equality built for
 * matching records. equals and hashCode use id when both records have one and otherwise fall back
 * to the coding fields. writeToParcel and CREATOR.createFromParcel must handle the fields in
 * exactly the same order. Each nullable non-string field is preceded by an int marker, 0 or 1.
 * Nested Provider, Organization and HxDeduplicatedMedication values are written by their own
 * writeToParcel and rebuilt by their creators.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class HxMedication(
    var code: String,
    var codingSystem: String,
    var source: String,
    var id: String? = null,
    var name: String? = null,
    var date: String? = null,
    var sequence: Int? = null,
    var provider: Provider? = null,
    var organization: Organization? = null,
    var nonProprietaryName: String? = null,
    var proprietaryName: String? = null,
    var topical: Boolean = false,
    var quantity: Double = 0.0,
    var `private`: Boolean = false,
    var inError: Boolean = false,
    var hasSideEffects: Boolean = false,
    var duplicates: List<HxDeduplicatedMedication>? = null
) : Parcelable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other == null || javaClass != other.javaClass) return false

        other as HxMedication

        // Content comparison applies only when both ids are null; if just one id is null, the
        // final id == other.id gives false. For example, two records with null id and null date
        // but the same code, codingSystem, source and topical are equal even if their private or
        // inError flags differ.
        if (id == null && other.id == null) {
            // When ID is null, we compare =>
            // 1. date, if provided, and also use flags like private etc.
            if (date != null || other.date != null) {
                // If only one side has a date, date == other.date fails here, so the records are
                // unequal.
                return code == other.code && codingSystem == other.codingSystem && source == other.source
                        && date == other.date && `private` == other.`private` && inError == other.inError
                        && topical == other.topical
            }

            // 2. otherwise, just code, coding system, source and topical.
            return code == other.code && codingSystem == other.codingSystem && source == other.source
                    && topical == other.topical
        }

        // otherwise by id
        return id == other.id
    }

    override fun hashCode(): Int {
        // In each branch the hashed fields are a subset of what equals compares, so equal records
        // always get equal hashes. The hash is a plain sum of field hashes.
        return if (id == null) {
            if (date != null)
                code.hashCode() + codingSystem.hashCode() + source.hashCode() + date.hashCode() + topical.hashCode()
            else code.hashCode() + codingSystem.hashCode() + source.hashCode() + topical.hashCode()
        } else id!!.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Strings are written without markers, because writeString accepts null and readString
        // returns it.
        out.writeString(code)
        out.writeString(codingSystem)
        out.writeString(source)
        out.writeString(id)
        out.writeString(name)
        out.writeString(date)
        // The local copy lets the mutable property smart-cast to Int.
        val sequence = this.sequence
        // A 0 marker means absent and a 1 means a value follows; the reader checks the marker
        // before reading the value.
        if (sequence == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(sequence)
        }
        val provider = this.provider
        if (provider == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            provider.writeToParcel(out, flags)
        }
        val organization = this.organization
        if (organization == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            organization.writeToParcel(out, flags)
        }
        out.writeString(nonProprietaryName)
        out.writeString(proprietaryName)
        // Booleans travel as ints, and the reader treats any non-zero value as true.
        out.writeInt(if (topical) 1 else 0)
        out.writeDouble(quantity)
        out.writeInt(if (`private`) 1 else 0)
        out.writeInt(if (inError) 1 else 0)
        out.writeInt(if (hasSideEffects) 1 else 0)
        val duplicates = this.duplicates
        if (duplicates == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The size goes before the entries so the reader knows how many to read. For example,
            // two duplicates write 1, then 2, then two entries.
            out.writeInt(duplicates.size)
            duplicates.forEach {
                it.writeToParcel(out, flags)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<HxMedication> {
        override fun createFromParcel(parcel: Parcel): HxMedication {
            // Named arguments are evaluated in the order they are written, so the reads here
            // follow writeToParcel's order. The !! on the first three reads throws if a null
            // arrives.
            return HxMedication(
                code = parcel.readString()!!,
                codingSystem = parcel.readString()!!,
                source = parcel.readString()!!,
                id = parcel.readString(),
                name = parcel.readString(),
                date = parcel.readString(),
                sequence = if (parcel.readInt() == 0) null else parcel.readInt(),
                provider = if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                organization = if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel),
                nonProprietaryName = parcel.readString(),
                proprietaryName = parcel.readString(),
                topical = parcel.readInt() != 0,
                quantity = parcel.readDouble(),
                `private` = parcel.readInt() != 0,
                inError = parcel.readInt() != 0,
                hasSideEffects = parcel.readInt() != 0,
                duplicates = if (parcel.readInt() == 0) null else {
                    val size = parcel.readInt()
                    List(size) { HxDeduplicatedMedication.createFromParcel(parcel) }
                },
            )
        }

        /**
         * Backs Parcel's reading of typed arrays and returns slots that are all null.
         */
        override fun newArray(size: Int): Array<HxMedication?> {
            return arrayOfNulls(size)
        }
    }
}
