/*
 * Mutable annotation record whose methods return its properties to meet TheAnnotation, and
 * subclasses pass their own type.
 */
package com.valdanix.ibb.models

open class IbbBaseAnnotation(
        var id: String,
        var deduplicationKey: String,
        var inError: Boolean = false,
        var `private`: Boolean = false,
        var type: String = "base",
) : TheAnnotation {

    override fun deduplicationKey(): String {
        return deduplicationKey
    }

    override fun id(): String {
        return id
    }

    override fun inError(): Boolean {
        return inError
    }

    override fun `private`(): Boolean {
        return `private`
    }

    override fun type(): String {
        return type
    }

    /**
     * Two annotations are equal only if they have the exact same runtime class and the same id;
     * the flags, type and deduplicationKey are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as IbbBaseAnnotation

        if (id != other.id) return false

        return true
    }

    /**
     * The hash uses id alone, which matches equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

}
