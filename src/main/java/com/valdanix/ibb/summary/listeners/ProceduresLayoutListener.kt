/*
 * Callback contract through which a procedures layout reports the tapped procedure and its row.
 */
package com.valdanix.ibb.summary.listeners

import com.valdanix.ibb.api.models.HxProcedure

interface ProceduresLayoutListener {
    fun onRowClicked(procedure: HxProcedure, row: Int)
}
