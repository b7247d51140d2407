/*
 * Carries one allergy record across Android components as a Parcelable. writeToParcel flattens the
 * fields into a fixed sequence of strings and ints, and Creator.createFromParcel rebuilds the
 * object by reading that same sequence back, so both must list the fields in the same order with
 * the same presence flags. The CREATOR field is where the Android framework looks up Creator when
 * unparceling. Equality and hashing depend only on id.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.HxReaction
import kotlinx.parcelize.parcelableCreator

data class HxAllergy(
    var id: String? = null,
    var source: String,
    var name: String? = null,
    var sequence: Int? = null,
    var date: String? = null,
    var provider: Provider? = null,
    var organization: Organization? = null,
    var principalDiagnosis: PrincipalDiagnosis? = null,
    var reactions: List<HxReaction>,
    var private: Boolean = false,
    var inError: Boolean = false,
    var conditionPresent: Boolean = true
): Parcelable {

    // Nullable values are written with a leading 0/1 presence flag
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(source)
        parcel.writeString(name)
        // Example: sequence 7 is written as 1 then 7, while null is written as a single 0 and read
        // back as null.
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
        if (principalDiagnosis == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            principalDiagnosis?.writeToParcel(parcel, flags)
        }
        // The count goes first, then each reaction inline; an empty list writes just 0 and reads
        // back as an empty list.
        parcel.writeInt(reactions.size)
        reactions.forEach { it.writeToParcel(parcel, flags) }
        // Booleans are written as 1 or 0 and read back as true for any nonzero int.
        parcel.writeInt(if (private) 1 else 0)
        parcel.writeInt(if (inError) 1 else 0)
        parcel.writeInt(if (conditionPresent) 1 else 0)
    }

    override fun describeContents(): Int { return 0 }

    /**
     * Only id is compared, so records with equal ids match even when name, reactions or flags
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HxAllergy
        return if (id == null) { other.id == id } else { other.id == id }
    }

    /**
     * Hashes id alone, matching equals.
     */
    override fun hashCode(): Int { return id!!.hashCode() }

    class Creator : Parcelable.Creator<HxAllergy> {
        override fun createFromParcel(parcel: Parcel): HxAllergy {
            // Arguments are read by position in writeToParcel's order; source uses !! because that
            // slot holds a value written from a non-null field.
            return HxAllergy(
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcelableCreator<PrincipalDiagnosis>().createFromParcel(parcel),
                List(parcel.readInt()) { parcelableCreator<HxReaction>().createFromParcel(parcel) },
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0)
        }
        override fun newArray(size: Int): Array<HxAllergy?> { return arrayOfNulls(size) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HxAllergy> = Creator()
    }

}
