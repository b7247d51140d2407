/*
 * Declares the one getter through which a record exposes its ServicedPeriod.
 */
package com.valdanix.ibb.models;

import com.valdanix.ibb.api.models.eob.ServicedPeriod;

public interface SortableServicedPeriod {
    ServicedPeriod getServicedPeriod();
}
