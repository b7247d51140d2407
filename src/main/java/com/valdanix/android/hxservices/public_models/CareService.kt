/*
 * Describes a care service entry: display name, EMR type and subtype, icon, base, auth and token
 * strings, optional metadata, an enabled flag and an id. It moves between Android components as a
 * Parcel. writeToParcel and createFromParcel must handle fields in exactly the same order. The
 * optional meta is preceded by a 0/1 presence int, and enabled is stored as an int.
 */
package com.valdanix.android.hxservices.public_models

import android.os.Parcel
import android.os.Parcelable

data class CareService(
        var displayName:String,
        var emrType: String,
        var emrSubtype: String?,
        var icon: String?,
        var base: String,
        var auth: String,
        var token: String,
        var meta: CareServiceMetaData?,
        var enabled: Boolean,
        var searchDisplayName: String?,
        var id: String
) :Parcelable {

        override fun describeContents(): Int {
                return 0
        }

        /**
         * The order of these writes is the parcel format, so adding or reordering a field needs
         * the same change in createFromParcel.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(displayName)
                parcel.writeString(emrType)
                parcel.writeString(emrSubtype)
                parcel.writeString(icon)
                parcel.writeString(base)
                parcel.writeString(auth)
                parcel.writeString(token)
                // A presence flag comes before the nested metadata so the reader knows whether to
                // consume its three strings; 0 means absent.
                if (meta == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    meta!!.writeToParcel(parcel, flags)
                }
                // The boolean is written as 1 or 0, and the reader treats any nonzero value as
                // true.
                parcel.writeInt(if (enabled) 1 else 0)
                parcel.writeString(searchDisplayName)
                parcel.writeString(id)
        }

        companion object CREATOR : Parcelable.Creator<CareService> {
                /**
                 * Non-null fields are unwrapped with !!, so a parcel holding null for any of them
                 * throws a NullPointerException instead of producing a CareService.
                 */
                override fun createFromParcel(parcel: Parcel) : CareService =
                        CareService (
                                displayName = parcel.readString()!!,
                                emrType = parcel.readString()!!,
                                emrSubtype = parcel.readString(),
                                icon = parcel.readString(),
                                base = parcel.readString()!!,
                                auth = parcel.readString()!!,
                                token = parcel.readString()!!,
                                meta = if (parcel.readInt() == 0) {
                                    null
                                } else {
                                    // Reads the metadata's three strings in place, continuing from
                                    // the current parcel position right after the presence flag.
                                    CareServiceMetaData.CREATOR.createFromParcel(parcel)
                                },
                                enabled =  parcel.readInt() != 0,
                                searchDisplayName = parcel.readString(),
                                id = parcel.readString()!!
                        )

                override fun newArray(size: Int): Array<CareService?> = arrayOfNulls(size)
        }

}
