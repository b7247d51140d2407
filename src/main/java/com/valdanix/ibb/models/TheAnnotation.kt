package com.valdanix.ibb.models

/**
 * private is a modifier keyword in Kotlin, so it is written in backticks.
 */
interface TheAnnotation {
    fun type(): String
    fun inError(): Boolean
    fun id(): String
    fun deduplicationKey(): String
    fun `private`(): Boolean
}
