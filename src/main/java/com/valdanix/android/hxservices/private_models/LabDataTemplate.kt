/*
 * Wraps the list of panel templates that make up lab data.
 */
package com.valdanix.android.hxservices.private_models

data class LabDataTemplate(val panelsTemplate:List<PanelTemplate>) {
}
