package com.valdanix.ibb.models

/**
 * private_ carries a trailing underscore because private is a reserved word in Kotlin.
 */
interface TheAnnotation {
    fun type(): String
    fun inError(): Boolean
    fun id(): String
    fun deduplicationKey(): String
    fun private_(): Boolean
}
