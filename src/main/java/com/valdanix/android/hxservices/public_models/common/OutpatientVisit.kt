/*
 * Holds one visit's data as a HealthObject and lets it cross process boundaries as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and CREATOR.createFromParcel reads them back
 * in that same order. Each nullable nested value (organization, services) is preceded by an int
 * flag: 0 means null and 1 means present. The services list also stores its size, and each entry
 * is written with its class name so that mixed HealthObject types can be read back.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class OutpatientVisit(
    val id: String,
    var sourceId: String,
    var type: String,
    var principalDiagnosis: Diagnosis,
    var text: String,
    var shortText: String,
    var status: String?,
    var resourceType: String,
    var period: DatePeriod,
    var deduplicationKey: String,
    var provider: Provider,
    var organization: Organization?,
    var services: List<HealthObject>? = null
) : Parcelable, HealthObject {
    /**
     * When period.start is null, the visit still gets a date, the beginningOfTime constant, so
     * callers always receive a non-null value.
     */
    override fun date() = period.start ?: CommonConstants.beginningOfTime
    override fun deduplicationKey() = deduplicationKey
    override fun describeContents() = 0
    override fun id() = id
    override fun resourceType() = resourceType
    override fun shortText() = shortText
    override fun sourceId() = sourceId
    override fun text() = text
    override fun type() = type

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int
    ) {
        // The write order must match the argument order in createFromParcel exactly; inserting or
        // moving a field on one side only shifts every later read.
        with(parcel) {
            writeString(id)
            writeString(sourceId)
            writeString(type)
            principalDiagnosis.writeToParcel(parcel, flags)
            writeString(text)
            writeString(shortText)
            writeString(status)
            writeString(resourceType)
            period.writeToParcel(parcel, flags)
            writeString(deduplicationKey)
            provider.writeToParcel(parcel, flags)
            // Example: a null organization writes just 0, and a present one writes 1 followed by
            // its own fields.
            if (organization == null) {
                writeInt(0)
            } else {
                writeInt(1)
                organization!!.writeToParcel(parcel, flags)
            }

            if (services == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // An empty list writes 1 then 0, so it reads back as an empty list rather than
                // null.
                writeInt(services!!.count())
                services!!.forEach {
                    // writeParcelable stores the class name so mixed types can be read back.
                    parcel.writeParcelable(it, flags)
                }
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<OutpatientVisit> {
        /**
         * Arguments are evaluated in order, so each read consumes the next value written; the `!!`
         * reads throw if a non-null string field comes back null.
         */
        override fun createFromParcel(parcel: Parcel) = OutpatientVisit(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            Diagnosis.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString()!!,
            DatePeriod.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            Provider.CREATOR.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(
                parcel
            ),
            if (parcel.readInt() == 0) null else (0 until parcel.readInt()).map {
                // The class loader of OutpatientVisit resolves the stored class names, and each
                // result is cast to HealthObject.
                parcel.readParcelable<OutpatientVisit>(OutpatientVisit::class.java.classLoader) as HealthObject
            }
        )

        override fun newArray(size: Int) = arrayOfNulls<OutpatientVisit>(size)
    }
}
