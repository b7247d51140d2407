/*
 * Callback for a clicked diagnostic test row, passing the test and position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.DiagnosticTest;

public interface DiagnosticsTestsLayoutListener {
    void onRowClicked(DiagnosticTest diagnosticTest, int position);
}
