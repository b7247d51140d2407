/*
 * Callback for a clicked imaging study row, passing it and position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.ImagingStudy;

public interface ImagingStudiesLayoutListener {
    void onRowClicked(ImagingStudy imagingStudy, int position);
}
