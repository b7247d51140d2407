/*
 * One test sets a lab report template, decodes three observations with createHealthObject, adds
 * template data to each, and then builds panels and date groups from api.healthData. The template,
 * not the order of the input, decides the panel order, the order of codes within a panel, the
 * reference ranges and the descriptions. A vital-sign observation built the same way is used to
 * check the lab predicate.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.PanelType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Observations decoded by the backend, placed by the lab template, grouped into panels and dates. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LabPanelsTest {

    /**
     * Metabolic is listed first, and within Lipids 2093-3 comes before 2571-8; only cholesterol
     * has a range.
     */
    private val template = """{"panelsTemplate":[
        {"type":"metabolic_panel","title":"Metabolic","loincCodes":[{"id":"2345-7","description":"Glucose","ranges":[]}]},
        {"type":"lipid_and_cardiovascular_risk_panel","title":"Lipids","loincCodes":[
          {"id":"2093-3","description":"Cholesterol","ranges":[{"low":{"dValue":0.0,"unit":"mg/dL","type":1},"high":{"dValue":200.0,"unit":"mg/dL","type":1}}]},
          {"id":"2571-8","description":"Triglyceride","ranges":[]}]}]}"""

    /**
     * hxLoincId is "HX" followed by the LOINC code, so 2571-8 gives HX2571-8, the id looked up
     * further down.
     */
    private fun obs(id: String, loinc: String, subType: String, date: String) = JSONObject()
        .put("type", "observation").put("id", id).put("resourceType", "Observation").put("status", "final")
        .put("loincId", loinc).put("hxLoincId", "HX$loinc").put("subType", subType)
        .put("date", date).put("truncatedDate", date).put("text", loinc).put("shortText", loinc)
        .put("deduplicationKey", loinc).put("sourceId", "src1")

    @Test
    fun templateOrdersPanelsAndDates() {
        val api = Api()
        // The template is set before decoding, because adding template data to each observation
        // reads it.
        api.setLabReportTemplate(template)
        val input = JSONObject().put("healthObjects", org.json.JSONArray()
            .put(obs("o1", "2571-8", "lipid_and_cardiovascular_risk_panel", "2024-01-05"))
            .put(obs("o2", "2093-3", "lipid_and_cardiovascular_risk_panel", "2024-01-05"))
            .put(obs("o3", "2345-7", "metabolic_panel", "2023-06-01")))
        val decoded = api.createHealthObject(input).healthObjects.map { it as Observation }
        assertEquals(3, decoded.size)
        // healthData is read next, only after every decoded observation has had its template data
        // added.
        decoded.forEach { api.addTemplateDataToObservation(it.id, it, null) }

        val observations = api.healthData.healthObjects.map { it as Observation }
        val panels = api.buildHxPanels(observations)
        // template order, not PanelType order
        assertEquals(listOf("metabolic_panel", "lipid_and_cardiovascular_risk_panel"), panels.map { it.type })
        val lipids = panels[1]
        assertEquals("Lipids", lipids.title)
        // o1 (2571-8) was put in before o2 (2093-3), but the template lists 2093-3 first, so o2
        // leads.
        assertEquals(listOf("2093-3", "2571-8"), lipids.observations.map { it.loincId })
        // The single cholesterol range comes from the template.
        assertEquals(1, lipids.observations[0].referenceRanges!!.size)
        // No observation has the hematology type, so there is no panel to return.
        assertNull(api.getHxPanel(PanelType.hematology_panel, observations))

        val byDate = api.buildObservationsByDate(lipids.observations + panels[0].observations)
        // Dates run newest first: 2024-01-05 before 2023-06-01.
        assertEquals(listOf("2024-01-05", "2023-06-01"), byDate.map { it.date })
        // Within a date, the order of the list passed in is kept, and that list already has o2
        // first.
        assertEquals(listOf("o2", "o1"), byDate[0].observations!!.map { it.id })
        // The description comes from the template entry for 2571-8.
        assertEquals("Triglyceride", api.getHxLoinc("HX2571-8")!!.description)

        val vital = api.createHealthObject(JSONObject().put("healthObjects", org.json.JSONArray()
            .put(obs("v1", "8480-6", "vital_signs", "2024-01-05")))).healthObjects[0] as Observation
        // HasLabDataIsMatch works as a predicate here: o1, a lipid-panel observation, gives true,
        // and v1, typed vital_signs, gives false.
        assertEquals(listOf(true, false), listOf(decoded[0], vital).map(HasLabDataIsMatch))
    }
}
