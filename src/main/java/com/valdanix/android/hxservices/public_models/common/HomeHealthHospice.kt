/*
 * A data class holding one record with an id, type, text, a date period, optional diagnosis,
 * provider and organization, and a list of nested HealthObject services. It answers the
 * HealthObject accessors from its own fields. It can be sent through an Android Parcel:
 * writeToParcel writes the fields in a fixed order, and Creator reads them back in that same
 * order, so the two must change together. Each nullable nested object is preceded by a 0/1 int
 * flag, and services is written as a count followed by each entry.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class HomeHealthHospice(
    val id: String,
    var sourceId: String,
    var type: String,
    var principalDiagnosis: Diagnosis?,
    var services: List<HealthObject?>,
    var text: String,
    var shortText: String,
    var status: String?,
    var resourceType: String,
    var period: DatePeriod,
    var deduplicationKey: String,
    var provider: Provider?,
    var organization: Organization?
) : HealthObject, Parcelable {

    override fun id(): String {
        return id
    }

    override fun type(): String {
        return type
    }

    override fun text(): String {
        return text
    }

    override fun shortText(): String {
        return shortText
    }

    // Falls back to the earliest known date when the period has no start
    override fun date(): String {
        return period.start ?: CommonConstants.beginningOfTime
    }

    override fun resourceType(): String {
        return resourceType
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun deduplicationKey(): String {
        return deduplicationKey
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(sourceId)
        dest.writeString(type)
        // The 0/1 flag tells createFromParcel whether a Diagnosis follows; without it the reader
        // could not tell an absent diagnosis from the start of the next field.
        if (principalDiagnosis == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            principalDiagnosis!!.writeToParcel(dest, flags)
        }
        // The size goes first so Creator's loop reads back exactly that many entries; an empty
        // list writes only 0.
        dest.writeInt(services.size)
        for (i in services) {
            dest.writeParcelable(i, flags)
        }
        dest.writeString(text)
        dest.writeString(shortText)
        // status is the only nullable string; it is read back at the same position without a
        // non-null assertion.
        dest.writeString(status)
        dest.writeString(resourceType)
        // period is written with no presence flag, so it is always expected in the parcel and is
        // read directly by DatePeriod.CREATOR.
        period.writeToParcel(dest, flags)
        dest.writeString(deduplicationKey)

        if (provider == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            provider!!.writeToParcel(dest, flags)
        }

        if (organization == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            organization!!.writeToParcel(dest, flags)
        }
    }

    class Creator : Parcelable.Creator<HomeHealthHospice> {
        override fun createFromParcel(source: Parcel): HomeHealthHospice {
            // Each !! throws if the parcel holds null at this position, for example when the write
            // and read orders differ.
            val id = source.readString()!!
            val sourceId = source.readString()!!
            val type = source.readString()!!
            val hasPrincipalDiagnosis = source.readInt()
            var principalDiagnosis: Diagnosis? = null
            if (hasPrincipalDiagnosis != 0) {
                principalDiagnosis = Diagnosis.CREATOR.createFromParcel(source)
            }
            val servicesSize = source.readInt()
            val services: MutableList<HealthObject?> = mutableListOf()
            var index = 0
            while (index < servicesSize) {
                // The class loader of HomeHealthHospice is used to resolve the concrete Parcelable
                // class of each service entry.
                services.add(source.readParcelable(HomeHealthHospice::class.java.classLoader))
                index += 1
            }
            val text = source.readString()!!
            val shortText = source.readString()!!
            val status = source.readString()
            val resourceType = source.readString()!!
            val period = DatePeriod.CREATOR.createFromParcel(source)
            val deduplicationKey = source.readString()!!
            val hasProvider = source.readInt()
            var provider: Provider? = null
            if (hasProvider != 0) {
                provider = Provider.CREATOR.createFromParcel(source)
            }
            val hasOrganization = source.readInt()
            var organization: Organization? = null
            if (hasOrganization != 0) {
                organization = Organization.CREATOR.createFromParcel(source)
            }

            // The arguments follow the constructor order, not the order they were read in.
            return HomeHealthHospice(id, sourceId, type, principalDiagnosis, services, text, shortText
                , status, resourceType, period, deduplicationKey, provider, organization
            )

        }

        override fun newArray(size: Int): Array<HomeHealthHospice?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HomeHealthHospice> = Creator()
    }
}
