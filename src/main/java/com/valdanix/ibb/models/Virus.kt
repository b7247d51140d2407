/*
 * Records an id with lastSeen (-1 by default) and count; equality and hashing use only id, and
 * equals also requires the same runtime class.
 */
package com.valdanix.ibb.models

open class Virus(var id: String,
                 var lastSeen: Long = -1,
                 var count : Int = 0 ) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return if (other == null || javaClass != other.javaClass) false else id == (other as Virus).id
    }
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
