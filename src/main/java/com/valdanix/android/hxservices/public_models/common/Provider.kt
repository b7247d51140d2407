/*
 * Provider represents a health-care provider as a HealthObject and a Servicer. It builds display
 * names from its name parts and treats same-named providers of type "provider" as equal even when
 * their ids differ. It also flattens itself to a Parcel. The Parcel constructor and writeToParcel
 * must handle the fields in the same order, with Role carried behind an int presence flag.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator

data class Provider(
    val type: String,
    var firstName: String? = null,
    var lastName: String? = null,
    var addressLine1: String? = null,
    var addressLine2: String? = null,
    var city: String? = null,
    var classification: String? = null,
    var fax: String? = null,
    var legalCredential: String? = null,
    var licenseNumber: String? = null,
    var phone: String? = null,
    var postalCode: String? = null,
    var state: String? = null,
    var taxonomyCode: String? = null,
    var sourceId: String,
    val id: String,
    val role: Role? = null

) : Parcelable, Servicer, HealthObject {
    /**
     * A null lastName gives an empty sort key rather than failing.
     */
    override val sortName: String
        get() = lastName ?: ""

    /**
     * Unlike providerName, this fills the template directly and appends the credential only when
     * it is non-null, so first "Ann", last "Lee", credential "MD" gives "Ann Lee, MD".
     */
    override val name: String
        get() = if (legalCredential != null)
                "$firstName $lastName, $legalCredential"
                else "$firstName $lastName"

    /**
     * text and shortText both return providerName, so there is no separate short form.
     */
    override fun text(): String {
        return providerName
    }

    override fun shortText(): String {
        return providerName
    }

    /**
     * Providers carry no date of their own, so every one reports the shared
     * CommonConstants.beginningOfTime value.
     */
    override fun date(): String {
        return CommonConstants.beginningOfTime
    }

    /**
     * Equality is looser than id alone: two "provider" entries with the same first and last name
     * are equal even with different ids, so hashCode rests on neither id nor names and is constant.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other == null || javaClass != other.javaClass) return false
        // Example: ids "p1" and "p2", both of type "provider" and both named Ann Lee, give a false
        // second clause, so the result is true. With any other type the result is false. Equal ids
        // always compare equal, whatever else differs.
        other as Provider
        // Providers with different ids still match when both are of type "provider" with the same names
        return if (id != other.id && (type != "provider" ||
            firstName != other.firstName || lastName != other.lastName)) false
        else true
    }

    override fun hashCode(): Int {
        // A hash consistent with equals would have to ignore both id and names, so every Provider
        // shares one value and hash-based collections decide matches through equals.
        return 0
    }

    val providerName: String
        get() {
            val sb = StringBuilder()
            // "N/A" is returned only when all three parts are null; empty strings skip this
            // branch.
            if (lastName == null && firstName == null && legalCredential == null) {
                return "N/A"
            } else {
                // A last name with no first name is returned alone, dropping any credential: first
                // null, last "Lee", credential "MD" gives "Lee".
                if (lastName?.isNotEmpty() == true && firstName.isNullOrEmpty()) {
                    return lastName!!
                } else {
                    // Reached when the first name is missing and the last name is null or empty,
                    // for example when only credential "MD" is set, which yields an empty string.
                    if (firstName.isNullOrEmpty())  return sb.toString()
                    sb.append(firstName)
                    if (lastName?.isNotEmpty() == true) sb.append(" $lastName")
                    // Full form: "Ann", "Lee", "MD" gives "Ann Lee, MD", and an empty last name
                    // gives "Ann, MD".
                    if (!legalCredential.isNullOrEmpty()) sb .append(", $legalCredential")
                    return sb.toString()
                }
            }
        }
    /**
     * Deduplication keys on id alone, so two same-named providers that equals treats as one still
     * produce different keys.
     */
    override fun deduplicationKey(): String {
        return id
    }

    override fun id(): String {
        return id
    }

    override fun resourceType(): String {
        return "ExplanationOfBenefit"
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun type(): String {
        return type
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null type, sourceId or id
     * makes the !! throw NullPointerException, and role is read only when the preceding int flag
     * is nonzero.
     */
    internal constructor(parcel: Parcel) : this(
        type = parcel.readString()!!,
        firstName = parcel.readString(),
        lastName = parcel.readString(),
        addressLine1 = parcel.readString(),
        addressLine2 = parcel.readString(),
        city = parcel.readString(),
        classification = parcel.readString(),
        fax = parcel.readString(),
        legalCredential = parcel.readString(),
        licenseNumber = parcel.readString(),
        phone = parcel.readString(),
        postalCode = parcel.readString(),
        state = parcel.readString(),
        taxonomyCode = parcel.readString(),
        sourceId = parcel.readString()!!,
        id = parcel.readString()!!,
        role = if (parcel.readInt() == 0) null else Role.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.type)
        out.writeString(this.firstName)
        out.writeString(this.lastName)
        out.writeString(this.addressLine1)
        out.writeString(this.addressLine2)
        out.writeString(this.city)
        out.writeString(this.classification)
        out.writeString(this.fax)
        out.writeString(this.legalCredential)
        out.writeString(this.licenseNumber)
        out.writeString(this.phone)
        out.writeString(this.postalCode)
        out.writeString(this.state)
        out.writeString(this.taxonomyCode)
        out.writeString(this.sourceId)
        out.writeString(this.id)
        // The 0/1 flag tells the reader whether Role fields follow, since Role writes its strings
        // inline with no null marker of its own.
        if (this.role == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            this.role.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Creator<Provider> = object : Creator<Provider> {
            override fun createFromParcel(parcel: Parcel): Provider {
                return Provider(parcel)
            }

            override fun newArray(size: Int): Array<Provider?> {
                return arrayOfNulls(size)
            }
        }
    }
}
