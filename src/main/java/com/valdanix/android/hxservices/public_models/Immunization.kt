/*
 * Parcelable immunization record that exposes its fields through the HealthObject accessors, so it
 * can be handled alongside other health objects. Most accessors return the matching property
 * unchanged, while date() derives its value from the period.
 */
package com.valdanix.android.hxservices.public_models

import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import kotlinx.parcelize.Parcelize

@Parcelize
data class Immunization(
    val id: String,
    val type: String,
    val status: String,
    var sourceId: String,
    var text: String,
    var period: DatePeriod,
    var shortText: String,
    var resourceType: String,
    var provider: Provider?,
    var organization: Organization?,
    var coding: Coding,
    var deduplicationKey: String,
    var medlineLookup: MedlineLookup?,
    var aCode: String? = null
) : HealthObject, Parcelable {

    // Second accessor for aCode with lower-case "code" spelling
    fun getAcode(): String? {
        return aCode
    }

    /**
     * Falls back to CommonConstants.beginningOfTime when the period has no start, so date() never
     * returns null and undated records still yield a value.
     */
    override fun date(): String {
        return period.start ?: CommonConstants.beginningOfTime
    }

    /**
     * Returns the stored key as given; it is not computed from the record's other fields.
     */
    override fun deduplicationKey(): String {
        return deduplicationKey
    }

    override fun id(): String {
        return id
    }

    override fun resourceType(): String {
        return resourceType
    }

    override fun shortText(): String {
        return shortText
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

}
