/*
 * Declares the one getter through which a record exposes its serviced date string.
 */
package com.valdanix.ibb.models;

public interface SortableServicedDate {
    String getServicedDate();
}
