/*
 * Immutable value pairing two ints, container and icon, with a PanelType.
 */
package com.valdanix.ibb.summary.lab_results

import com.valdanix.android.hxservices.public_models.common.PanelType

internal data class PanelData(
    val container: Int,
    val icon: Int,
    val panelType: PanelType
)
