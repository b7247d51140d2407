/*
 * Callback for a clicked provider row, passing the provider, its NpiProvider record and position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.Provider;

public interface ProvidersLayoutListener {
    void onRowClicked(Provider provider, NpiProvider npiProvider, int position);
}
