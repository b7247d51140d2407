/*
 * Carries one service record with its diagnoses, coding, period and optional provider and
 * organization, and moves it across Android Parcels. The HealthObject accessors return stored
 * fields, except date, which needs a fallback. writeToParcel flattens the fields in one fixed
 * order, flagging each nullable object 0 or 1, and Creator.createFromParcel reads them back in
 * exactly that order, so any field change must be made in both.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

import com.valdanix.android.hxservices.public_models.fhirr2.Coding

data class Service(
	var id: String,
	var sourceId: String,
	var principalDiagnosis: Diagnosis?,
	var admittingDiagnosis: Diagnosis?,
	var otherDiagnosis: List<Diagnosis>?,

    var resourceType: String,
    var text: String,
    var shortText: String,
    var period: DatePeriod,
    var status: String? = null,
    var coding: Coding,

	var type: String,

	var deduplicationKey: String,

	var provider: Provider?,
	var organization: Organization?
) : Parcelable, HealthObject {

	/**
	 * Falls back to CommonConstants.beginningOfTime when the period has no start, so the date is
	 * never null.
	 */
	override fun date(): String {
		return this.period.start ?: CommonConstants.beginningOfTime
	}

	override fun id(): String {
		return this.id
	}

	override fun sourceId(): String {
		return this.sourceId
	}

	override fun resourceType(): String {
		return this.resourceType
	}

	override fun deduplicationKey(): String {
		return this.deduplicationKey
	}

	override fun text(): String {
		return this.text
	}

	override fun shortText(): String {
		return this.shortText
	}

	override fun type(): String {
		return this.type
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(this.id)
		parcel.writeString(this.sourceId)

		// Flag 0 means null with nothing following; 1 means the object's parcel data follows.
		if (this.principalDiagnosis == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			this.principalDiagnosis!!.writeToParcel(parcel, flags)
		}


		if (this.admittingDiagnosis == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			this.admittingDiagnosis!!.writeToParcel(parcel, flags)
		}


		// Flag then count keep null and empty distinct: null writes 0, empty writes 1 then 0, and
		// two diagnoses write 1, 2, then both bodies.
		if (this.otherDiagnosis == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(this.otherDiagnosis!!.size)
			this.otherDiagnosis!!.forEach {
				it.writeToParcel(parcel, flags)
			}
		}

		parcel.writeString(this.resourceType)
		parcel.writeString(this.text)
		parcel.writeString(this.shortText)
		this.period.writeToParcel(parcel, flags)
		parcel.writeString(this.status)
		this.coding.writeToParcel(parcel, flags)

		parcel.writeString(this.type)

		parcel.writeString(this.deduplicationKey)

		if (this.provider == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			this.provider!!.writeToParcel(parcel, flags)
		}


		if (this.organization == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			this.organization!!.writeToParcel(parcel, flags)
		}
	}

	class Creator : Parcelable.Creator<Service> {
		override fun createFromParcel(parcel: Parcel): Service {

			// Kotlin evaluates these arguments left to right, so the reads consume the parcel in
			// write order; !! holds because those strings are written non-null.
			return Service(
				parcel.readString()!!,
				parcel.readString()!!,
				if (parcel.readInt() == 0) null else Diagnosis.CREATOR.createFromParcel(parcel),
				if (parcel.readInt() == 0) null else Diagnosis.CREATOR.createFromParcel(parcel),
				if (parcel.readInt() == 0) null else
					mutableListOf<Diagnosis>().apply {
						// The count is read once, when the range is built, before any Diagnosis is
						// read.
						for (i in 0 until parcel.readInt()) {
							this.add(Diagnosis.CREATOR.createFromParcel(parcel))
						}
					},
			    parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
				DatePeriod.CREATOR.createFromParcel(parcel),
                parcel.readString(),
				Coding.CREATOR.createFromParcel(parcel),
				parcel.readString()!!,
				parcel.readString()!!,

				if (parcel.readInt() == 0) null else Provider.CREATOR.createFromParcel(parcel),
				if (parcel.readInt() == 0) null else Organization.CREATOR.createFromParcel(parcel))
		}

		override fun newArray(size: Int): Array<Service?> {
			return arrayOfNulls(size)
		}
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Service> = Creator()
	}
}
