package com.valdanix.android.hxservices.public_models.common

import android.os.Parcelable

// HealthObject holds the common data types across all sources.
interface HealthObject : Parcelable {
    // The activity date for this object
    fun date(): String

    // Return the internal ID associated with this health object
    fun id(): String

    // A deduplication key specific to this type as it appears in the source.
    fun deduplicationKey(): String

    // The resource type from which this data came
    fun resourceType(): String

    // Shortened short text - should only be used when nothing else is available
    fun shortText(): String

    // Returns the identifier of the source from which this data came
    fun sourceId(): String

    // Text which shows up as the record object when presented
    fun text(): String

    // Returns the type descriptor of the object.
    fun type(): String
}
