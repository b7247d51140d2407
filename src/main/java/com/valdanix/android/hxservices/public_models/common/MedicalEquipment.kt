/*
 * Holds one record as a HealthObject and lets it cross Android process or component boundaries as
 * a Parcelable. The HealthObject overrides return the stored fields. writeToParcel and the private
 * Parcel constructor must read and write the same fields in the same order. Each nullable nested
 * object is preceded by an int flag, 0 for null and 1 for present. The services list is preceded
 * by its element count, and the CREATOR companion routes unparceling to the constructor.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

/**
 * Both names refer to one class, so code using either shares the same parceling.
 */
typealias DeviceUsage = MedicalEquipment

data class MedicalEquipment(
    val id: String,
    var diagnosis: Diagnosis?,
    var sourceId: String,
    var type: String,
    var text: String,
    var shortText: String,
    var status: String?,
    var resourceType: String,
    var period: DatePeriod,
    var deduplicationKey: String,
    var services: MutableList<HealthObject>,
    var provider: Provider?,
    var organization: Organization?
) : HealthObject, Parcelable {
    override fun sourceId(): String = sourceId

    override fun type(): String = type

    override fun text(): String = text

    override fun shortText(): String = shortText

    override fun resourceType(): String = resourceType

    override fun id(): String = id

    /**
     * With period.start null, the date becomes CommonConstants.beginningOfTime rather than null.
     */
    override fun date(): String = period.start ?: CommonConstants.beginningOfTime

    override fun deduplicationKey(): String = deduplicationKey

    /**
     * The !! reads throw if a non-null field comes back as null, so writer and reader must stay in
     * lockstep.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        if (parcel.readInt() == 0) null else Diagnosis.CREATOR.createFromParcel(parcel),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        DatePeriod.CREATOR.createFromParcel(parcel),
        parcel.readString()!!,
        mutableListOf<HealthObject>().apply {
            val numberOfObjects = parcel.readInt()
            repeat(numberOfObjects) {
                // readParcelable returns null for a null entry, which the cast rejects. Each
                // element is written with its own class name, so any Parcelable HealthObject can
                // come back.
                add(parcel.readParcelable<Parcelable>(MedicalEquipment::class.java.classLoader) as HealthObject)
            }
        },
        if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // The flag int lets the constructor decide whether to call Diagnosis.CREATOR or pass null.
        diagnosis.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(sourceId)
        parcel.writeString(type)
        parcel.writeString(text)
        parcel.writeString(shortText)
        // Status is the one nullable string, so the constructor reads it without !!.
        parcel.writeString(status)
        parcel.writeString(resourceType)
        period.writeToParcel(parcel, flags)
        parcel.writeString(deduplicationKey)
        // Writing the size first tells the constructor how many readParcelable calls to repeat,
        // including zero for an empty list.
        services.let { theParcels ->
            parcel.writeInt(theParcels.size)
            theParcels.forEach { parcelable ->
                parcel.writeParcelable(parcelable, flags)
            }
        }
        provider.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        organization.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
    }

    /**
     * Returning 0 declares no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Android finds the creator under the field name it
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<MedicalEquipment> {
        override fun createFromParcel(parcel: Parcel): MedicalEquipment {
            return MedicalEquipment(parcel)
        }

        override fun newArray(size: Int): Array<MedicalEquipment?> {
            return arrayOfNulls(size)
        }
    }
}
