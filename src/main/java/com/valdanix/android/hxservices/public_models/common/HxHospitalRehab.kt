/*
 * Stores one rehab stay record in mutable fields and gives it value equality and Android Parcel
 * transport. Equality and hashing use the id when it is set, and otherwise use the coding fields,
 * source, dates and flags. writeToParcel and CREATOR.createFromParcel must handle fields in the
 * same order, with a 0 or 1 int before each nullable object or list.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.medicare.HospitalRehabService
import kotlinx.parcelize.parcelableCreator

data class HxHospitalRehab(
    var startDate: String? = null,
    var endDate: String? = null,
    var name: String? = null,
    var code: String? = null,
    var source: String,
    var codingSystem: String? = null,
    var provider: Provider? = null,
    var organization: Organization? = null,
    var principalDiagnosis: PrincipalDiagnosis? = null,
    var admittingDiagnosis: AdmittingDiagnosis? = null,
    var services: List<HospitalRehabService>? = null,
    var conditions: List<HxCondition>? = null,
    var id: String? = null,
    var private: Boolean = false,
    var inError: Boolean = false,
) : Parcelable {
    /* Instances with ids are equal by id; otherwise by their identifying fields */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // Example: two instances without ids share code, codingSystem, source and start date, but
        // only one has an end date. They take the first branch, endDate is compared against null,
        // and they are unequal. If neither has an end date, the second branch makes them equal
        // when the flags match.
        other as HxHospitalRehab

        /* Neither instance has an id, so compare the identifying fields */
        if (id == null && other.id == null) {
            // The branch is chosen by the dates of either instance.
            return when {
                /* Start and end dates are both compared when either instance has both */
                (startDate != null && endDate != null) || (other.startDate != null && other.endDate != null) -> {
                    (code == other.code) && (codingSystem == other.codingSystem) &&
                    (source == other.source) && (startDate == other.startDate) &&
                    (private == other.private) && (inError == other.inError) &&
                    (endDate == other.endDate)
                }
                /* Only the start date is compared when either instance has one */
                startDate != null || other.startDate != null -> {

                    (code == other.code) && (codingSystem == other.codingSystem) &&
                    (source == other.source) && (startDate == other.startDate) &&
                    (private == other.private) && (inError == other.inError)
                }
                else ->{
                    
                    (code == other.code) && (codingSystem == other.codingSystem) &&
                    (source == other.source)
                }
            }
        }
        // This line runs when at least one id is set. If only one side has an id the result is
        // false, and equal ids make instances equal even when every other field differs.
        return id == other.id
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on null yields 0, so a missing code or codingSystem adds nothing to
        // the sum. Instances equal without ids always share startDate, so both take the same
        // branch and get the same sum.
        return if (id == null) when {
            startDate != null ->
                code.hashCode() + codingSystem.hashCode() + source.hashCode() + startDate.hashCode()
            else ->
                code.hashCode() + codingSystem.hashCode() + source.hashCode()
        }
        else id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(startDate)
        dest.writeString(endDate)
        dest.writeString(name)
        dest.writeString(code)
        dest.writeString(source)
        dest.writeString(codingSystem)
        // The reader checks this 0 or 1 int to decide whether to call the matching creator. If one
        // side skips or adds a flag, every later field is misread.
        if (provider == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            provider?.writeToParcel(dest, flags)
        }
        if (organization == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            organization?.writeToParcel(dest, flags)
        }
        if (principalDiagnosis == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            principalDiagnosis?.writeToParcel(dest, flags)
        }
        if (admittingDiagnosis == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            admittingDiagnosis?.writeToParcel(dest, flags)
        }
        if (services == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // A list is written as its flag, its element count, then each element. An empty list
            // therefore comes back as empty, not null.
            dest.writeInt(services!!.size)
            for (service in services!!)
                service.writeToParcel(dest, flags)
        }
        if (conditions == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(conditions!!.size)
            for (condition in conditions!!)
                condition.writeToParcel(dest, flags)
        }
        dest.writeString(id)
        // Booleans are written as 1 or 0 and read back with != 0. They are the last values in the
        // layout.
        dest.writeInt(if (private) 1 else 0)
        dest.writeInt(if (inError) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<HxHospitalRehab> {
        override fun createFromParcel(parcel: Parcel): HxHospitalRehab {
            // Arguments are evaluated left to right, so the reads follow the parameter order,
            // which matches the write order. source is asserted non-null, so a null string at that
            // position throws.
            return HxHospitalRehab(
                parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString()!!, parcel.readString(),
                if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcelableCreator<PrincipalDiagnosis>().createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcelableCreator<AdmittingDiagnosis>().createFromParcel(parcel),
                if (parcel.readInt() == 0) null else {
                    // A size of 0 gives an empty list without reading any elements.
                    val size = parcel.readInt()
                    val services = mutableListOf<HospitalRehabService>()
                    for (i in 0 until size)
                        services.add(HospitalRehabService.CREATOR.createFromParcel(parcel))
                    services
                },
                if (parcel.readInt() == 0) null else {
                    val size = parcel.readInt()
                    val conditions = mutableListOf<HxCondition>()
                    for (i in 0 until size)
                        conditions.add(HxCondition.CREATOR.createFromParcel(parcel))
                    conditions
                },
                parcel.readString(), parcel.readInt() != 0, parcel.readInt() != 0
            )
        }

        /**
         * The framework fills this array of nulls.
         */
        override fun newArray(size: Int): Array<HxHospitalRehab?> {
            return arrayOfNulls(size)
        }
    }
}
