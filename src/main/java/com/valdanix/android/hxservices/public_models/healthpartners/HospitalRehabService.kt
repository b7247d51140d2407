/*
 * Carries one hospital or rehab service entry and moves it across Android Parcels; the entry holds
 * dates, a service code, diagnoses, a provider and a facility. writeToParcel emits the fields in a
 * fixed order, and createFromParcel reads them back by position in that same order. Any field that
 * is added, removed or reordered must therefore change in both places. Each nested object is
 * preceded by an int presence flag so that null survives the round trip.
 */
package com.valdanix.android.hxservices.public_models.healthpartners

import android.os.Parcel
import android.os.Parcelable

import com.valdanix.android.hxservices.public_models.common.AdmittingDiagnosis
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.PrincipalDiagnosis
import com.valdanix.android.hxservices.public_models.common.Provider
import kotlinx.parcelize.parcelableCreator

data class HospitalRehabService (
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
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<HospitalRehabService> {
        override fun createFromParcel(parcel: Parcel): HospitalRehabService {
            // Arguments are positional and match the constructor order; code is read with !!, so a
            // parcel holding null in the fourth string slot throws NullPointerException.
            return HospitalRehabService(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) (null) else (Provider.CREATOR.createFromParcel(parcel)),
                if (parcel.readInt() == 0) (null) else (parcelableCreator<AdmittingDiagnosis>().createFromParcel(parcel)),
                if (parcel.readInt() == 0) (null) else (parcelableCreator<PrincipalDiagnosis>().createFromParcel(parcel)),
                if (parcel.readInt() == 0) (null) else (Organization.CREATOR.createFromParcel(parcel)),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<HospitalRehabService?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns 0, declaring no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(startDate)
        parcel.writeString(endDate)
        parcel.writeString(name)
        parcel.writeString(code)
        parcel.writeString(codingSystem)
        // A null provider writes just the int 0; a present one writes 1 followed directly by the
        // provider's own fields, which createFromParcel consumes only after reading that 1.
        if (this.provider == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            this.provider?.writeToParcel(parcel, flags)
        }
        if (this.admittingDiagnosis == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            this.admittingDiagnosis?.writeToParcel(parcel, flags)
        }
        if (this.principalDiagnosis == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            this.principalDiagnosis?.writeToParcel(parcel, flags)
        }
        if (this.facility == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            this.facility?.writeToParcel(parcel, flags)
        }
        // id and label come after the four nested objects, so the reader lands on them correctly
        // only if every nested write and read handles the same number of values.
        parcel.writeString(id)
        parcel.writeString(label)
    }

}
