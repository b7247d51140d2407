/*
 * Tests make real backend calls from a Robolectric test, with StandIn.start() run before each one.
 * The first test parses a one-condition bundle with FhirR2Parser, which fills the Api's code
 * request. It then sends that request and checks the decoded text, and runs a start, upload and
 * end transaction sequence whose status must come back complete. The second test turns a FHIR
 * issue body into an exception and checks its message.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandIn

/** The Valdanix backend calls (signed requests) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackendTest {

    /**
     * One Condition, id c1, coded only by system and code with no display text, so the short text
     * asserted below can only come from the server.
     */
    private val bundle = """{"resourceType":"Bundle","entry":[{"resource":{"resourceType":"Condition","id":"c1",
        "code":{"coding":[{"system":"http://hl7.org/fhir/sid/icd-10-cm","code":"E11.9"}]}}}]}"""


    @Before
    fun startStandIn() {
        // Runs ahead of every test, so each backend call has something to answer it.
        StandIn.start()
    }

    @Test
    fun codesResolvedAndRecordsUploaded() {
        val api = Api().apply { clientInfo = ValdanixClientInfo(Api.BuildSystem.prod, "standin-app", "standin-app-secret") }
        // Parsing is the step that puts c1 into api.internalDataManager, which the next call
        // sends.
        FhirR2Parser(ProgressListener.keyVa, api)
            .parseEntriesIntoCommonHealthCareObjects(LinkEntries(JSONArray(), JSONObject(bundle).getJSONArray("entry")), LinkedHashMap())

        // The wrapper sends internalDataManager and returns the reply; the !! fails the test if
        // that reply is null.
        val codes = api.findCodingsOnValdanixServerOldCodeStyleWrapper(api.internalDataManager)!!.getJSONObject("codes")
        val c1 = codes.getJSONObject("c1")
        assertEquals("c1", c1.getString("id"))
        assertEquals("Diabetes mellitus type 2", c1.getJSONObject("decodedObject").getString("shortText"))

        // The txid from this call is what ties the upload and the end call to the same
        // transaction.
        val tx = api.startTransaction()
        api.uploadChunk(tx.txid!!, bundle, 1, HxServices.ChunkType.CT_VA_LH_CONDITION)
        // endTransaction returns a pair whose first value is the HTTP status.
        assertEquals(200, api.endTransaction(tx.txid!!, 1).first)
        assertEquals("complete", api.getTransactionStatus(tx).state)
    }

    @Test
    fun issueErrorLeavesThePatientPathOutOfTheMessage() {
        val e = """{"issue":[{"details":{"text":"not found"}}]}""".byteInputStream()
            .readErrorMessage("https://fhir.provider.example/r4/Patient/p1", 404)
        // The status and a newline come first, then the URL cut after its r4/ segment, so
        // Patient/p1 does not appear, then the issue's details text.
        assertEquals("404\nurl=https://fhir.provider.example/r4/ , error:not found", e.message)
    }
}
