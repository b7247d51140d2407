/*
 * Parcelable group of health objects under a type label, and the type alone decides its identity.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Panel(
        var type: String,
        var title: String? = null,
        var items: List<HealthObject>? = null) :
    Parcelable {

    init {
        // never leave the item list unset
        if (items == null) items = ArrayList()
    }

    /**
     * Equality and hash use only type, so panels with the same type but different titles or items
     * compare equal, and a set keeps just one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val other = other as Panel
        return type == other.type
    }

    override fun hashCode(): Int {
        return type.hashCode()
    }

    override fun toString(): String {
        return "Panel(type=$type, title=$title, items=$items)"
    }


}
