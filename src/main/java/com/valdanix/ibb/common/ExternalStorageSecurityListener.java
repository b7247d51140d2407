/*
 * Receives requestExternalStorageSecurity's outcome: permission granted, or a rationale needed.
 */
package com.valdanix.ibb.common;

public interface ExternalStorageSecurityListener {

    public void externalStrorageExplainaitionRequired();

    public void externalStorageOk();
}
