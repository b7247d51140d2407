/*
 * Holds one diagnostic test record, sends it across Android Parcel boundaries and decides when two
 * records count as the same. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor must read them back in exactly that order. The companion CREATOR rebuilds records
 * through that constructor. equals and hashCode use id as identity when it is set, and fall back
 * to the code, coding system, source and dates when it is not.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class HxDiagnosticTest(
        var code: String? = null,
        var codingSystem: String? = null,
        var name: String? = null,
        var startDate: String? = null,
        var endDate: String? = null,
        var provider: Provider? = null,
        var source : String,
        var organization: Organization? = null,
        var type : String? = null,
        var id: String? = null,
        var `private`: Boolean = false,
        var inError : Boolean = false): Parcelable {
    /**
     * Reads the fields in the order writeToParcel wrote them; a 0 int before Provider or
     * Organization means that object is null, and any other value means its fields follow. source
     * is asserted non-null because it is always written from a non-null field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readInt() != 0) {
    }

    override fun writeToParcel(parcel: Parcel, flag: Int) {
        parcel.writeString(code)
        parcel.writeString(codingSystem)
        parcel.writeString(name)
        parcel.writeString(startDate)
        parcel.writeString(endDate)
        // The 0/1 marker lets the constructor tell an absent Provider apart from one whose fields
        // follow.
        if (provider == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            provider?.writeToParcel(parcel, flag)
        }
        parcel.writeString(source)
        if (organization == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            organization?.writeToParcel(parcel, flag)
        }
        parcel.writeString(type)
        parcel.writeString(id)
        // Booleans are stored as ints, and the constructor reads any non-zero value as true.
        parcel.writeInt (if (`private`) 1 else 0)
        parcel.writeInt (if (inError) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "HxDiagnosticTest(code=$code, codingSystem=$codingSystem, name=$name, startDate=$startDate, endDate=$endDate, provider=$provider, source=$source, organization=$organization, type=$type, id=$id, private=${`private`}, inError=$inError)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as HxDiagnosticTest

        // Records with no id are matched on content. How many fields are compared depends on which
        // dates either record has: both dates, only the start date, or neither.
        if (id == null && other.id == null) {
            // without ids, compare the coded fields instead
            if ((startDate != null && endDate != null) || (other.startDate != null && other.endDate != null))
                return (code == other.code && codingSystem == other.codingSystem && source == other.source
                        && startDate == other.startDate && `private` == other.`private` && inError == other.inError
                        && endDate == other.endDate)
            else if (startDate != null || other.startDate != null)
                return (code == other.code && codingSystem == other.codingSystem && source == other.source
                        && startDate == other.startDate && `private` == other.`private` && inError == other.inError)
            else
                return (code == other.code && codingSystem == other.codingSystem && source == other.source)
        }
        return id == other.id
    }

    /**
     * With no id the hash is a sum of field hashes, and startDate is added only when it is set.
     */
    override fun hashCode(): Int {
        // without an id, hash the coded fields used by equals
        return if (id == null) {
            if (startDate != null) {
                (code?.hashCode() ?: 0) + (codingSystem?.hashCode() ?: 0) + source.hashCode() + (startDate?.hashCode() ?: 0)
            } else {
                (code?.hashCode() ?: 0) + (codingSystem?.hashCode() ?: 0) + source.hashCode()
            }
        } else {
            id!!.hashCode()
        }
    }

    /**
     * Lets Android build single records and arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<HxDiagnosticTest> {
        override fun createFromParcel(parcel: Parcel): HxDiagnosticTest {
            return HxDiagnosticTest(parcel)
        }

        override fun newArray(size: Int): Array<HxDiagnosticTest?> {
            return arrayOfNulls(size)
        }
    }
}
