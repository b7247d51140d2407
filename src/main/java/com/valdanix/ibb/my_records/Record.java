/*
 * Marker interface that declares no members for implementers.
 */
package com.valdanix.ibb.my_records;

public interface Record {
}
