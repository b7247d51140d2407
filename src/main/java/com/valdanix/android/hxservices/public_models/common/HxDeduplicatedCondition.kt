/*
 * Carries a deduplicated condition record across an Android Parcel, including an optional
 * provider, an optional organization and a recursive list of duplicate conditions. writeToParcel
 * writes the fields in a fixed order and CREATOR.createFromParcel reads them back in that same
 * order, so the two must be changed together. Nested provider and organization values are written
 * and read through their own parcel methods.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class HxDeduplicatedCondition(
    var date: String = "1930-01-01",
    var name: String? = null,
    var code: String,
    var codingSystem: String,
    var source: String,
    var sequence: Int? = -1,
    var provider: Provider? = null,
    var id: String? = null,
    var organization: Organization? = null,
    var duplicates: List<HxDeduplicatedCondition>? = null
) : Parcelable {

    override fun describeContents() = 0

    // Nullable fields are preceded by a presence flag: 0 = null, 1 = value follows
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(name)
        parcel.writeString(code)
        parcel.writeString(codingSystem)
        parcel.writeString(source)
        // sequence defaults to -1 rather than null, so a default instance writes flag 1 followed
        // by -1.
        when (val seq = sequence) {
            null -> parcel.writeInt(0)
            else -> { parcel.writeInt(1); parcel.writeInt(seq) }
        }
        when (val prov = provider) {
            null -> parcel.writeInt(0)
            else -> { parcel.writeInt(1); prov.writeToParcel(parcel, flags) }
        }
        parcel.writeString(id)
        when (val org = organization) {
            null -> parcel.writeInt(0)
            else -> { parcel.writeInt(1); org.writeToParcel(parcel, flags) }
        }
        // Writes the flag, then the count, then each duplicate in full. For example, two
        // duplicates write 1, 2 and then two complete records, each of which may carry its own
        // duplicates.
        when (val dups = duplicates) {
            null -> parcel.writeInt(0)
            else -> { parcel.writeInt(1); parcel.writeInt(dups.size); dups.forEach { it.writeToParcel(parcel, flags) } }
        }
    }

    companion object CREATOR : Parcelable.Creator<HxDeduplicatedCondition> {
        /**
         * The !! reads throw if the parcel holds null for date, code, codingSystem or source.
         */
        override fun createFromParcel(parcel: Parcel): HxDeduplicatedCondition = HxDeduplicatedCondition(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
            parcel.readString(),
            if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else parcel.readInt().let { size -> ArrayList<HxDeduplicatedCondition>(size).apply { for (i in 0 until size) add(createFromParcel(parcel)) } }
        )

        override fun newArray(size: Int) = arrayOfNulls<HxDeduplicatedCondition?>(size)
    }

}
