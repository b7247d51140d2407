/*
 * Holds one visit record as a parcelable value that answers the HealthObject accessors by
 * returning its own fields. Equality and hashing are keyed on id, so two visits with the same id
 * count as one, whatever their other fields hold.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class HxErVisit(
    var id: String,
    var deduplicationKey: String,
    var type: String,
    var sourceId: String,
    var text: String,
    var shortText: String,
    var resourceType: String,
    var period: DatePeriod,
    var provider: Provider,
    var organization: Organization? = null,
    var principalDiagnosis: Diagnosis? = null,
    var admittingDiagnosis: Diagnosis? = null,
    val otherDiagnosis: List<Diagnosis>? = null,
    var services: List<HealthObject>? = null,
) : Parcelable, HealthObject {
    /**
     * A visit whose period has no start reports CommonConstants.beginningOfTime, so date() never
     * returns null.
     */
    override fun date() = period.start ?: CommonConstants.beginningOfTime

    // Visits are equal by id; only when both ids are missing is the period compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so null or an object of any other type returns
        // false.
        if (javaClass != other?.javaClass) return false

        other as HxErVisit

        if (id == null) {
            if (other.id == null) {
                if (id != other.id || period.start != other.period.start || period.end != other.period.end) return false
            } else {
                return false
            }
        } else {
            if (id != other.id) return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Starts from the id's hash, so visits that equals() treats as the same by id get the same
        // hash code.
        var result = id.hashCode()
        if (id == null) {
            result += period.start?.hashCode() ?: 0
            result += period.end?.hashCode() ?: 0
        }

        return result
    }

    override fun deduplicationKey() = deduplicationKey

    override fun describeContents() = 0

    override fun id() = id

    override fun resourceType() = resourceType

    override fun shortText() = shortText

    override fun sourceId() = sourceId

    override fun text() = text

    override fun type() = type
}
