package com.valdanix.ibb.api.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.Provider

/** A medical procedure record. */
data class HxProcedure(
        /**
         * Identifier of this procedure. When both procedures being compared have an ID, only the
         * IDs decide equality; when neither has one, the identifying fields are compared instead.
         */
        @Expose var id: String? = null,
        @Expose var name: String? = null,
        @Expose var date: String? = "1930-01-01",
        @Expose var type: String? = "procedure",
        @Expose var status: String? = null,
        @Expose var private: Boolean = false,
        @Expose var inError: Boolean = false,
        /** The code, or procedure ID number, for this procedure. */
        @Expose var code: String,
        /** The display name of the coding system. */
        @Expose var codingSystem: String,
        /** The display name of the source EMR system. */
        @Expose var source: String,
        @Expose var organization: Organization? = null,
        @Expose var provider: Provider? = null

) : Parcelable {
    /**
     * When exactly one side has an ID, the final branch compares a non-null ID with null, so such
     * procedures are never equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val otherProc = other as HxProcedure
        // If neither procedure has an ID, compare the identifying fields
        return if (this.id == null && otherProc.id == null) {
            // If both procedures are missing a date, compare without the date
            if (date == null && otherProc.date == null) {
                // A dateless procedure only matches another dateless one with the same code,
                // system and source; private and inError are ignored in this branch.
                return (code == otherProc.code
                        && codingSystem == otherProc.codingSystem
                        && source == otherProc.source)
            }
            return (code == otherProc.code
                    && codingSystem == otherProc.codingSystem
                    && source == otherProc.source
                    && date == otherProc.date
                    && private == otherProc.private
                    && inError == otherProc.inError)
        } else id == otherProc.id
        // Otherwise only the IDs are compared.
    }

    /**
     * Must agree with equals: the date is only added when present, matching the dateless equality
     * branch, and private and inError are left out since equal records may differ in them only
     * when dates are null.
     */
    override fun hashCode(): Int {
        // If this procedure has an ID, then return its id's hashCode.
        return if (id == null) {
            // If the date is missing, do not add it to the hashcode
            if (date == null) code.hashCode() + codingSystem.hashCode() + source.hashCode()
            else code.hashCode() + codingSystem.hashCode() + source.hashCode() + date.hashCode()
        } else id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the wire format read back by CREATOR; adding or reordering a field means
     * changing both sides together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(date)
        parcel.writeString(type)
        parcel.writeString(status)
        // Parcel has no boolean writer used here, so flags travel as 1 or 0 and are read back as
        // "not zero".
        parcel.writeInt((if (private) 1 else 0))
        parcel.writeInt((if (inError) 1 else 0))
        parcel.writeString(code)
        parcel.writeString(codingSystem)
        parcel.writeString(source)

        // A 0/1 marker precedes each optional object so the reader knows whether a nested
        // Organization or Provider follows.
        if (organization == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            organization!!.writeToParcel(parcel, flags)
        }

        if (provider == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            provider!!.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HxProcedure> = object : Parcelable.Creator<HxProcedure> {
            override fun createFromParcel(parcel: Parcel): HxProcedure {
                // Arguments are read in exactly the order writeToParcel wrote them; code,
                // codingSystem and source are asserted non-null because they were written from
                // non-null fields.
                return HxProcedure(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(
                                parcel),
                        if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(
                                parcel))
            }

            override fun newArray(i: Int): Array<HxProcedure?> {
                return arrayOfNulls(i)
            }
        }
    }
}
