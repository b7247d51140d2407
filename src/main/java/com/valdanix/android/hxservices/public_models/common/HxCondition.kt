/*
 * Carries one coded condition record as a Parcelable. writeToParcel emits the fields as a fixed
 * sequence of strings and ints, and Creator.createFromParcel reads them back in the same order to
 * rebuild the object, so any added field must go at the same position in both. Here id is written
 * after the organization rather than first. Equality and hashing use only id.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class HxCondition(
    var code: String,
    var codingSystem: String,
    var source: String,
    var name: String? = null,
    var sequence: Int? = null,
    var date: String? = null,
    var provider: Provider? = null,
    var organization: Organization? = null,
    var id: String? = null,
    var private: Boolean = false,
    var inError: Boolean = false,
    var conditionPresent: Boolean = true,
    var duplicates: List<HxDeduplicatedCondition>? = null ): Parcelable {

    // Nullable values are written with a leading 0/1 presence flag
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // code, codingSystem and source come from non-null fields and are read back with !!, so
        // they take the first three string slots.
        parcel.writeString(code)
        parcel.writeString(codingSystem)
        parcel.writeString(source)
        parcel.writeString(name)
        if (sequence == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(sequence!!)
        }
        parcel.writeString(date)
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
        // id sits between organization and the boolean flags, and the reader must take it at that
        // same point.
        parcel.writeString(id)
        parcel.writeInt(if (private) 1 else 0)
        parcel.writeInt(if (inError) 1 else 0)
        parcel.writeInt(if (conditionPresent) 1 else 0)
        // Two levels: a presence flag, then a count. An empty list writes 1 then 0 and reads back
        // as an empty list, while null writes only 0 and stays null.
        if (duplicates == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(duplicates!!.size)
            duplicates?.forEach { it.writeToParcel(parcel, flags) }
        }

    }

    override fun describeContents(): Int { return 0 }

    /**
     * Only id is compared, so records with equal ids but different codes or names are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HxCondition
        return if (id == null) { other.id == id } else { other.id == id }
    }

    /**
     * Hashes id alone, matching equals.
     */
    override fun hashCode(): Int { return id!!.hashCode() }

    class Creator : Parcelable.Creator<HxCondition> {
        override fun createFromParcel(parcel: Parcel): HxCondition {
            return HxCondition(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else {
                    // Calls the deduplicated-condition creator once per counted entry, reading the
                    // entries in the order they were written.
                    List(parcel.readInt()) { HxDeduplicatedCondition.CREATOR.createFromParcel(parcel) }
                })
        }
        override fun newArray(size: Int): Array<HxCondition?> { return arrayOfNulls(size)}
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HxCondition> = Creator()
    }
}
