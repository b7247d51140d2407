/*
 * Groups a parent HealthObject with the HealthObjects recorded as its duplicates, under a date and
 * type string, and moves the group through Android parcels. The parcel holds date, type and
 * parent, then a count, then that many parcelables. createFromParcel reads them in the same order
 * and uses the count to know how many entries follow.
 */
package com.valdanix.ibb.models

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.common.HealthObject

data class IbbDuplicate(
    var date: String,
    var type: String,
    var parent: HealthObject,
    var duplicates: MutableList<HealthObject> = mutableListOf()
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(type)
        parcel.writeParcelable(parent, flags)
        // The count marks where the list ends, so an empty list writes 0 and nothing after it.
        parcel.writeInt(duplicates.size)
        duplicates.forEach {
            parcel.writeParcelable(it, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<IbbDuplicate> {
        override fun createFromParcel(parcel: Parcel): IbbDuplicate {
            val date = parcel.readString()!!
            val type = parcel.readString()!!
            // HealthObject is loaded with this class's class loader, and a null parent makes the
            // !! throw.
            val parent: HealthObject = parcel.readParcelable(IbbDuplicate::class.java.classLoader)!!
            val duplicatesSize = parcel.readInt()
            // Entries are taken as read, null ones included
            var duplicates: MutableList<HealthObject?> = ArrayList(duplicatesSize)
            (0 until duplicatesSize).forEach { _ ->
                duplicates.add(parcel.readParcelable(IbbDuplicate::class.java.classLoader))
           }
            // The suppression covers the unchecked cast of the nullable list to the property's
            // type.
            @Suppress("UNCHECKED_CAST")
            return IbbDuplicate(
                date,
                type,
                parent,
                duplicates as MutableList<HealthObject>
            )
        }

        override fun newArray(size: Int): Array<IbbDuplicate?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IbbDuplicate> = Creator()
    }

}
