/*
 * Identifier with type, system, value and an optional display string.
 */
package com.valdanix.android.hxservices.public_models

data class NpiObj(val type: String, val system: String, val value: String, val display: String? = null) {
    /**
     * Equality and hashCode use only value, so objects that differ only in type, system or display
     * are equal, and instances of different runtime classes never are.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NpiObj
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
