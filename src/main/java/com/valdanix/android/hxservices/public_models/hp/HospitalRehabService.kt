/*
 * Carries a set of nullable text fields, a required code and four nested objects (a provider, two
 * diagnoses and a facility) between Android components by flattening them into a Parcel.
 * writeToParcel emits the fields in declaration order, and CREATOR.createFromParcel reads them
 * back in that same order, so the two methods must always be changed together. Each nested object
 * is preceded by an int flag: 1 when it is present and 0 when it is null. equals, hashCode and
 * toString are written out field by field and cover all eleven properties.
 */
package com.valdanix.android.hxservices.public_models.hp

import android.os.Parcel
import android.os.Parcelable

import com.valdanix.android.hxservices.public_models.common.AdmittingDiagnosis
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.PrincipalDiagnosis
import com.valdanix.android.hxservices.public_models.common.Provider
import kotlinx.parcelize.parcelableCreator

/**
 * Only code is non-nullable and every other property defaults to null, so an instance can be built
 * from code alone, for example HospitalRehabService(code = "X").
 */
data class HospitalRehabService(
    var startDate: String? = null,
    var endDate: String? = null,
    var name: String? = null,
    var code: String,
    var codingSystem: String? = null,
    var provider: Provider? = null,
    var admittingDiagnosis: AdmittingDiagnosis? = null,
    var principalDiagnosis: PrincipalDiagnosis? = null,
    var facility: Organization? = null,
    var id: String? = null,
    var label: String? = null
) : Parcelable  {
    companion object CREATOR : Parcelable.Creator<HospitalRehabService> {
        override fun createFromParcel(parcel: Parcel): HospitalRehabService {
            // Arguments are positional and follow the write order exactly: five strings, then four
            // flag-guarded nested objects, then id and label. The fourth string is forced with !!,
            // so a parcel whose code slot holds null throws a NullPointerException instead of
            // building an object.
            return HospitalRehabService(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcelableCreator<AdmittingDiagnosis>().createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcelableCreator<PrincipalDiagnosis>().createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<HospitalRehabService?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(startDate)
        parcel.writeString(endDate)
        parcel.writeString(name)
        parcel.writeString(code)
        parcel.writeString(codingSystem)
        // A present object writes the flag 1 followed by its own fields, and null writes a lone 0.
        // createFromParcel reads this int first and calls the matching creator only when it is
        // non-zero, so each nested class's writeToParcel and creator must also agree on their
        // layout.
        provider?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        admittingDiagnosis?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        principalDiagnosis?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        facility?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        parcel.writeString(id)
        parcel.writeString(label)
    }

    /**
     * Returns 0, which reports no special content flags for this parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HospitalRehabService) return false

        if (startDate != other.startDate) return false
        if (endDate != other.endDate) return false
        if (name != other.name) return false
        if (code != other.code) return false
        if (codingSystem != other.codingSystem) return false
        if (provider != other.provider) return false
        if (admittingDiagnosis != other.admittingDiagnosis) return false
        if (principalDiagnosis != other.principalDiagnosis) return false
        if (facility != other.facility) return false
        if (id != other.id) return false
        if (label != other.label) return false

        return true
    }

    /**
     * Folds the fields in declaration order as result = 31 * result + fieldHash, where a null
     * field counts as 0 but still shifts the result by the 31 multiplier, and Int overflow wraps
     * silently. Objects that are equal under equals get the same value because both methods cover
     * the same eleven fields.
     */
    override fun hashCode(): Int {
        var result = startDate?.hashCode() ?: 0
        result = 31 * result + (endDate?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + code.hashCode()
        result = 31 * result + (codingSystem?.hashCode() ?: 0)
        result = 31 * result + (provider?.hashCode() ?: 0)
        result = 31 * result + (admittingDiagnosis?.hashCode() ?: 0)
        result = 31 * result + (principalDiagnosis?.hashCode() ?: 0)
        result = 31 * result + (facility?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "HospitalRehabService(startDate=$startDate, endDate=$endDate, name=$name, code=$code, codingSystem=$codingSystem, provider=$provider, admittingDiagnosis=$admittingDiagnosis, principalDiagnosis=$principalDiagnosis, facility=$facility, id=$id, label=$label)"
    }
}
