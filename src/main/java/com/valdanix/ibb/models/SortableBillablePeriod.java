/*
 * Declares the one getter through which a record exposes its BillablePeriod.
 */
package com.valdanix.ibb.models;

import com.valdanix.ibb.api.models.eob.BillablePeriod;

public interface SortableBillablePeriod {
    BillablePeriod getBillablePeriod();
}
