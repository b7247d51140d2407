/*
 * Carries one allergy or intolerance record, made Parcelable by Parcelize, and exposes its
 * identifying fields through HealthObject so code typed against that interface can read them. Each
 * override returns the current value of the matching constructor property. Provider, organization,
 * reaction, criticality and medlineLookup may be null, while every other field must be supplied.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import com.valdanix.android.hxservices.public_models.fhirr2.Coding

@Parcelize
data class AllergyIntolerance(var id : String,
                              var sourceId: String,
                              var resourceType: String,
                              var recordedDate: String,
                              var status: String,
                              var provider: Provider?,
                              var organization: Organization?,
                              var coding: Coding,
                              var deduplicationKey: String,
                              var type: String,
                              var text: String,
                              var shortText: String,
                              var reaction: List<Reaction>?,
                              var criticality: String?,
                              var medlineLookup: MedlineLookup?) : Parcelable,HealthObject{

    override fun id(): String {
        return id
    }

    override fun sourceId(): String {
        return sourceId
    }

    override fun resourceType(): String {
        return resourceType
    }

    /**
     * The interface's generic date is taken from recordedDate, the only date this record holds.
     */
    override fun date(): String {
        return recordedDate
    }

    override fun deduplicationKey(): String {
        return deduplicationKey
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

}
