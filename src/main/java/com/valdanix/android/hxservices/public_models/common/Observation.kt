/*
 * Observation holds one health observation (its codes, texts, dates, interpretation, reference
 * ranges, measured values and component values) and makes it available through the HealthObject
 * accessors. Its constructor properties carry Gson's @Expose marker. writeToParcel writes every
 * property in a fixed order, and Creator.createFromParcel reads them back in exactly that order to
 * rebuild the object. Each nullable nested object or list is preceded by a 0/1 presence flag, and
 * each list also by its size. The companion's CREATOR exposes the Creator under the static name
 * Android's Parcelable mechanism expects.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.valdanix.android.hxservices.labs.MetaData
import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.android.hxservices.public_models.ComponentValues
import com.valdanix.android.hxservices.public_models.labs.Interpretation
import com.valdanix.android.hxservices.public_models.labs.ReferenceRange

/**
 * createFromParcel calls this constructor with positional arguments, so reordering parameters here
 * means reordering that call too; componentValues defaults to null so callers may omit it.
 */
data class Observation (
    @Expose val id: String,
    @Expose val type: String,
    @Expose val subType: String,
    @Expose var position: Int,
    @Expose val loincId: String,
    @Expose val hxLoincId: String,
    @Expose var text: String,
    @Expose var shortText: String,
    @Expose var sourceId: String,
    @Expose var status: String?,
    @Expose var date: String,
    @Expose var truncatedDate: String,
    @Expose var deduplicationKey: String,
    @Expose var resourceType: String,
    @Expose var interpretation: Interpretation?,
    @Expose var referenceRanges: List<ReferenceRange>?,
    @Expose var metaData: MetaData?,
    @Expose var issuedDate: String?,
    @Expose var values: List<ValueQuantity>?,
    @Expose var medlineLookup: MedlineLookup?,
    @Expose var componentValues: List<ComponentValues>? = null) :
HealthObject,
    Parcelable {

    private var TAG: String = "Observation"

    /**
     * The HealthObject overrides below each return the matching stored property unchanged.
     */
    override fun deduplicationKey(): String {
        return deduplicationKey
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun text(): String {
        return text
    }

    override fun type(): String {
        return type
    }

    override fun date(): String {
        return date
    }

    override fun id(): String {
        return id
    }

    override fun shortText(): String {
        return shortText
    }

    override fun resourceType(): String {
        return resourceType
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The sequence of writes here is the parcel format: every step must match, in position and
     * type, the corresponding read in Creator.createFromParcel, or all later fields are read from
     * the wrong bytes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(type)
        dest.writeString(subType)
        dest.writeInt(position)
        dest.writeString(loincId)
        dest.writeString(hxLoincId)
        dest.writeString(text)
        dest.writeString(shortText)
        dest.writeString(sourceId)
        dest.writeString(status)
        dest.writeString(date)
        dest.writeString(truncatedDate)
        dest.writeString(deduplicationKey)
        dest.writeString(resourceType)
        // Presence flag: 0 means null and nothing more follows, 1 means the nested object's own
        // writeToParcel output follows without a class name, so the reader must call
        // Interpretation.CREATOR directly.
        if (interpretation == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            interpretation?.writeToParcel(dest, flags)
        }
        if (referenceRanges == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // For two reference ranges the stream gets 1, then 2, then two writeParcelable records
            // that each carry a class name.
            dest.writeInt(referenceRanges!!.size)
            referenceRanges?.forEach {
                dest.writeParcelable(it, flags)
            }
        }
        if (metaData == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            metaData?.writeToParcel(dest, flags)
        }
        // Nullable strings such as status and issuedDate are written directly because
        // Parcel.writeString accepts null.
        dest.writeString(issuedDate)
        if (values == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(values!!.size)
            // Values are written with writeToParcel rather than writeParcelable, so no class name
            // precedes them and the reader uses ValueQuantity.CREATOR instead of readParcelable.
            values?.forEach {
                it.writeToParcel(dest, flags)
            }
        }
        if (medlineLookup == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            medlineLookup?.writeToParcel(dest, flags)
        }
        if (componentValues == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(componentValues!!.size)
            componentValues?.forEach {
                dest.writeParcelable(it, flags)
            }
        }
    }

    class Creator: Parcelable.Creator<Observation> {
        override fun createFromParcel(source: Parcel): Observation {
            // The !! asserts that these strings were written non-null; a null read here throws
            // NullPointerException.
            val id = source.readString()!!
            val type = source.readString()!!
            val subType = source.readString()!!
            val position = source.readInt()
            val loincId = source.readString()!!
            val hxLoincId = source.readString()!!
            val text = source.readString()!!
            val shortText = source.readString()!!
            val sourceId = source.readString()!!
            val status = source.readString()
            val date = source.readString()!!
            val truncatedDate = source.readString()!!
            val deduplicationKey = source.readString()!!
            val resourceType = source.readString()!!
            // On flag 1 the nested creator consumes exactly the bytes its writeToParcel produced,
            // leaving the stream positioned at the next flag.
            val interpretation = if (source.readInt() == 0) null else Interpretation.CREATOR.createFromParcel(source)
            val referenceRanges = if (source.readInt() == 0) null else {
                val len = source.readInt()
                val referenceRanges = ArrayList<ReferenceRange>(len)
                // When len is 0 the range 1..len is empty, giving an empty list, which stays
                // distinct from the null produced by a 0 flag.
                for (i in 1..len) {
                    // readParcelable needs a class loader to resolve the class name that
                    // writeParcelable stored; Observation's own loader is used.
                    referenceRanges.add(source.readParcelable<ReferenceRange>(Observation::class.java.classLoader)!!)
                }
                referenceRanges
            }
            val metaData = if (source.readInt() == 0) null else MetaData.CREATOR.createFromParcel(source)
            val issuedDate = source.readString()
            val values = if (source.readInt() == 0) null else {
                val len = source.readInt()
                val values = ArrayList<ValueQuantity>(len)
                for (i in 1..len) {
                    values.add(ValueQuantity.CREATOR.createFromParcel(source))
                }
                values
            }
            val medlineLookup = if (source.readInt() == 0) null else MedlineLookup.CREATOR.createFromParcel(source)
            val componentValues = if (source.readInt() == 0) null else {
                val len = source.readInt()
                val componentValue = ArrayList<ComponentValues>(len)
                for (i in 1..len) {
                    componentValue.add(source.readParcelable<ComponentValues>(Observation::class.java.classLoader)!!)
                }
                componentValue
            }
            // Arguments follow the constructor's parameter order exactly.
            return Observation(id, type, subType, position, loincId, hxLoincId, text, shortText, sourceId, status,
                date, truncatedDate, deduplicationKey, resourceType, interpretation, referenceRanges, metaData, issuedDate,
                values, medlineLookup, componentValues)
        }

        /**
         * Required by Parcelable.Creator for building arrays; the slots start as null.
         */
        override fun newArray(size: Int): Array<Observation?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Observation> = Creator()
    }
}
