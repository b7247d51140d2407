/*
 * Holds one healthcare provider record whose fields Gson fills from the JSON keys named in
 * @SerializedName, and exposes it through the HealthObject methods with the NPI code as its id.
 * The NPI code is the only non-null field; every other field may stay null. equals matches on the
 * NPI code first and then on names. hashCode is constant so it never contradicts that looser
 * equality. Parceling carries a single int, and the Creator rebuilds a provider from the
 * no-argument constructor.
 */
package com.valdanix.ibb.database

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.valdanix.android.hxservices.public_models.common.HealthObject
import org.apache.commons.lang3.builder.HashCodeBuilder
import java.util.Locale

class NpiProvider : HealthObject, Parcelable {

    /**
     * Non-null with an empty default, so isNumeric, id and equals use it without null checks.
     */
    @SerializedName("NPI")
    @Expose
    var npiCode: String = ""

    @SerializedName("ProviderBusinessFAX")
    @Expose
    var providerBusinessFax: String? = null

    @Expose
    var classification: String? = null

    @SerializedName("ProviderPostCode")
    @Expose
    var postalCode: String? = null

    @SerializedName("ProviderPracticeCity")
    @Expose
    var city: String? = null

    @SerializedName("ProviderPracticeState")
    @Expose
    var state: String? = null

    @SerializedName("ProviderBusinessPhone")
    @Expose
    var phone: String? = null

    @SerializedName("LegalProviderFirstName")
    @Expose
    var legalFirstName: String? = null

    @SerializedName("LegalBusinessName")
    @Expose
    var legalBusinessName: String? = null

    @SerializedName("LegalProviderCredential")
    @Expose
    var legalCredentials: String? = null

    @SerializedName("ProviderLicenceNumber1")
    @Expose
    var licenceNumber1: String? = null

    @SerializedName("LegalProviderLastName")
    @Expose
    var lastName: String? = null

    @SerializedName("ProviderPracticeFirstLocationAddress")
    @Expose
    var firstLocationAddress: String? = null

    @SerializedName("ProviderPracticeSecondLocationAddress")
    @Expose
    var secondLocationAddress: String? = null

    /**
     * equals compares this case-insensitively against "provider"; there it lets matching first and
     * last names stand in for differing NPI codes.
     */
    @SerializedName("EnumerationType")
    @Expose
    var enumerationType: String? = null

    constructor()

    constructor(
        providerBusinessFax: String?,
        npiCode: String?,
        classification: String?,
        postalCode: String?,
        city: String?,
        state: String?,
        phone: String?,
        legalFirstName: String?,
        legalBusinessName: String?,
        legalCredentials: String?,
        licenceNumber1: String?,
        lastName: String?,
        firstLocationAddress: String?,
        secondLocationAddress: String?,
        enumerationType: String?
    ) {
        this.providerBusinessFax = providerBusinessFax
        // a record without an NPI (a self-entered one) looks up as the empty code
        this.npiCode = npiCode ?: ""
        this.classification = classification
        this.postalCode = postalCode
        this.city = city
        this.state = state
        this.phone = phone
        this.legalFirstName = legalFirstName
        this.legalBusinessName = legalBusinessName
        this.legalCredentials = legalCredentials
        this.licenceNumber1 = licenceNumber1
        this.lastName = lastName
        this.firstLocationAddress = firstLocationAddress
        this.secondLocationAddress = secondLocationAddress
        this.enumerationType = enumerationType
    }

    /**
     * Sets only the NPI code and leaves every other field null; such an object still equals a full
     * record with the same code, because equals checks npiCode first.
     */
    constructor(npiCode: String) {
        this.npiCode = npiCode
    }

    /**
     * Reports whether npiCode parses as a Long: "1234567890" gives true, while "12A" throws
     * NumberFormatException and gives false. A leading sign is accepted, so "-5" gives true, and
     * digit strings past Long.MAX_VALUE fail to parse and give false.
     */
    fun isNumeric(): Boolean {
        return try {
            npiCode.toLong()
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    override fun id(): String {
        return npiCode
    }

    override fun resourceType(): String {
        return "Provider"
    }

    override fun type(): String {
        return "provider"
    }

    override fun deduplicationKey(): String {
        return ""
    }

    override fun sourceId(): String {
        return ""
    }

    override fun date(): String {
        return ""
    }

    override fun shortText(): String {
        return ""
    }

    override fun text(): String {
        return ""
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes exactly one int, so createFromParcel must read exactly one int to keep the parcel
     * position aligned.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * Two providers are equal when their NPI codes match, or when either object's enumerationType is
     * "provider" in any case and first and last names match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as NpiProvider
        // Example: A has npiCode "111", enumerationType "Provider" and names F and L; B has
        // npiCode "222", a null enumerationType and the same names. The codes differ, but A's type
        // lowercases to "provider" and both names match, so A equals B.
        return npiCode == that.npiCode
                || ((enumerationType?.lowercase(Locale.getDefault()) == "provider" || that.enumerationType?.lowercase(Locale.getDefault()) == "provider") && (legalFirstName == that.legalFirstName) && (lastName == that.lastName))
    }

    /**
     * Hashes the class name alone, so every instance shares one hash code and objects equal through
     * either branch of equals meet in a HashSet or HashMap.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder()
            .append(javaClass.name)
            .toHashCode()
    }

    /**
     * Consumes the single int and returns an object holding only the defaults of the no-argument
     * constructor.
     */
    class Creator : Parcelable.Creator<NpiProvider> {
        override fun createFromParcel(parcel: Parcel): NpiProvider {
            parcel.readInt()
            return NpiProvider()
        }

        override fun newArray(size: Int): Array<NpiProvider?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NpiProvider> = Creator()
    }

}
