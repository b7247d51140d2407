/*
 * Moves one service record between Android components by flattening it into a Parcel and
 * rebuilding it. writeToParcel and the Parcel constructor must visit the same fields in the same
 * order, because a Parcel stores no field names and any shift misreads every later value. Each
 * nested object is preceded by an int flag, 1 when present and 0 when null. CREATOR is the hook
 * the platform calls to rebuild instances.
 */
package com.valdanix.android.hxservices.public_models.medicare

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.common.AdmittingDiagnosis
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.PrincipalDiagnosis
import com.valdanix.android.hxservices.public_models.common.Provider
import kotlinx.parcelize.parcelableCreator

/**
 * code is the only constructor field without a default; every other field defaults to null.
 */
data class HospitalRehabService (

    var startDate: String?=null,
    var endDate: String?=null,
    var name: String?=null,
    var code: String,
    var codingSystem: String?=null,
    var provider: Provider?=null,
    var admittingDiagnosis: AdmittingDiagnosis?=null,
    var principalDiagnosis: PrincipalDiagnosis?=null,
    var facility: Organization?=null,
    var id: String?=null,
    var label: String?=null

):
    Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel wrote them. The fourth string is forced
     * non-null, so a parcel carrying null there throws NullPointerException. A 0 flag skips that
     * nested object's read entirely.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        if (parcel.readInt() != 0)  Provider.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) parcelableCreator<AdmittingDiagnosis>().createFromParcel(parcel) else null,
        if (parcel.readInt() != 0)  parcelableCreator<PrincipalDiagnosis>().createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) Organization.CREATOR.createFromParcel(parcel) else null,
        parcel.readString(),
        parcel.readString()) {

    }

    companion object CREATOR : Parcelable.Creator<HospitalRehabService> {
        override fun createFromParcel(parcel: Parcel): HospitalRehabService {
            return HospitalRehabService(parcel)
        }

        override fun newArray(size: Int): Array<HospitalRehabService?> {
            // Reflection builds a typed array of the requested size, with every slot starting as
            // null.
            return  java.lang.reflect.Array.newInstance(HospitalRehabService::class.java, size) as Array<HospitalRehabService?>
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(startDate)
        dest.writeString(endDate)
        dest.writeString(name)
        dest.writeString(code)
        dest.writeString(codingSystem)
        // Example: a null provider writes just 0, and the constructor then reads no Provider bytes
        // before the next flag.
        if (provider == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            provider!!.writeToParcel(dest, flags)
        }
        if (admittingDiagnosis == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            admittingDiagnosis!!.writeToParcel(dest, flags)
        }
        if (principalDiagnosis == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            principalDiagnosis!!.writeToParcel(dest, flags)
        }
        if (facility == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            facility!!.writeToParcel(dest, flags)
        }
        dest.writeString(id)
        dest.writeString(label)

    }

}
