/*
 * Holds an organization's name, contact and address details plus its source and id, and presents
 * them through the Servicer and HealthObject interfaces, where name, sort name and both text forms
 * all return businessName. It can be passed between Android components as a Parcelable.
 * writeToParcel writes the fourteen strings in constructor order, and CREATOR rebuilds the object
 * by reading them back in that same order.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class Organization (
    var type: String,
    var businessName: String,
    var addressLine1: String? = null,
    var addressLine2: String? = null,
    var city: String? = null,
    var classification: String? = null,
    var fax: String? = null,
    var licenseNumber: String? = null,
    var phone: String? = null,
    var postalCode: String? = null,
    var state: String? = null,
    var taxonomy: String? = null,
    var sourceId: String,
    var id: String
) : Parcelable, Servicer, HealthObject {
    /**
     * Returns a shared constant rather than any date taken from this organization's fields.
     */
    override fun date(): String {
        return CommonConstants.beginningOfTime;
    }
    override val name: String
        get() = businessName
    override val sortName: String
        get() = businessName

    override fun resourceType(): String {
        return "ExplanationOfBenefit"
    }

    override fun shortText(): String {
        return businessName
    }

    override fun text(): String {
        return businessName
    }

    override fun type(): String {
        return type
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun id(): String {
        return id
    }

    /**
     * Keyed by id alone, so two organizations with the same id but different names or addresses
     * produce the same key.
     */
    override fun deduplicationKey(): String {
        return id
    }

    /**
     * Zero means the parcel holds no file descriptors, only strings.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Must match order in CREATOR.createFromParcel
        out.writeString(type)
        out.writeString(businessName)
        out.writeString(addressLine1)
        out.writeString(addressLine2)
        out.writeString(city)
        out.writeString(classification)
        out.writeString(fax)
        out.writeString(licenseNumber)
        out.writeString(phone)
        out.writeString(postalCode)
        out.writeString(state)
        out.writeString(taxonomy)
        out.writeString(sourceId)
        out.writeString(id)
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Organization> = object : Parcelable.Creator<Organization> {
            override fun createFromParcel(`in`: Parcel): Organization {
                // The four !! reads line up with the non-null constructor parameters type,
                // businessName, sourceId and id, so a null in any of those positions throws here.
                // Because every field is a string, reading out of order would shift values into
                // the wrong fields without any error.
                return Organization(
                    `in`.readString()!!,
                    `in`.readString()!!,
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString()!!,
                    `in`.readString()!!
                )
            }

            // Returns an array of null slots for the Parcelable framework to fill.
            override fun newArray(size: Int): Array<Organization?> {
                return arrayOfNulls(size)
            }
        }
    }
}
