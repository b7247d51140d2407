/*
 * Declares an internal exception type that carries no message or cause.
 */
package com.valdanix

internal class ExecuteException: Exception() {
}
