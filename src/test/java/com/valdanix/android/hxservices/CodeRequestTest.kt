/*
 * Tests cover how parsers and handlers fill two shared JSON objects on an Api. One is the "codes"
 * map in internalDataManager, keyed by resource id, which holds the codes to resolve. The other is
 * the "healthObjects" array in dataManager, which holds the parsed records. Resources without an
 * id add nothing to either, and clearCache empties both. Further tests cover the unknown-codes
 * pre-parsers for claims, provider factories that give null for a provider without a last name,
 * the care-service id a provider takes from its Api, and how a coding system maps to a standard
 * name.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.common.Provider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The code-resolution request (internalDataManager) that a VA bundle produces. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CodeRequestTest {

    /**
     * Two resources with different coding systems, SNOMED for the condition and RxNorm for the
     * medication, so the code request is checked for more than one kind of resource.
     */
    private val bundle = """
        {"resourceType":"Bundle","entry":[
          {"resource":{"resourceType":"Condition","id":"c1","clinicalStatus":"active","onsetDateTime":"2021-03-04T10:00:00Z",
            "code":{"coding":[{"system":"http://snomed.info/sct","code":"44054006","display":"Diabetes"}],"text":"Diabetes"}}},
          {"resource":{"resourceType":"MedicationRequest","id":"m1",
            "medicationCodeableConcept":{"coding":[{"system":"http://www.nlm.nih.gov/research/umls/rxnorm","code":"860975"}]}}}
        ]}""".trimIndent()

    @Test
    fun vaBundleFillsTheCodeRequest() {
        val api = Api()
        // The parser fills this map, keyed by resource id, alongside the code request.
        val originalMap = LinkedHashMap<String, JSONObject>()
        val entries = JSONObject(bundle).getJSONArray("entry")
        FhirR2Parser(ProgressListener.keyVa, api).parseEntriesIntoCommonHealthCareObjects(LinkEntries(JSONArray(), entries), originalMap)

        val codes = api.internalDataManager.getJSONObject("codes")
        // There is one code entry per resource, keyed by the resource id whatever its type.
        assertEquals(setOf("c1", "m1"), codes.keys().asSequence().toSet())
        val condition = codes.getJSONObject("c1")
        // The condition entry carries a type hint and keeps the resource's code object under
        // "code", with its coding array in order.
        assertEquals("condition", condition.getString("type_hint"))
        assertEquals("44054006", condition.getJSONObject("code").getJSONArray("coding").getJSONObject(0).getString("code"))
        assertEquals("860975", codes.getJSONObject("m1").getJSONObject("code").getJSONArray("coding").getJSONObject(0).getString("code"))
        assertEquals(setOf("c1", "m1"), originalMap.keys)
        // Each of the two resources also yields one health object.
        assertEquals(2, api.dataManager.getJSONArray("healthObjects").length())

        // clearCache empties the code map and the health objects on the same Api, so a later parse
        // starts from nothing.
        api.clearCache()
        assertTrue(api.internalDataManager.getJSONObject("codes").length() == 0)
        assertEquals(0, api.dataManager.getJSONArray("healthObjects").length())
    }

    @Test
    fun claimItemServiceGoesIntoTheCodeRequest() {
        // The diagnosis and the item both have sequence 1, so the test shows the item's entry does
        // not take over the diagnosis entry.
        val eob = JSONObject("""{"resourceType":"ExplanationOfBenefit","id":"e1",
            "diagnosis":[{"sequence":1,"diagnosisCodeableConcept":{"coding":[{"system":"http://hl7.org/fhir/sid/icd-10","code":"E119"}]}}],
            "item":[{"sequence":1,"service":{"coding":[{"system":"https://bluebutton.cms.gov/resources/codesystem/hcpcs","code":"99213"}]}}]}""")
        // Each pre-parser writes into the "codes" object of the lookup it is given, so each starts
        // with an empty one.
        val hpLookup = JSONObject().put("codes", JSONObject())
        com.valdanix.android.hxservices.hp.preparsing.UnknownCodesPreParser(Api())
            .addUnknownCodes(eob, LinkedHashMap(), hpLookup, "e1", mutableListOf(), JSONObject())
        val medicareLookup = JSONObject().put("codes", JSONObject())
        com.valdanix.android.hxservices.medicare.preparsing.UnknownCodesPreParser(Api())
            .addUnknownCodes(eob, LinkedHashMap(), medicareLookup, "e1", mutableListOf(), JSONObject())

        for (lookup in listOf(hpLookup, medicareLookup)) {
            // The item's key is built from the claim id and the item sequence: e1 and 1 give
            // e1_unknown_seq_1.
            val service = lookup.getJSONObject("codes").getJSONObject("e1_unknown_seq_1")
            assertEquals("99213", service.getJSONArray("coding").getJSONObject(0).getString("code"))
        }
        // the diagnosis of the same sequence keeps its own entry
        assertEquals(2, medicareLookup.getJSONObject("codes").length())
        // The hp pre-parser gives the same count of two entries as the medicare one.
        assertEquals(2, hpLookup.getJSONObject("codes").length())
    }

    @Test
    fun immunizationWithoutAnIdIsLeftOut() {
        val api = Api()
        // This resource has no id field.
        val immunization = JSONObject("""{"resourceType":"Immunization",
            "vaccineCode":{"coding":[{"system":"http://hl7.org/fhir/sid/cvx","code":"140"}]}}""")
        com.valdanix.android.hxservices.humana.ImmunizationHandler(ProgressListener.keyVa, api, immunization, LinkedHashMap()).handle()
        // Both handlers write into the same Api, so the zero counts below cover both.
        com.valdanix.android.hxservices.lighthouse.handlers.LighthouseImmunizationHandler(api, immunization, LinkedHashMap()).handle()

        // Without an id, neither handler adds a code entry or a health object.
        assertEquals(0, api.internalDataManager.getJSONObject("codes").length())
        assertEquals(0, api.dataManager.getJSONArray("healthObjects").length())
    }

    @Test
    fun allergyOrProcedureWithoutAnIdIsLeftOut() {
        val api = Api()
        val allergy = JSONObject("""{"resourceType":"AllergyIntolerance",
            "substance":{"coding":[{"system":"http://snomed.info/sct","code":"91936005"}]}}""")
        com.valdanix.android.hxservices.lighthouse.handlers.LighthouseAllergyIntoleranceHandler(api, allergy, LinkedHashMap()).handle()
        // Like the allergy above, the procedure has a coding but no id.
        val procedure = JSONObject("""{"resourceType":"Procedure",
            "code":{"coding":[{"system":"http://snomed.info/sct","code":"80146002"}]}}""")
        com.valdanix.android.hxservices.lighthouse.handlers.LighthouseProcedureHandler(api, procedure, LinkedHashMap()).handle()

        // Neither Lighthouse handler added anything for the resources without ids.
        assertEquals(0, api.internalDataManager.getJSONObject("codes").length())
        assertEquals(0, api.dataManager.getJSONArray("healthObjects").length())
    }

    @Test
    fun resolvedProviderWithoutALastNameIsLeftOut() {
        // The provider has an id, a type and an address, but no lastName.
        val organization = JSONObject("""{"id":"1234567893","type":"provider","addressLine1":"1 Main St"}""")
        // Each of the three factories gives null for the same provider.
        assertNull(com.valdanix.android.hxservices.epic.factories.ProviderFactory(Api()).create(organization))
        assertNull(com.valdanix.android.hxservices.humana.factories.ProviderFactory(Api()).create(organization))
        assertNull(com.valdanix.android.hxservices.unitedhealthcare.factories.ProviderFactory(Api()).create(organization))
    }

    @Test
    fun recordWithAProviderWithoutALastNameIsStillBuilt() {
        // There is no type and no lastName, and the same object is used under "providers" and
        // under "provider" below.
        val organization = JSONObject("""{"id":"1234567893","addressLine1":"1 Main St"}""")
        val observation = JSONObject("""{"type":"observation","id":"o1","resourceType":"Observation","status":"final",
            "loincId":"2345-7","hxLoincId":"HX2345-7","subType":"metabolic_panel","date":"2024-01-05","truncatedDate":"2024-01-05",
            "text":"Glucose","shortText":"Glucose","deduplicationKey":"2345-7"}""").put("providers", JSONArray().put(organization))
        val condition = JSONObject("""{"type":"condition","id":"c1","resourceType":"Condition","text":"Diabetes","shortText":"Diabetes",
            "deduplicationKey":"44054006","coding":{"system":"http://snomed.info/sct","code":"44054006"}}""").put("provider", organization)
        // Both records are built in input order even though their provider cannot be made.
        val healthObjects = Api().createHealthObject(JSONObject().put("healthObjects", JSONArray().put(observation).put(condition))).healthObjects
        assertEquals(listOf("o1", "c1"), healthObjects.map { it.id() })
        // The condition's single provider is left null instead of failing the record.
        assertNull((healthObjects[1] as com.valdanix.android.hxservices.public_models.common.Condition).provider)

        val api = Api()
        val record = JSONObject().put("provider", organization).put("providers", JSONArray().put(organization))
        // The list form gives an empty list rather than null, and the single form gives null, for
        // both APIs.
        assertEquals(0, api.humanaApi.getValdanixProviders(record, "src1")!!.size)
        assertNull(api.humanaApi.getValdanixProvider(record, "src1"))
        assertEquals(0, api.healthPartnersApi.getValdanixProviders(record, "src1")!!.size)
        assertNull(api.healthPartnersApi.getValdanixProvider(record, "src1"))
    }

    @Test
    fun providerTakesItsOwnCareServiceId() {
        val api = Api()
        // The same string fills the first, second and last arguments, so the asserted sourceId is
        // the given id whichever of those the factory reads.
        fun careService(id: String) = CareService(id, id, null, null, "https://fhir.provider.example/", "", "", null, true, null, id)
        api.humanaApi.setCareService(careService("humana-1"))
        // Each API gets a different care service, so the assertions show which one each factory
        // reads.
        api.unitedHealthcareApi.setCareService(careService("uhc-1"))
        val provider = JSONObject("""{"id":"1234567893","type":"provider","lastName":"Rivera"}""")
        assertEquals("humana-1", com.valdanix.android.hxservices.humana.factories.ProviderFactory(api).create(provider)!!.sourceId)
        // The result is cast to Provider to read its sourceId.
        assertEquals("uhc-1", (com.valdanix.android.hxservices.unitedhealthcare.factories.ProviderFactory(api).create(provider) as Provider).sourceId)
    }

    @Test
    fun truncatedNdcSystemGivesItsOwnStandard() {
        // Utilities needs an Android context, which Robolectric's application supplies.
        val utilities = com.valdanix.ibb.Utilities(org.robolectric.RuntimeEnvironment.getApplication())
        // The _trunc system keeps its own standard and is not folded into plain ndc.
        assertEquals("ndc_trunc", utilities.getStandard("http://hl7.org/fhir/sid/ndc_trunc"))
        assertEquals("ndc", utilities.getStandard("http://hl7.org/fhir/sid/ndc"))
    }

    @Test
    fun conditionCodesGoIntoTheCodeRequest() {
        val api = Api()
        // This reuses condition c1 from the bundle above, with its SNOMED code.
        val condition = JSONObject(bundle).getJSONArray("entry").getJSONObject(0).getJSONObject("resource")
        // parseCodes alone adds the code entry, without a full parse of the bundle.
        com.valdanix.android.hxservices.humana.handlers.ConditionHandler(ProgressListener.keyVa, api, condition, LinkedHashMap()).parseCodes()
        assertEquals("c1", api.internalDataManager.getJSONObject("codes").getJSONObject("c1").getString("id"))

        // A fresh Api means this entry can only come from the CareSource handler.
        val careSourceApi = Api()
        com.valdanix.android.hxservices.caresource.parsers.CareSourceConditionHandler(careSourceApi, condition, LinkedHashMap()).parseCodes()
        assertEquals("c1", careSourceApi.internalDataManager.getJSONObject("codes").getJSONObject("c1").getString("id"))
    }
}
