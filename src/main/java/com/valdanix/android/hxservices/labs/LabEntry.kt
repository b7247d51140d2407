/*
 * Carries one lab reading between Android components by flattening it into a Parcel and rebuilding
 * it through the CREATOR companion. The secondary constructor reads the fields in exactly the
 * order writeToParcel writes them, so any field that is added, removed or reordered must change in
 * both places together.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.labs.NormalValue

data class LabEntry(
    val id: String,
    val resourceType: String,
    val readingDate: String,
    val readingDateTime: String,
    val loincCode: String?,
    val medlineUrl: String?,
    val displayName: String,
    val status: String,
    val source: String,
    val valueType: String,
    val values: List<Value>,
    val normalValue: NormalValue
) : Parcelable {
    /**
     * Every string except loincCode and medlineUrl is asserted non-null with !!, so a parcel that
     * holds null in one of those slots throws NullPointerException on read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        List(parcel.readInt()) { Value.CREATOR.createFromParcel(parcel) },
        NormalValue.CREATOR.createFromParcel(parcel)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(resourceType)
        parcel.writeString(readingDate)
        parcel.writeString(readingDateTime)
        parcel.writeString(loincCode)
        parcel.writeString(medlineUrl)
        parcel.writeString(displayName)
        parcel.writeString(status)
        parcel.writeString(source)
        parcel.writeString(valueType)
        // The list is framed by its size. The constructor reads this count and then calls
        // Value.CREATOR that many times: a count of 3 is followed by three values.
        parcel.writeInt(values.size)
        for (value in values) value.writeToParcel(parcel, flags)
        normalValue.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LabEntry> {
        override fun createFromParcel(parcel: Parcel): LabEntry {
            return LabEntry(parcel)
        }

        override fun newArray(size: Int): Array<LabEntry?> {
            return arrayOfNulls(size)
        }
    }


}
