/*
 * Holds one hospital stay record that serves as a HealthObject and can be passed through an
 * Android Parcel. writeToParcel and CREATOR.createFromParcel must handle the fields in exactly the
 * same order. Nullable nested objects are preceded by a 0/1 presence flag. Lists are preceded by a
 * flag and then a count. Services are written with writeParcelable so that each element carries
 * its own class, while diagnoses, organization, period and provider are written inline and rebuilt
 * through their own CREATORs.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class Hospitalization constructor(val id: String,
                    val text: String,
                    val shortText: String,
                    val principalDiagnosis: Diagnosis?,
                    val admittingDiagnosis: Diagnosis?,
                    var sourceId: String,
                    var status: String?,
                    var resourceType: String,
                    var period: DatePeriod,
                    var provider: Provider,
                    var organization: Organization?,
                    var type: String,
                    var otherDiagnosis: List<Diagnosis>?,
                    var services: List<HealthObject>?,
                    var deduplicationKey: String): Parcelable,
    HealthObject {

    /**
     * Falls back to CommonConstants.beginningOfTime when the period has no start, so callers
     * always get a non-null string.
     */
    override fun date(): String {
        return period.start ?: CommonConstants.beginningOfTime
    }

    /**
     * Returns 0 because no special content such as file descriptors is flagged.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
        parcel.writeString(shortText)
        // Writes a presence flag: 0 means absent and nothing follows, while 1 is followed by the
        // diagnosis written inline without its class name.
        if (principalDiagnosis == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            principalDiagnosis.writeToParcel(parcel, flags)
        }
        if (admittingDiagnosis == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            admittingDiagnosis.writeToParcel(parcel, flags)
        }
        parcel.writeString(sourceId)
        // status is the only nullable string here, and writeString accepts null for it; the reader
        // takes it without the null assertion.
        parcel.writeString(status)
        parcel.writeString(resourceType)
        // period and provider get no presence flag because they are non-null, and the reader
        // restores both unconditionally.
        period.writeToParcel(parcel, flags)
        provider.writeToParcel(parcel, flags)
        if (organization == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The !! is needed because organization is a var, so Kotlin cannot smart-cast it after
            // the null check.
            organization!!.writeToParcel(parcel, flags)
        }

        parcel.writeString(type)

        // A null list writes only 0, while an empty list writes 1 and then a count of 0, so the
        // reader can tell the two apart.
        if (otherDiagnosis == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(otherDiagnosis!!.size)
            for (diagnosis in otherDiagnosis!!) {
                diagnosis.writeToParcel(parcel, flags)
            }
        }

        if (services == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(services!!.size)
            for (service in services!!) {
                // writeParcelable records the element's class name before its data, so services of
                // different HealthObject types can be rebuilt.
                parcel.writeParcelable(service, flags)
            }
        }
        // This field is last in both methods; a new field must be added at the matching position
        // in both.
        parcel.writeString(deduplicationKey)
    }

    override fun id(): String {
        return id
    }

    override fun text(): String {
        return text
    }

    override fun shortText(): String {
        return shortText
    }

    override fun deduplicationKey(): String {
        return deduplicationKey
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun resourceType(): String {
        return resourceType
    }

    override fun type(): String {
        return type
    }

    /**
     * Reads fields in write order; readString()!! throws if a non-null string field arrives as
     * null.
     */
    companion object CREATOR : Parcelable.Creator<Hospitalization> {
        override fun createFromParcel(parcel: Parcel): Hospitalization {
            val id: String = parcel.readString()!!
            val text: String = parcel.readString()!!
            val shortText: String = parcel.readString()!!

            val principalDiagnosis: Diagnosis?
            val hasPrincipalDiagnosis = parcel.readInt()
            // Any non-zero flag is treated as present, not just 1.
            principalDiagnosis = when(hasPrincipalDiagnosis) {
                0 -> null
                else -> Diagnosis.CREATOR.createFromParcel(parcel)
            }

            val admittingDiagnosis: Diagnosis?
            val hasAdmittingDiagnosis = parcel.readInt()
            admittingDiagnosis = when(hasAdmittingDiagnosis) {
                0 -> null
                else -> Diagnosis.CREATOR.createFromParcel(parcel)
            }

            val sourceId: String = parcel.readString()!!
            val status: String? = parcel.readString()
            val resourceType: String = parcel.readString()!!
            val period: DatePeriod = DatePeriod.CREATOR.createFromParcel(parcel)

            val provider: Provider = Provider.CREATOR.createFromParcel(parcel)

            val organization: Organization?
            val hasOrganization = parcel.readInt()
            organization = when(hasOrganization) {
                0 -> null
                else -> Organization.CREATOR.createFromParcel(parcel)
            }

            val type: String = parcel.readString()!!

            var otherDiagnosis: ArrayList<Diagnosis>? = null
            val hasOtherDiagnosis = parcel.readInt()
            if (hasOtherDiagnosis != 0) {
                val otherDiagnosisCount = parcel.readInt()
                // For example, a flag of 1 and a count of 2 read exactly two inline diagnoses.
                otherDiagnosis = ArrayList<Diagnosis>(otherDiagnosisCount)
                for (i in 0 until otherDiagnosisCount) {
                    var temp = Diagnosis.CREATOR.createFromParcel(parcel)
                    otherDiagnosis.add(temp)
                }
            }

            var services: ArrayList<HealthObject>? = null
            val hasServices = parcel.readInt()
            if (hasServices != 0) {
                val servicesCount = parcel.readInt()
                services = ArrayList<HealthObject>(servicesCount)
                for (i in 0 until servicesCount) {
                    // Hospitalization's class loader resolves the stored class name, and the cast
                    // throws if the element is null or not a HealthObject.
                    val temp = parcel.readParcelable<Parcelable>(Hospitalization::class.java.classLoader)
                    services.add(temp as HealthObject)
                }
            }
            val deduplicationKey: String = parcel.readString()!!

            return Hospitalization(id, text, shortText, principalDiagnosis, admittingDiagnosis, sourceId, status, resourceType, period, provider, organization, type, otherDiagnosis,
                services, deduplicationKey)
        }
        /**
         * Supports the Parcelable contract with a null-filled array.
         */
        override fun newArray(size: Int): Array<Hospitalization?> {
            return arrayOfNulls(size)
        }
    }
}
