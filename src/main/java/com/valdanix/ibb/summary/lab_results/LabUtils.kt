/*
 * Helpers for the lab screens that read the health data held by Api's data manager: panel titles
 * that have dated results, observation counts per panel type, the lab entries behind a titled
 * panel, and whether any observation or vital-sign observation exists. Two sources are read:
 * hxHealthData, whose resources hold prebuilt panels and lab entries, and data.healthData, whose
 * raw health objects are filtered by type. The class keeps no state, and the methods that read
 * hxHealthData return an empty collection when it is null.
 */
package com.valdanix.ibb.summary.lab_results

import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.labs.AllPanelObservation
import com.valdanix.android.hxservices.labs.LabEntry
import com.valdanix.android.hxservices.labs.Panel
import com.valdanix.android.hxservices.labs.PanelDate
import com.valdanix.android.hxservices.labs.PreferredObservation
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.ibb.api.Api
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

open class LabUtils {
    /**
     * Titles are kept in panel order, duplicates included, and only for panels whose panelDates
     * list is non-null and non-empty.
     */
    fun getPanelTitlesList(api: Api): ArrayList<String> {
        val panelTitle: ArrayList<String> = ArrayList()

        if (api.dataManager.hxHealthData == null) {
            return panelTitle
        }
        val panels: List<Panel>? = api.dataManager.hxHealthData!!.resources.labData.allPanels
        if (panels != null) {
            for (panel in panels) {
                if (panel.panelDates != null && panel.panelDates?.isNotEmpty() == true) {
                    panelTitle.add(panel.title)
                }
            }
        }
        return panelTitle
    }

    fun getPanelMap(api: Api): HashMap<String, Int> {
        val map: HashMap<String, Int> = HashMap()
        // HxServices rebuilds the observations into panels, and each panel's type maps to its
        // observation count, so a later panel of the same type overwrites the earlier count.
        val observations = api.dataManager.data.healthData.healthObjects.filter { o -> o.type() == "observation" }
        if (observations.isEmpty()) {
            return map
        }
        val panels = HxServices.api.buildHxPanels(observations.toMutableList() as MutableList<Observation>)
        panels.forEach { panel ->
            map[panel.type] = panel.observations.size
        }
        return map
    }

    fun getLabEntries(api: Api, title: String): HashMap<String, LabEntry> {
        val labEntriesMap: HashMap<String, LabEntry> = HashMap()

        val allPanelObservations = ArrayList<AllPanelObservation>()
        val preferredObservations = ArrayList<PreferredObservation>()
        val labEntriesList = ArrayList<LabEntry>()
        val panelDates = ArrayList<PanelDate>()

        if (api.dataManager.hxHealthData == null) {
            return labEntriesMap
        }

        val panels: List<Panel>? = api.dataManager.hxHealthData!!.resources.labData.allPanels
        if (panels != null) {
            for (panel in panels) {
                // Matching is by substring, so a title contained in several panel titles gathers
                // the dates of all of them.
                if (panel.title.contains(title)) {
                    panel.panelDates?.let { panelDates.addAll(it) }
                }
            }
        }
        for (panelDate in panelDates) {
            panelDate.observations?.let { allPanelObservations.addAll(it) }
        }
        for (allPanelObservation in allPanelObservations) {
            // Each panel observation is cast to PreferredObservation, and its id is what links it
            // to the lab entries below.
            val preferredObservation = allPanelObservation.preferredObservation as PreferredObservation
            preferredObservations.add(preferredObservation)
        }

        val labEntries: List<LabEntry>? = api.dataManager.hxHealthData!!.resources.labData.labEntries
        if (labEntries != null) {
            for (labEntry in labEntries) {
                for (preferredObservation in preferredObservations) {
                    // An entry is kept when its id contains a preferred observation id; the map is
                    // keyed by entry id, so an entry matched by several observations appears only
                    // once.
                    if (labEntry.id.contains(preferredObservation.id)) {
                        labEntriesMap[labEntry.id] = labEntry
                        if (!labEntriesList.contains(labEntry)) {
                            labEntriesList.add(labEntry)
                        }
                    }
                }
            }
        }
        return labEntriesMap
    }

    fun isThereLabData(api: Api): Boolean {
        val observations = api.dataManager.data.healthData.healthObjects.filter { o -> o.type() == "observation" }
        return observations.isNotEmpty()
    }

    fun isThereVitalSignsData(api: Api): Boolean {
        val observations = api.dataManager.data.healthData.healthObjects.filter { o -> o.type() == "observation" }
        if (observations.isEmpty()) {
            return false
        }
        // Returns true at the first observation whose subType is vital_signs, and false when none
        // matches.
        observations.forEachIndexed { index, o ->
            if ((o as Observation).subType == "vital_signs") {
                return index != -1
            }
        }
        return false
    }

    fun sanitize(name: String): String {
        // Only space characters are removed and the rest is lowercased in the default locale, so
        // "Lipid Panel" becomes "lipidpanel"; tabs and other whitespace stay.
        return name.replace(" ".toRegex(), "").lowercase(Locale.getDefault())
    }
}
