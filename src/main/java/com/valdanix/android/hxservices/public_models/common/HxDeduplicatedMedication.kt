/*
 * Holds one medication record, together with its duplicate records and interactions, and turns it
 * into an Android Parcel and back. writeToParcel puts the fields in a fixed order. Each nullable
 * object, list or Boolean gets an int flag first: 0 for null, 1 when a value follows.
 * CREATOR.createFromParcel reads that same order. The two must change together.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class HxDeduplicatedMedication(
    var sequence: Int? = -1,
    var code: String? = null,
    var id: String? = null,
    var name: String? = null,
    var provider: Provider? = null,
    var nonProprietaryName: String? = null,
    var proprietaryName: String? = null,
    var organization: Organization? = null,
    var date: String = "1930-01-01",
    var codingSystem: String? = null,
    var duplicates: List<HxDeduplicatedMedication>? = null,
    var interactions: List<Interaction>? = null,
    var topical: Boolean? = false,
    var source: String? = null,
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<HxDeduplicatedMedication> {
        override fun createFromParcel(parcel: Parcel): HxDeduplicatedMedication {
            // For sequence, a first int of 0 gives null. Otherwise a second int holds the value,
            // so [1, 5] reads back as 5.
            return HxDeduplicatedMedication(
                sequence = if (parcel.readInt() == 0) null else parcel.readInt(),
                code = parcel.readString(),
                id = parcel.readString(),
                name = parcel.readString(),
                provider = if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                nonProprietaryName = parcel.readString(),
                proprietaryName = parcel.readString(),
                organization = if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel),
                date = parcel.readString()!!,
                codingSystem = parcel.readString(),
                duplicates = if (parcel.readInt() == 0) null else arrayListOf<HxDeduplicatedMedication>().also { temp ->
                    repeat(parcel.readInt()) {
                        // Duplicates are decoded by this same creator. Each element takes its own
                        // full field sequence before the next one starts.
                        temp.add(HxDeduplicatedMedication.createFromParcel(parcel))
                    }
                },
                interactions = if (parcel.readInt() == 0) null else arrayListOf<Interaction>().also { temp ->
                    repeat(parcel.readInt()) {
                        // The count read just above sets how many Interaction entries are decoded.
                        temp.add(Interaction.CREATOR.createFromParcel(parcel))
                    }
                },
                topical = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                source = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<HxDeduplicatedMedication?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The default of -1 is not null, so it is written as [1, -1].
        sequence?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(code)
        parcel.writeString(id)
        parcel.writeString(name)
        provider?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        parcel.writeString(nonProprietaryName)
        parcel.writeString(proprietaryName)
        organization?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        // date is written without a flag because it cannot be null, which lets createFromParcel
        // use !! on it.
        parcel.writeString(date)
        parcel.writeString(codingSystem)
        duplicates?.let {
            parcel.writeInt(1)
            // A list is written as a flag, then its size, then each element. An empty list gives
            // [1, 0] and reads back empty, while null gives [0].
            parcel.writeInt(it.size)
            it.forEach { e -> e.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)

        interactions?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { e -> e.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)

        // A present topical takes two ints: false is written as [1, 0] and true as [1, 1].
        topical?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(source)
    }
}
