/*
 * Fetches a patient's FHIR resources from a care service over OAuth and turns them into common
 * health objects stored on api. createOauthIntent builds the authorization URI, isMyIntent and
 * getIntentError match the redirect Intent against clientInfo.redirectUri, getAuthFor trades the
 * returned code for tokens, and checkAuth or the 403 paths call reAuth to refresh them.
 * createHealthData pages through search bundles with the get operator (getResource, then
 * getNextLink and getDataForLink), keeps each resource's original JSON by id in originalMap, and
 * gathers practitioner NPIs through getAllReferences and getDoctor. It then takes codes from a
 * coding-server call or a mock, and parseToHealthObjects sends each coded entry to a factory for
 * its type. careService and clientInfo must be set before most calls, and setMock or
 * setMockCodesResponse replace network input with supplied JSON.
 */
package com.valdanix.android.hxservices

import android.content.Intent
import android.net.Uri
import android.util.Log

import com.google.gson.Gson
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.humana.factories.AllergyFactory
import com.valdanix.android.hxservices.humana.factories.ConditionFactory
import com.valdanix.android.hxservices.humana.factories.ImmunizationFactory
import com.valdanix.android.hxservices.humana.factories.MedicationFactory
import com.valdanix.android.hxservices.humana.factories.ObservationFactory
import com.valdanix.android.hxservices.humana.factories.ProcedureFactory
import com.valdanix.android.hxservices.humana.parser.HumanaParser
import com.valdanix.android.hxservices.private_models.HxBundleResponse
import com.valdanix.android.hxservices.private_models.HxCoding
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.Diagnosis
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Patient
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Role
import com.valdanix.android.hxservices.public_models.fhirr2.DosageInstruction
import com.valdanix.android.hxservices.public_models.fhirr2.Quantity
import com.valdanix.android.hxservices.public_models.fhirr2.Repeat
import com.valdanix.android.hxservices.public_models.fhirr2.Timing
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersAuth
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersAuthIntentError
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersClientInfo
import com.valdanix.android.hxservices.public_models.lighthouse.AuthResponse
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth

import java.net.SocketTimeoutException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps per-instance state (care service, client info, scope and mocks) across calls, so the
 * setters must run before createHealthData or the auth methods. The get and utils fields are built
 * from the api given at construction.
 */
internal class HealthPartnersApi(var api: Api) {


    /**
     * Tag used for most debug log lines in this class.
     */
    private val TAG = "HealthPartnersApi"

    private val utils = FhirR2Utils(api)
    /**
     * Shared HTTP GET helper used by execute, executeRequest, executeRawRequest and
     * getResultForLink; onDestroy releases it.
     */
    private val get = Get(api)
    /**
     * When non-null, createHealthData reads a request bundle and a coded response from this JSON
     * and makes no network calls.
     */
    private var mockJson: String? = null
    /**
     * Used only on the interactive path of createHealthData, in place of the coding-server lookup.
     */
    private var mockCodesJson: String? = null
    private var oauthState = ""
    /**
     * Sent as the scope query parameter by createOauthIntent; while empty, a built-in default
     * scope list is sent.
     */
    private var scope = ""

    /**
     * The JvmName annotations rename the generated accessors. Without them, getCareService and
     * setCareService below would clash with the property's accessors, because nullability is
     * erased in JVM signatures.
     */
    @get:JvmName("readCareService") @set:JvmName("writeCareService") var careService: CareService? = null
    /**
     * Renamed accessors for the same reason as careService, to avoid a clash with setClientInfo
     * below.
     */
    @get:JvmName("readClientInfo") @set:JvmName("writeClientInfo") var clientInfo: HealthPartnersClientInfo? = null
    private var MAX_LOG_LENGTH = 4000
    private var newAuthJson:String? = null

    /**
     * Public Methods
     */
    fun setMock(mockJson: String) {
        // Any value set here switches later createHealthData calls to mock mode, and nothing in
        // this class sets it back to null.
        this.mockJson = mockJson
    }
    fun setMockCodesResponse(mockCodesJson:String){
        // Parsed with JSONObject when used, so it must be a JSON object string holding the codes
        // and resolved_providers sections that parseToHealthObjects reads.
        this.mockCodesJson = mockCodesJson

    }

    fun getCareService(): CareService? {
        return careService
    }

    fun setCareService(careService: CareService) {
        // Required before createHealthData in interactive mode, getAuthFor and createOauthIntent,
        // which report CARE_SERVICE_NOT_SET otherwise.
        this.careService = careService
    }

    fun setClientInfo(clientInfo: HealthPartnersClientInfo) {
        // Required by interactive createHealthData, reAuth, getAuthFor, getIntentError,
        // onNewIntent and isMyIntent, which report CLIENT_INFO_NOT_SET without it.
        this.clientInfo = clientInfo
    }

    fun setOauthState(state: String) {
        oauthState = state
    }

    fun setScope(scope: String) {
        // An empty string here makes createOauthIntent fall back to its default scope list.
        this.scope = scope
    }

    /**
     * Indexes each entry[].resource of a bundle-shaped mock under its id in originalMap, so
     * parseToHealthObjects can match coded entries back to their source JSON. Resources without an
     * id are skipped, and a later duplicate id replaces the earlier one. A providers array that
     * sits beside the resource on the entry is copied onto the resource object itself.
     */
    private fun buildMapFromMock(jsonReqObject: JSONObject, originalMap: MutableMap<String, JSONObject>) {
        if (api.isVerbose()) {
            Log.d("verbose", "buildMapFromMock()")
            Log.d(TAG, TAG + " buildMapFromMock()")
        }
        // getJSONArray throws JSONException when the request has no entry array; createHealthData
        // turns that into an INVALID_INPUT HxException.
        val jsonEntries = jsonReqObject.getJSONArray("entry")
        val entriesLength = jsonEntries.length()
        for (i in 0..entriesLength - 1) {
            val jsonOb = jsonEntries.getJSONObject(i)
            val jsonForThisId = jsonOb.getJSONObject("resource")
            if (jsonForThisId.has("id")) {
                val id = jsonForThisId.getString("id")
                if (api.isVerbose()) {
                    Log.d("verbose", "adding key id =" + id + " and original json resource to a Map (originalMap)")
                    Log.d(TAG, TAG + " adding key id =" + id + " and original json resource to a Map (originalMap)")
                }
                // The map holds this same resource object, so the providers key added just below
                // is also visible through originalMap.
                originalMap.put(id, jsonForThisId)
                if (jsonOb.has("providers")) {
                    jsonForThisId.put("providers", jsonOb.getJSONArray("providers"))
                }
            }
        }
    }

    /**
     * Fills api's HealthData in one of two modes. In mock mode the request bundle fills
     * originalMap and the response supplies the codes directly. In interactive mode it fetches the
     * Patient, ExplanationOfBenefit and Immunization bundles, lets the parser record the
     * resources, collects NPIs, then gets codes from the server or from mockCodesJson. In both
     * modes a non-null codes object is handed to parseToHealthObjects, and the shared
     * api.getHealthData() is returned. Socket and future timeouts become 408, cancellation becomes
     * CANCELLED, and other failures become UNKNOWN.
     */
    fun createHealthData(auth: HealthPartnersAuth, progressListener: ProgressListener, oldCodeStyle: Boolean = false): HealthData {
        try {
            if (api.isVerbose()) {
                Log.d("verbose", "createHealthData()")
                Log.d(TAG, TAG + " createHealthData()")
            }
            // Stays null if the interactive coding call returns null; parseToHealthObjects is then
            // skipped and the HealthData is returned without new objects from this run.
            var codesJsonObj: JSONObject? = null
            // todo add to clear all on orignal map in health data
            val originalMap: MutableMap<String, JSONObject> = LinkedHashMap<String, JSONObject>()

            // fetch resources from a json file
            if (mockJson != null) {
                if (api.isVerbose()) {
                    Log.d("verbose", "HealthPartnersApi mock is set")
                    Log.d(TAG, TAG + " mock is set")
                }
                try {
                    // A malformed mock string throws JSONException here, which the handler below
                    // reports as INVALID_INPUT together with the parser's message.
                    val theJson = JSONObject(mockJson)
                    Log.d("verbose", "theJson=" + theJson)
                    // The mock must contain both a request bundle (the resources to index) and a
                    // response object (the coded result). If either key is missing, an
                    // INVALID_INPUT HxException is raised.
                    if (theJson.has("request")) {
                        if (theJson.has("response")) {
                            val requestJsonObj = theJson.getJSONObject("request")
                            if (api.isVerbose()) {
                                Log.d("verbose", " building a mapping object from mock data")
                                Log.d(TAG, TAG + " building a mapping object from mock data")
                            }
                            // originalMap has to be filled before parsing, because
                            // parseToHealthObjects skips any coded id that is not present in it.
                            buildMapFromMock(requestJsonObj, originalMap)
                            // extract the server response from json (what we get on prod)
                            // the mock pojo is an array of hash objects (resourceId, originalResourceObject)
                            val responseFromServer = theJson.getJSONObject("response")
                            // The response object stands in for the coding-server reply, so it
                            // needs the codes and resolved_providers keys that
                            // parseToHealthObjects reads.
                            codesJsonObj = responseFromServer
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + " response from server " + codesJsonObj)
                                Log.d(TAG, " reseponse from server " + codesJsonObj)
                            }
                        } else {
                            if (api.isVerbose()) {
                                Log.d("verbose", "no response object in your sample json")
                                Log.d(TAG, TAG + " no response object in your sample json")
                            }
                            throw HxException(HxException.INVALID_INPUT, "your mock data needs to have a key value (response) object")
                        }
                    } else {
                        if (api.isVerbose()) {
                            Log.d("verbose", "no request object in your sample json")
                            Log.d(TAG, TAG + " no request object in your sample json")
                        }
                        throw HxException(HxException.INVALID_INPUT, "your mock data needs to have key value (request) object")
                    }
                } catch (e: JSONException) {
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " JSONException() the data in the mock json cannot be created properly")
                        Log.d(TAG, "JSONException() the data in the mock json cannot be created properly")
                    }
                    // The exception message is included so the caller can see where the mock JSON
                    // fails to parse.
                    throw HxException(HxException.INVALID_INPUT, "your mock data is invalid. I could not create a JSONObject from it: " + e.message)
                } catch (e: Exception) {
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " Exception() loadin mock json cannot be created properly")
                        Log.d(TAG, "Exception() loading mock json cannot be created properly")
                    }
                    throw HxException(HxException.INVALID_INPUT, "your mock data, something went wrong " + e.message)
                }
            } else {
                // once we have authorization, we make the rest calls
                if (api.isVerbose()) {
                    Log.d("verbose", "no mock, interactive mode")
                    Log.d(TAG, TAG + " no mock, interactive mode")
                }
                // Copied into a local val so the null check smart-casts; the property itself is a
                // mutable var that could change between reads.
                val careService = this.careService
                if (careService == null) {
                    throw HxException(HxException.CARE_SERVICE_NOT_SET, "Please call ${HealthPartnersApi::class.java.name}.setCareService() and pass the careService instance")
                }

                // The elvis throw both checks clientInfo and gives a non-null local. It happens
                // before any request is made.
                val clientInfo = this.clientInfo ?: throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${HealthPartnersApi::class.java.name}.setClientInfo() and pass a HealthPartnersConditionParser instance")

                // Registers the care service on api before any request, so the later api calls run
                // against this service.
                api.setCurrentCareService(careService)
                val token = auth.access_token
                // Bearer header built from the access token as given. A null token would be sent
                // as the text null.
                val authToken = "Bearer $token"

                val map = HashMap<String, String>()
                val urlParams = HashMap<String, String>()

                // These headers are reused for the Patient request only; the paging calls build
                // their own headers in execute and getResultForLink.
                map.put("Content-Type", "application/json")
                map.put("charset", "UTF-8")
                map.put("Authorization", authToken)

                // auth.patient must be non-null. The !! throws NullPointerException, which the
                // outer handler reports as HxException UNKNOWN.
                urlParams.put("patient", auth.patient!!)
                // This Get is built from HxServices.api, not from the get field. The patient id is
                // sent both in the path and as a patient query parameter.
                val fetchPatient = Get(HxServices.api)
                val patientResponse = fetchPatient.execute("${careService.base}Patient/${auth.patient}", urlParams, map)

                if (patientResponse.first == 200) {
                    val gson = Gson()
                    val patientObj = gson.fromJson<Patient>(patientResponse.second, Patient::class.java)
                }
                val urlParams1 = HashMap<String, String>()
                urlParams1.put("patient", auth.patient!!)

                // Calls this class's paging get operator, not the Get field. Every page must
                // return 200, or HxException leaves this loop and aborts createHealthData with
                // that status.
                for (fhirBundle in get("ExplanationOfBenefit", auth, urlParams)) {
                    fhirBundle.parseLinkEntries(api)
                }

                // clean these up
                var factory: HumanaParser
                var jsonEntries: LinkEntries
                // Each Immunization page is parsed into common objects. The same originalMap is
                // passed in, and getAllReferences and parseToHealthObjects later read it by id.
                for (fhirBundle in get("Immunization", auth, urlParams)) {
                    jsonEntries = fhirBundle.parseLinkEntries(api)
                    // A fresh parser is created for each page.
                    factory = HumanaParser(api)
                    factory.parseEntriesIntoCommonHealthCareObjects(jsonEntries, originalMap)
                }
                // Must run after the bundles are parsed, because it walks the data manager's
                // healthObjects and looks up each id in originalMap.
                getAllReferences(auth, originalMap)


                // The internal data manager holds the npis array that getDoctor fills during
                // getAllReferences, and it is handed to the coding-server call below.
                val ourDB = api.getInternalDataManager()
                // this means we are in interactive mode nad we have to make a network call to retrieve codes:
                var response: JSONObject? = null


                // When a codes mock is preset, the network lookup is skipped and oldCodeStyle has
                // no effect.
                if (mockCodesJson == null) {
                    response = if (oldCodeStyle) {
                        api.findCodingsOnValdanixServerOldCodeStyleWrapper(ourDB)
                    } else {
                        api.findCodingsOnValdanixServer(ourDB)
                    }

                } else {
                    // A malformed codes mock throws JSONException, which the outer handler reports
                    // as UNKNOWN rather than INVALID_INPUT.
                    response = JSONObject(mockCodesJson)
                }



                // From here both modes continue with the same codesJsonObj check.
                codesJsonObj = response

            }
            // this is the same for both
            // if codes come back, we create our DB model
            if (codesJsonObj != null) {
                if (api.isVerbose()) {
                    Log.d("verbose", " parseToHealthObjects()")
                    Log.d(TAG, TAG + " parseToHealthObjects()")
                }
               // New objects are appended to api.getHealthData(), the same instance returned
               // below.
               parseToHealthObjects(api.getLabTemplate(), codesJsonObj, originalMap)
            } else {
                if (api.isVerbose()) {
                    Log.d("verbose", " server codes NOT found!")
                    Log.d(TAG, TAG + " server codes NOT Found!")
                }
            }
            // Returns the HealthData instance owned by api, not a copy made for this call.
            return api.getHealthData()



        } catch (ste: SocketTimeoutException) {
            // Socket-level and future timeouts both map to status 408, so callers see a single
            // timeout code.
            Log.d(TAG, "timeoutException=" + ste.message)
            throw HxException(408, ste.message)
        } catch (te: TimeoutException) {
            Log.d(TAG, "timeoutException=" + te.message)
            throw HxException(408, te.message)
        } catch (ce: CancellationException) {
            // Cancellation becomes HxException CANCELLED here, whereas reAuth and the fetch
            // helpers rethrow the CancellationException unchanged.
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (e: HxException) {
            // Rethrown as is, so statuses such as CARE_SERVICE_NOT_SET or a page's HTTP status are
            // not replaced by UNKNOWN in the next handler.
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Main Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Prefers the object's own sourceId key, then the care service id, and falls back to
     * CommonConstants.unknown when neither exists.
     */
    fun getSourceId(obj: JSONObject): String {
        var sourceId = CommonConstants.unknown
        if (obj.has(CommonConstants.sourceId)) {
            sourceId = obj.getString(CommonConstants.sourceId)
        } else {
            if (this.careService != null) {
                sourceId = this.careService!!.id
            }
        }
        return sourceId
    }

    /**
     * For each health object in the data manager that has a resourceType, finds its original
     * resource by id. It then passes every practitioner reference on that resource to getDoctor,
     * which records NPIs. If an id is missing from originalMap, the !! throws NullPointerException
     * and createHealthData ends with UNKNOWN.
     */
    private fun getAllReferences(auth: HealthPartnersAuth, originalMap: Map<String, JSONObject>) {
        val healthObjects = api.getDataManager().getJSONArray("healthObjects")
        val objLength = healthObjects.length()
        for (i in 0..objLength - 1) {
            val healthObj = healthObjects.getJSONObject(i)
            if (healthObj.has("resourceType")) {
                val type = healthObj.getString("resourceType")
                // getString throws JSONException for a typed object without an id; this method
                // does not catch it.
                val id = healthObj.getString("id")
                val originalResourceObject = originalMap.get(id)!!
                if (api.isVerbose()) {
                    Log.d("verbose", TAG + " processing type=" + type)
                    Log.d(TAG, " processing type=" + type)
                }
                // Resource types name their practitioner reference differently, and every key
                // present is checked. A resource that carries several of these keys can add
                // several NPIs.
                if (originalResourceObject.has("asserter")) {
                    val asserter = originalResourceObject.getJSONObject("asserter")
                    getDoctor(asserter, originalResourceObject)
                }
                if (originalResourceObject.has("provider")) {
                    val asserter = originalResourceObject.getJSONObject("provider")
                    getDoctor(asserter, originalResourceObject)

                }
                if (originalResourceObject.has("requester")) {
                    val asserter = originalResourceObject.getJSONObject("requester")
                    getDoctor(asserter, originalResourceObject)
                }

                if (originalResourceObject.has("performer")) {
                    // Each performer element must be a JSONObject, or the cast throws
                    // ClassCastException.
                    val performerArray = originalResourceObject.getJSONArray("performer")
                    val length = performerArray.length()
                    for (j in 0..length - 1) {
                        val performer = performerArray[j] as JSONObject
                        getDoctor(performer, originalResourceObject)
                    }
                }
                if (originalResourceObject.has("recorder")) {
                    val recorder = originalResourceObject.getJSONObject("recorder")
                    getDoctor(recorder, originalResourceObject)
                }

                // Only the first prescriber element is read, and only through its actor.
                // getJSONObject(0) throws when the array is empty.
                if (originalResourceObject.has("prescriber")) {
                    val prescriberArray = originalResourceObject.getJSONArray("prescriber")
                    if (prescriberArray != null) {

                        var actor: JSONObject? = null
                        if (prescriberArray.getJSONObject(0).has("actor")) {
                            actor = prescriberArray.getJSONObject(0).getJSONObject("actor")
                        }
                        if (actor != null) {
                            getDoctor(actor, originalResourceObject)
                        }
                    }
                }

                if (api.isVerbose()) {
                    Log.d("verbose", TAG + "completed processing type" + type)
                    Log.d(TAG, " completed type=" + type)
                }
            }
        }
    }

    /**
     * Reads an NPI from a reference whose identifier.system is the FHIR US NPI system. It writes
     * the NPI onto the resource as provider_npi and adds it to the internal data manager's npis
     * array if it is not already there. References without identifier, system or value, or with
     * another system, are ignored.
     */
    fun getDoctor(ref: JSONObject, originalResourceObject: JSONObject) {
        if (ref.has("identifier")) {
            val identifier = ref.getJSONObject("identifier")
            if (identifier.has("system")) {
                // Exact, case-sensitive string match on the system; any other identifier system is
                // skipped.
                if ((identifier.getString("system")) == "http://hl7.org/fhir/sid/us-npi") {

                    if (identifier.has("value")) {
                        val npiStr = identifier.getString("value")
                        // Overwritten on every matching reference, so when a resource has several,
                        // the last one processed by getAllReferences wins.
                        originalResourceObject.put("provider_npi", npiStr)
                        // org.json returns the stored array instance, so the puts below change the
                        // data manager's own npis list.
                        val npis = api.getInternalDataManager().getJSONArray("npis")
                        // Deduplicates with a linear scan. For example, with npis ["111","222"], a
                        // new "222" is found and not added, while "333" is appended to make three
                        // entries.
                        if (npis.length() == 0) {
                            npis.put(npiStr)

                        } else {
                            var found: Boolean = false
                            val len = npis.length()
                            for (l in 0..len - 1) {
                                val jo = npis.getString(l)
                                if (jo == npiStr) {
                                    found = true
                                    break
                                }
                            }
                            if (!found) {
                                npis.put(npiStr)

                            }
                        }
                    }
                }
            }
        }
    }

    private fun getOrganization(list: JSONArray, auth: HealthPartnersAuth, originalResourceObject: JSONObject) {
        val len = list.length()
        for (i in 0..len - 1) {
            val ref = list.get(i) as JSONObject
            if (ref.has("reference")) {
                var url = ref.getString("reference")
                if (url!!.lowercase(Locale.getDefault()).indexOf("organization") == -1) {
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " url does not contain organization ignoring")
                        Log.d(TAG, " url does not contain organization ignoring")
                    }
                    return
                }
                if (api.isMock()) {
                    val indexAstlash = url.indexOf("https://")
                    val indexSlash = url.indexOf("/", indexAstlash + 8)
                    if (indexSlash != -1) {
                        // slugify this to make local
                        val slug = url.substring(0, indexSlash)
                        url = url.replace(slug, api.getBaseUrl());
                    }


                }
                val pair = getResultForLink(auth, url)
                if (pair.first == 200) {
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " resourceType=" + originalResourceObject.getString("resourceType"))
                        Log.d("verbose", TAG + " url=" + url)
                        Log.d("verbose", TAG + " pair.second=" + pair.second)
                        Log.d(TAG, "pair.second=" + pair.second)
                        originalResourceObject.put("providerJson", pair.second)
                    }
                    val jsonOb = JSONObject(pair.second)
                    if (jsonOb.has("name")) {
                        val name = jsonOb.getJSONObject("name")
                        val familyArr = name.getJSONArray("family")
                        val fNameArr = name.getJSONArray("given")
                        val id = jsonOb.getString("id")

                        val provider = JSONObject()
                        provider.put("type", CommonConstants.NPI2)
                        provider.put("firstName", fNameArr.get(0))
                        provider.put("lastName", familyArr.get(0))
                        val lastIndexOf = url.lastIndexOf("/")
                        val orgName = url!!.substring(lastIndexOf + 1)
                        provider.put("code", id + orgName)
                        if (originalResourceObject.has("providers")) {
                            val providers = originalResourceObject.getJSONArray("providers")
                            providers.put(provider)
                            originalResourceObject.put("providers", providers)

                        } else {
                            val providers = JSONArray()
                            providers.put(provider)
                            originalResourceObject.put("providers", providers)

                        }
                    }

                }

            }
        }
    }


    /**
     * Walks every key of responseJsonObj.codes. Each value names an original resource id and a
     * type. Entries whose id is not in originalMap, or that lack a type, are skipped. The rest go
     * to the factory for their type, and non-null results are appended to the HealthData list;
     * observations go through api.addTemplateDataToObservation instead. Failures inside one entry
     * are caught, so later entries are still processed.
     */
    private fun parseToHealthObjects(labTemplate: JSONObject, responseJsonObj: JSONObject, originalMap: Map<String, JSONObject>) {
        if (api.isVerbose()) {
            Log.d("verbose", TAG + " parseToHealthObjects")
            Log.d(TAG, " parseToHealthObjects")
        }
        // getJSONObject throws when codes is absent. This happens outside the per-key try, so the
        // exception leaves this method and createHealthData reports UNKNOWN.
        val codesJsonObj = responseJsonObj.getJSONObject("codes")
        // loop through each object, determine the resource type

        val providersObjArr = responseJsonObj.getJSONObject("resolved_providers")

        var resourceObj: JSONObject
        if (api.isVerbose()) {
            Log.d("verbose", TAG + " finding keys in map")
            Log.d(TAG, " finding keys in map")
        }
        val keys = codesJsonObj.keys()
        if (api.isVerbose()) {
            Log.d("verbose", TAG + " finding keys")
            Log.d(TAG, " finding keys")
        }
        while (keys.hasNext()) {
            val key = keys.next()
            if (api.isVerbose()) {
                Log.d("verbose", TAG + "  key=" + key)
                Log.d(TAG, " key=" + key)
            }
            val jsonObjFromServer = codesJsonObj.getJSONObject(key)
            // parse each type of CommonDataResourceType
            if (api.isVerbose()) {
                Log.d("verbose", TAG + "  key=" + key)
                Log.d(TAG, " key=" + key)
            }
            // find the matching original resource object
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " finding id")
                Log.d(TAG, " finding id")
            }
            // Matching uses this id field, not the key of codes. For example,
            // {"k1":{"id":"imm-1","type":...}} matches the originalMap entry under "imm-1". A
            // missing id throws before the per-key try and ends the whole loop.
            val originalId = jsonObjFromServer.getString("id")
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " originalId =" + originalId)
                Log.d(TAG, " originalId = " + originalId)
            }
            try {
                if (!originalMap.containsKey(originalId)) {
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " originalMap does not contain id=" + originalId + " meaning this id is skipped for output")
                        Log.d(TAG, "original Map does not containg id=" + originalId + " meaning this id is skipped for output")
                        continue
                    }
                } else {
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " finding type")
                        Log.d(TAG, " finding type")
                    }
                    // The elvis continue also skips a key whose mapped value is null.
                    resourceObj = originalMap.get(originalId) ?: continue

                    // Entries without a type have no factory to go to, so they produce no output.
                    if (!jsonObjFromServer.has("type")) {
                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + " type not found inside object from server" + jsonObjFromServer + ", skipping this id!")
                            Log.d(TAG, "type not found inside object from server" + jsonObjFromServer + ", skippping this id!")
                        }
                        continue
                    }
                    // The type is compared against OutputModelConstants values, except procedure,
                    // which uses CommonConstants.procedure. A type that matches none of them
                    // reaches the final else and is only logged.
                    val type = jsonObjFromServer.getString("type")

                    if (type == OutputModelConstants.condition) {
                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + OutputModelConstants.condition + "  found calling ConditionBuilder(api).create() for id=" + originalId)
                            Log.d(TAG, OutputModelConstants.condition + "  found calling ConditionBuilder(api).create() for id=" + originalId)
                        }
                        // Condition, immunization, procedure and medication factories also receive
                        // the whole server response; allergy and observation factories receive
                        // only the resource and its coded entry.
                        val factory = ConditionFactory(api)
                        val healthObject = factory.create(resourceObj, jsonObjFromServer, responseJsonObj)
                        if (healthObject != null) {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + OutputModelConstants.condition + "  added to healthObject id=" + originalId)
                                Log.d(TAG, OutputModelConstants.condition + " added to healthObject id=" + originalId)
                            }

                            // Appends to the shared HealthData list, which is the object
                            // createHealthData returns.
                            api.getHealthData().healthObjects.add(healthObject)
                        } else {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=" + originalId)
                                Log.d(TAG, OutputModelConstants.condition + " was targeted but the healthObject could not be created id=" + originalId)
                            }
                        }
                        // Ends this entry's iteration early. Falling through to the end of the try
                        // would also reach the next key.
                        continue

                    } else if (type == OutputModelConstants.immunization) {
                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + OutputModelConstants.immunization + "  found calling ImmunizationBuilder(api).create() for id=" + originalId)
                            Log.d(TAG, OutputModelConstants.immunization + "  found calling ImmunizationBuilder(api).create() for id=" + originalId)
                        }
                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + OutputModelConstants.immunization + "  codesJsonObj=" + codesJsonObj)
                            Log.d(TAG, OutputModelConstants.immunization + "  codesJsonObj=" + codesJsonObj)
                        }
                        // A new factory instance is created for each entry.
                        val factory = ImmunizationFactory(api)
                        val healthObject = factory.create(resourceObj, jsonObjFromServer, responseJsonObj)
                        if (healthObject != null) {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + OutputModelConstants.immunization + "  added to healthObject id=" + originalId)
                                Log.d(TAG, OutputModelConstants.immunization + " added to healthObject id=" + originalId)
                            }
                            api.getHealthData().healthObjects.add(healthObject)
                            continue
                        } else {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + " OutputModelConstants.immunization was targeted but the healthObject could not be created id=" + originalId)
                                Log.d(TAG, OutputModelConstants.immunization + "  was targeted but the healthObject could not be created id=" + originalId)
                            }
                        }

                    } else if (type == OutputModelConstants.allergy) {

                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + OutputModelConstants.allergy + "  found calling AllergyBuilder(api).create() for id=" + originalId)
                            Log.d(TAG, OutputModelConstants.allergy + "  found calling AllergyBuilder(api).create() for id=" + originalId)
                        }
                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + OutputModelConstants.allergy + "  codesJsonObj=" + codesJsonObj)
                            Log.d(TAG, OutputModelConstants.allergy + "  codesJsonObj=" + codesJsonObj)
                        }
                        // Called with only the resource and its coded entry, without the full
                        // response.
                        val factory = AllergyFactory(api)
                        val healthObject = factory.create(resourceObj, jsonObjFromServer)
                        if (healthObject != null) {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + OutputModelConstants.allergy + "  added to healthObject id=" + originalId)
                                Log.d(TAG, OutputModelConstants.allergy + " added to healthObject id=" + originalId)
                            }
                            api.getHealthData().healthObjects.add(healthObject)
                            continue
                        } else {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + OutputModelConstants.allergy + "  was targeted but the healthObject could not be created id=" + originalId)
                                Log.d(TAG, OutputModelConstants.allergy + " was targeted but the healthObject could not be created id=" + originalId)
                            }
                        }
                    } else if (type == CommonConstants.procedure) {

                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + CommonConstants.procedure + "  found calling ProcedureBuilder(api).create() for id=" + originalId)
                            Log.d(TAG, CommonConstants.procedure + "  found calling ProcedureBuilder(api).create() for id=" + originalId)
                        }
                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + CommonConstants.procedure + "  codesJsonObj=" + codesJsonObj)
                            Log.d(TAG, CommonConstants.procedure + "  codesJsonObj=" + codesJsonObj)
                        }
                        // Selected through CommonConstants.procedure rather than an
                        // OutputModelConstants value.
                        val factory = ProcedureFactory(api)
                        val healthObject = factory.create(resourceObj, jsonObjFromServer, responseJsonObj)
                        if (healthObject != null) {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + CommonConstants.procedure + "  added to healthObject id=" + originalId)
                                Log.d(TAG, CommonConstants.procedure + " added to healthObject id=" + originalId)
                            }

                            api.getHealthData().healthObjects.add(healthObject)
                            continue
                        } else {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + CommonConstants.procedure + "  was targeted but the healthObject could not be created id=" + originalId)
                                Log.d(TAG, OutputModelConstants.allergy + " was targeted but the healthObject could not be created id=" + originalId)
                            }
                        }

                    } else if (type == OutputModelConstants.observation) {

                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + OutputModelConstants.allergy + "  found calling ObservationBuilder(api).create() for id=" + originalId)
                            Log.d(TAG, OutputModelConstants.observation + "  found calling ObservationBuilder(api).create() for id=" + originalId)
                        }
                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + OutputModelConstants.observation + "  codesJsonObj=" + codesJsonObj)
                            Log.d(TAG, OutputModelConstants.observation + "  codesJsonObj=" + codesJsonObj)
                        }
                        // Built from the resource and its coded entry only.
                        val factory = ObservationFactory(api)
                        val healthObject = factory.create(resourceObj, jsonObjFromServer)
                        if (healthObject != null) {
                            // The cast expects ObservationFactory to return an Observation. Any
                            // other type throws ClassCastException, which the per-key handler
                            // catches, so that entry is dropped.
                            val obsv = healthObject as Observation
                            Log.d("observation", "observation=loincId=" + obsv!!.loincId + ",hxLoincId=" + obsv!!.hxLoincId);
                            // Observations are not appended here directly.
                            // api.addTemplateDataToObservation receives the original id and the
                            // observation, with null as its third argument.
                            api.addTemplateDataToObservation(originalId, obsv, null)
                            Log.d("observation", "after updating lab reports")
                            continue
                        } else {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + OutputModelConstants.allergy + "  was targeted but the healthObject could not be created id=" + originalId)
                                Log.d(TAG, OutputModelConstants.allergy + " was targeted but the healthObject could not be created id=" + originalId)
                            }
                        }
                    } else if (type == OutputModelConstants.medication) {
                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + OutputModelConstants.medication + "  found calling MedicationBuilder(api).create() for id=" + originalId)
                            Log.d(TAG, OutputModelConstants.medication + "  found calling MedicationBuilder(api).create() for id=" + originalId)
                        }

                        // Gets the full response, like the condition factory.
                        val factory = MedicationFactory(api)
                        val healthObject = factory.create(resourceObj, jsonObjFromServer, responseJsonObj)
                        if (healthObject != null) {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + OutputModelConstants.medication + "  added to healthObject id=" + originalId)
                                Log.d(TAG, OutputModelConstants.medication + " added to healthObject id=" + originalId)
                            }
                            api.getHealthData().healthObjects.add(healthObject)
                            continue
                        } else {
                            if (api.isVerbose()) {
                                Log.d("verbose", TAG + OutputModelConstants.medication + "  was targeted but the healthObject could not be created id=" + originalId)
                                Log.d(TAG, OutputModelConstants.medication + " was targeted but the healthObject could not be created id=" + originalId)
                            }
                        }

                    } else {
                        // Unhandled types are dropped without an error.
                        if (api.isVerbose()) {
                            Log.d("verbose", TAG + ", type not implemented yet " + type + ", skipping this id for output " + originalId)
                            Log.d(TAG, ", type not implemented yet " + type + ", skipping this id for output " + originalId)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors for a single entry are swallowed, and they are logged only in verbose
                // mode, so a failed entry leaves no trace otherwise.
                if (api.isVerbose()) {
                    Log.d("verbose", TAG + "Exception " + e.message)
                    Log.d(TAG, "Exception " + e.message)
                }
            }

        }
    }

    /**
     * Posts a refresh_token grant to careService.token with HTTP Basic client credentials and
     * returns the raw (status, body) pair from PostForm. scope and refresh_token are added only
     * when they are present on auth. An HxException, including CLIENT_INFO_NOT_SET, comes back as
     * a (statusCode, message) pair instead of being thrown, so callers must check pair.first.
     */
    fun reAuth(auth: HealthPartnersAuth): Pair<Int, String?> {
        try {

            val clientInfo = this.clientInfo ?: throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${HealthPartnersApi::class.java.name}.setClientInfo() and pass a HealthPartnersConditionParser instance")


            // A null client id or secret is sent as an empty string inside the Basic credentials.
            var clientId = ""
            var clientSercret= ""
            if(clientInfo.clientId != null){
                clientId = clientInfo.clientId!!
            }

            if(clientInfo.clientSercret != null){
                clientSercret = clientInfo.clientSercret!!
            }

            // Form-encoded POST helper; this request sends no JSON body.
            val form = PostForm(api)
            var url = ""
            if (this.careService != null) {
                url = this.careService!!.token
            }
            Log.d(TAG, "url=" + url)
            val params = HashMap<String, String>()
            // Without a scope on the stored auth, the grant is sent with no scope parameter.
            if (auth.scope != null) {
                params.put("scope", auth.scope!!)
            }

            // Each call builds a fresh params map, so nothing carries over between refreshes.
            params.put("grant_type", "refresh_token")
            if (auth.refresh_token != null) {
                params.put("refresh_token", auth.refresh_token!!)

            }

            val headers = HashMap<String, String>();
            headers.put("charset", "UTF-8");
            // The Basic value is base64 of id:secret. For example, id abc and secret xyz give
            // base64 of abc:xyz, which is YWJjOnh5eg==.
            val bytes = (clientId + ":" + clientSercret).toByteArray(charset = Charsets.UTF_8)
            // Base64.DEFAULT appends a trailing newline and wraps long output, so newlines are
            // stripped before the value goes into a header.
            val base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT)
            headers.put("Authorization", "Basic " + base64.replace("\n", ""));

            // Returns the token endpoint's status and body unparsed; callers pass the body to
            // auth.update on 200.
            return form.execute(url, headers = headers, params = params)


        } catch (ste: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + ste.message)
            throw HxException(408, ste.message)
        } catch (te: TimeoutException) {
            Log.d(TAG, "timeoutException=" + te.message)
            throw HxException(408, te.message)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown unchanged here, unlike createHealthData, which converts it
            // to CANCELLED.
            throw ce
        } catch (e: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + e.statusCode)

            // Turns HxException into a pair so that getResource, getDataForLink and checkAuth can
            // branch on the status instead of catching.
            return Pair(e.statusCode, e.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Exchanges the authorization code found in the redirect uri for a token
     * at the token endpoint of the care service.
     */
    fun getAuthFor(uri: Uri): Pair<Int, String?> {

        // Sends an authorization_code grant as form params to careService.token: the code from the
        // redirect, client_id, client_secret when set, and redirect_uri. The headers map is empty,
        // so the client authenticates only through the form params.
        try {
            // Thrown inside the try, so the HxException handler below returns it as a
            // (CLIENT_INFO_NOT_SET, message) pair rather than propagating it.
            val clientInfo = this.clientInfo ?: throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${HealthPartnersApi::class.java.name}.setClientInfo() and pass a HealthPartnersClientInfo instance")

            var clientId = ""

            if(clientInfo.clientId == null){
                clientId = ""
            }else{
                clientId = clientInfo.clientId!!
            }




            // A missing code parameter is not treated as an error here; the grant is then posted
            // without a code key.
            val code = uri.getQueryParameter("code")



            Log.d(TAG, "clientId")
            val bytes = (clientId + ":").toByteArray(charset = Charsets.UTF_8)
            val base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT)
            val authHeader = "Basic " + base64.replace("\n", "");
            Log.d(TAG, "authHeader=" + authHeader)
            val form = PostForm(api)
            // A missing care service likewise ends up as a (CARE_SERVICE_NOT_SET, message) pair
            // through the HxException handler.
            var url = ""
            if (this.careService != null) {
                url = this.careService!!.token
            } else {
                Log.d(TAG, "hxeception careservice not set")
                throw HxException(HxException.CARE_SERVICE_NOT_SET, "CareService must be set prior to calling any HealthPartnersApi method, call getCareServices() rest endpoint for list of CareService response")
            }

            val params = HashMap<String, String>()
            // Only a non-null code is added, because HashMap<String, String> cannot hold a null
            // value here.
            if (code != null) {
                params.put("code", code)
            }
            // The grant type fixes which OAuth exchange the token endpoint performs, compared with
            // refresh_token in reAuth.
            params.put("grant_type", "authorization_code")
            params.put("client_id", clientId);
            val clientSercret = clientInfo.clientSercret
            if (clientSercret != null) {
                params.put("client_secret", clientSercret)
            }

            params.put("redirect_uri", clientInfo.redirectUri)
            val headers = HashMap<String, String>()
            // An empty header map is passed deliberately: unlike reAuth, no Authorization header
            // is sent.
            return form.execute(url, headers = headers, params = params)


        } catch (ste: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + ste.message)
            throw HxException(408, ste.message)
        } catch (te: TimeoutException) {
            Log.d(TAG, "timeoutException=" + te.message)
            throw HxException(408, te.message)
        } catch (ce: CancellationException) {
            Log.d(TAG, "ce=" + ce.message)
            throw ce
        } catch (e: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + e.statusCode)

            // Callers see errors as (status, message) and must check pair.first before using the
            // body.
            return Pair(e.statusCode, e.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    // checks the expired date and attempts a reAuth once it has passed
    fun checkAuth(auth: HealthPartnersAuth?): Pair<Int, AuthResponse?> {
        // Returns (200, null) when there is no auth or the expiry time has not passed. Once it has
        // passed, reAuth runs: a 200 gives (200, AuthResponse(null, body)), and any other status
        // gives (status, AuthResponse(body, null)). A null expires_in throws HxException 400,
        // which the HxException handler rethrows.
        try {
            if (auth == null) {
                return Pair(200, null)
            } else {

                // expires_in is treated as a point in time and passed to Date below, not added to
                // the current time.
                val expires_inStr = auth!!.expires_in
                if (expires_inStr == null) {
                    throw HxException(400, "expires_in is empty")

                } else {
                    // Calendar.after compares the underlying millisecond instants, so setting UTC
                    // on both calendars does not change the result.
                    val utcTimeZone = TimeZone.getTimeZone("UTC")
                    val expires_in: Calendar = Calendar.getInstance()
                    expires_in.setTime(Date(auth!!.expires_in!!))
                    expires_in.setTimeZone(utcTimeZone)
                    // current time
                    val current: Calendar = Calendar.getInstance()
                    current.timeInMillis = Date().getTime()
                    current.setTimeZone(utcTimeZone)

                    // True when now is later than the expiry instant, which means the token has
                    // expired.
                    val isCurrentBeforeExpires = current.after(expires_in)

                    if (isCurrentBeforeExpires) { // it's expired. Attempt reAuth
                        // A single refresh attempt; its result is not written back to auth here,
                        // so the caller has to apply the returned AuthResponse.
                        val pair = reAuth(auth)
                        Log.d(TAG, "pair.first" + pair.first)
                        if (pair.first == 200) {

                            // On success the token endpoint's body goes into the second
                            // AuthResponse argument.
                            return Pair(200, AuthResponse(null, pair.second));
                        } else {
                            // On failure the body goes into the first argument, and the token
                            // endpoint's status is returned instead of 200.
                            return Pair(pair.first, AuthResponse(pair.second, null))
                        }


                    } else {
                        // still good
                        return Pair(200, null)
                    }


                }


            }
        } catch (te: TimeoutException) {
            // SocketTimeoutException from reAuth already arrives as HxException 408 and passes
            // through the HxException handler below.
            Log.d(TAG, "timeoutException=" + te.message)
            throw HxException(408, te.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: HxException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Uses the same instant comparison as checkAuth on another auth type's expires_at, but only
     * reports the result and never refreshes. A null auth or a missing expires_at counts as
     * expired.
     */
    fun isAuthExpired(auth: MedicareAuth?): Boolean {

        if (auth == null) {
            return true
        } else {
            try {
                val expires_inStr = auth!!.expires_at
                // A missing expiry is reported as expired, so callers will re-authorize rather
                // than assume the token is valid.
                if (expires_inStr == null) {
                    return true
                } else {
                    val utcTimeZone = TimeZone.getTimeZone("UTC")
                    val expires_in: Calendar = Calendar.getInstance()
                    expires_in.setTime(Date(auth!!.expires_at!!))
                    expires_in.setTimeZone(utcTimeZone)
                    // current time
                    val current: Calendar = Calendar.getInstance()
                    current.timeInMillis = Date().getTime()
                    current.setTimeZone(utcTimeZone)

                    val isCurrentBeforeExpires = current.after(expires_in)

                    if (isCurrentBeforeExpires) { // it's expired
                        return true

                    } else {
                        // still good
                        return false
                    }


                }


            } catch (e: Exception) {
                // A failure while converting expires_at raises HxException UNKNOWN instead of
                // returning true or false.
                Log.d(TAG, "Exception=" + e.message)
                throw HxException(HxException.UNKNOWN, e.message)
            }
        }
    }


    private fun getAllergies(auth: HealthPartnersAuth): Pair<Int, String?> {
        try {

            val params = HashMap<String, String>()
            params.put("patient", auth.patient!!)
            params.put("status", "active,completed,intended")
            // todo check valid categories for this resource
            params.put("category", "laboratory")

            var pair = execute(auth, "/AllergyIntolerance", params)

            if (isForbidden(pair.first)) {
                if (auth.refresh_token != null) {

                    val authRespPair = reAuth(auth)

                    if (authRespPair!!.first == 200 && authRespPair!!.second != null) {
                        auth.update(authRespPair!!.second!!)

                        pair = execute(auth, "/AllergyIntolerance", params)
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            return pair


        } catch (ste: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + ste.message)
            throw HxException(408, ste.message)
        } catch (te: TimeoutException) {
            Log.d(TAG, "timeoutException=" + te.message)
            throw HxException(408, te.message)

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: HxException) {
            Log.d(TAG, "getAllergies() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    private fun getImmunizations(auth: HealthPartnersAuth): Pair<Int, String?> {
        try {

            val params = HashMap<String, String>()
            params.put("patient", auth.patient!!)
            params.put("status", "active,completed,intended")
            params.put("category", "laboratory")


            var pair = execute(auth, "/Immunization", params)

            if (isForbidden(pair.first)) {
                if (auth.refresh_token != null) {

                    val authRespPair = reAuth(auth)

                    if (authRespPair!!.first == 200 && authRespPair!!.second != null) {
                        auth.update(authRespPair!!.second!!)

                        pair = execute(auth, "/Immunization", params)
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            return pair


        } catch (ste: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + ste.message)
            throw HxException(408, ste.message)
        } catch (te: TimeoutException) {
            Log.d(TAG, "timeoutException=" + te.message)
            throw HxException(408, te.message)

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: HxException) {
            Log.d(TAG, "getImmunizations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }


    private fun getObservations(auth: HealthPartnersAuth, type: String): Pair<Int, String?> {
        try {
            val params = HashMap<String, String>()
            params.put("patient", auth.patient!!)
            // todo check valid statuses
            params.put("status", "active,completed,intended")
            // todo check valid categories for this resource
            params.put("category", "laboratory")
            params.put("category", type)


            var pair = execute(auth, "/Observation", params)

            if (isForbidden(pair.first)) {
                if (auth.refresh_token != null) {

                    val authRespPair = reAuth(auth)

                    if (authRespPair!!.first == 200 && authRespPair!!.second != null) {
                        auth.update(authRespPair!!.second!!)

                        pair = execute(auth, "/Observation", params)
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            return pair


        } catch (ste: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + ste.message)
            throw HxException(408, ste.message)
        } catch (te: TimeoutException) {
            Log.d(TAG, "timeoutException=" + te.message)
            throw HxException(408, te.message)

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: HxException) {
            Log.d(TAG, "getObservations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    private fun getProcedures(auth: HealthPartnersAuth): Pair<Int, String?> {
        try {
            val params = HashMap<String, String>()
            params.put("patient", auth.patient!!)
            // todo check valid statuses
            params.put("status", "active,completed,intended")
            // todo check valid categories for this resource
            params.put("category", "laboratory")

            Log.d(TAG, "procedures()")
            var pair = execute(auth, "/Procedure", params)

            if (isForbidden(pair.first)) {
                if (auth.refresh_token != null) {

                    val authRespPair = reAuth(auth)

                    if (authRespPair!!.first == 200 && authRespPair!!.second != null) {
                        auth.update(authRespPair!!.second!!)

                        pair = execute(auth, "/Procedure", params)
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            return pair


        } catch (ste: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + ste.message)
            throw HxException(408, ste.message)

        } catch (te: TimeoutException) {
            Log.d(TAG, "timeoutException=" + te.message)
            throw HxException(408, te.message)

        } catch (ce: CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")

        } catch (e: HxException) {
            Log.d(TAG, "getObservations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * GET on careService.base + url with JSON and Bearer headers, returning Get's (status, body)
     * pair. The two parts are joined with no separator, so a base ending in a slash plus
     * "Immunization" gives base + "Immunization". Without a care service the base is an empty
     * string.
     */
    fun execute(auth: HealthPartnersAuth, url: String, params: HashMap<String, String>): Pair<Int, String?> {

        var endPoint: String? = ""

        if (this.careService != null) {
            endPoint = this.careService!!.base
        }

        val headers = HashMap<String, String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)

        // The params become query parameters on the request, as seen from the patient and status
        // keys the callers pass.
        return get.execute(endPoint + url, params, headers)
    }

    /**
     * Like execute, but it always sets the patient and status query params and wraps the result in
     * HxBundleResponse, with data filled only on 200. auth.patient must be non-null, or !! throws.
     */
    fun executeRequest(auth: HealthPartnersAuth, url: String, extraParams: HashMap<String, String>? = null): HxBundleResponse {


        var endPoint: String? = ""

        if (this.careService != null) {
            endPoint = this.careService!!.base
        }

        val headers = HashMap<String, String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)

        // Default filters sent with every search; status lists three values in a single
        // comma-joined parameter.
        val params = HashMap<String, String>()
        params.put("patient", auth.patient!!)
        params.put("status", "active,completed,intended")
        // putAll runs after the defaults, so an extraParams entry for patient or status replaces
        // the default value.
        if (extraParams != null) {
            params.putAll(extraParams!!)
        }

        val pair = get.execute(endPoint + url, params, headers)

        val hxResponse = HxBundleResponse()
        hxResponse.statusCode = pair.first

        // For any status other than 200 the body is dropped, and data keeps its default value.
        if (hxResponse!!.statusCode == 200) {
            hxResponse!!.data = pair.second
        }
        return hxResponse
    }

    /**
     * Requests an absolute URL, such as a reference taken from a resource, with the same headers
     * and default params as executeRequest. In mock mode the scheme-and-host prefix is replaced by
     * api.getBaseUrl(), so recorded references resolve against the mock server.
     */
    fun executeRawRequest(auth: HealthPartnersAuth, fullUrl: String, extraParams: HashMap<String, String>? = null): HxBundleResponse {


        val headers = HashMap<String, String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)

        val params = HashMap<String, String>()
        params.put("patient", auth.patient!!)
        params.put("status", "active,completed,intended")
        if (extraParams != null) {
            params.putAll(extraParams!!)
        }
        // if we are in mock mode, then we slugify the url
        var url = fullUrl
        // Outside mock mode the URL is requested exactly as given.
        if (api.isMock()) {
            // this is  mock mode
            val httpIndexOf = fullUrl!!.indexOf("https://")
            if (httpIndexOf == -1) {
                val hxBundle = HxBundleResponse()
                hxBundle.statusCode = 400
                hxBundle.error = "no https:// found on the reference url"
                return hxBundle
            }
            val indexSlash = fullUrl.indexOf("/", httpIndexOf + 8)
            // With no path after the host, the URL is left unchanged.
            if (indexSlash != -1) {
                // slugify this to make local
                val slug = fullUrl!!.substring(0, indexSlash)
                url = fullUrl!!.replace(slug, api.getBaseUrl());
            }


        }


        // Both mock and real requests go through the shared Get.
        val pair = get.execute(url, params, headers)

        val hxResponse = HxBundleResponse()
        hxResponse.statusCode = pair.first

        if (hxResponse!!.statusCode == 200) {
            hxResponse!!.data = pair.second
        }
        return hxResponse
    }

    // todo this needs a type
    private fun getResource(resourceType: String, auth: HealthPartnersAuth, params: HashMap<String, String>): HxBundleResponse {
        // Runs one search through execute. On 403 with a refresh token, it refreshes, updates auth
        // in place, stores the new token body on the response so the caller can persist it, and
        // retries once. Without a 403, the status and body are copied as they are. A 403 with no
        // refresh token throws HxException 403.
        try {

            val hxBundleResponse = HxBundleResponse()

            val pair = execute(auth, resourceType, params)
            Log.d(TAG, pair.first.toString())

            // Only 403 starts the refresh path; any other failure status is returned to the caller
            // unchanged.
            if (isForbidden(pair.first)) {
                if (auth.refresh_token != null) {

                    val authRespPair = reAuth(auth)

                    if (authRespPair!!.first == 200) {
                        if (authRespPair!!.second != null) {
                            // auth.update changes the caller's auth object, so the retry and every
                            // later request use the new tokens.
                            auth.update(authRespPair.second!!)
                            // return this new auth with updated tokens to the caller so they can re-set
                            hxBundleResponse.auth = authRespPair!!.second

                            // The retry uses the same params and the updated bearer token.
                            val secondPair = execute(auth, resourceType, params)


                            // On a successful retry only data is set; on failure only statusCode
                            // is set.
                            if (secondPair.first == 200) {
                                hxBundleResponse.data = secondPair!!.second
                            } else {
                                hxBundleResponse.statusCode = secondPair.first
                            }
                        }

                    }
                    // todo check this
                    else {
                        // Reports the first call's status, which is 403, with the refresh error
                        // body as the error.
                        hxBundleResponse.statusCode = pair.first
                        if (authRespPair.second != null) {
                            hxBundleResponse.error = authRespPair.second
                        }
                    }

                    // Every refresh outcome leaves through this return.
                    return hxBundleResponse

                } else {
                    throw HxException(403, "access token empty")
                }
            } else {

                // Status and body are copied even when the status is not 200; the get operator
                // then rejects it.
                hxBundleResponse.statusCode = pair.first
                hxBundleResponse.data = pair.second


                return hxBundleResponse
            }
        } catch (ste: SocketTimeoutException) {
            if (api.isVerbose()) {
                Log.d("verbose", "SocketTimeoutException=" + ste.message);
                Log.d(TAG, "SocketTimeoutException=" + ste.message);
            }
            throw HxException(408, ste.message)
        } catch (te: TimeoutException) {
            if (api.isVerbose()) {
                Log.d("verbose", "timeoutException=" + te.message);
                Log.d(TAG, "timeoutException=" + te.message);
            }
            throw HxException(408, te.message)
        } catch (ce: CancellationException) {
            if (api.isVerbose()) {
                Log.d("verbose", "CancellationException=" + ce.message);
                Log.d(TAG, "CancellationException=" + ce.message);
            }
            // Rethrown unchanged, so the get operator and createHealthData decide how to report
            // it.
            throw ce
        } catch (e: HxException) {
            if (api.isVerbose()) {
                Log.d("verbose", "HxException=" + e.statusCode + ",message=" + e.message);
                Log.d(TAG, "HxException=" + e.statusCode + ",message=" + e.message);
            }
            // Keeps the inner status, for example 403 when no refresh token exists.
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Fetches a next-page link with getResultForLink and applies the same single refresh-and-retry
     * on 403 as getResource. The new token body goes on the response so the caller can persist it.
     */
    private fun getDataForLink(url: String, auth: HealthPartnersAuth): HxBundleResponse {
        try {
            val hxBundleResponse = HxBundleResponse()
            val pair = getResultForLink(auth, url)



            if (isForbidden(pair.first)) {
                if (auth.refresh_token != null) {

                    val authRespPair = reAuth(auth)

                    // Requires a 200 and a non-null body before the tokens are updated; otherwise
                    // the response is returned with nothing filled.
                    if (authRespPair!!.first == 200 && authRespPair!!.second != null) {
                        // set it on the auth obj and return it to caller
                        auth.update(authRespPair!!.second!!)
                        // Stored so the caller can see that the tokens changed while paging.
                        hxBundleResponse.auth = authRespPair!!.second

                        val secondPair = getResultForLink(auth, url)

                        // isOk accepts only 200 for the retry.
                        if (isOk(secondPair.first)) {
                            hxBundleResponse.data = secondPair.second
                        } else {
                            if (secondPair.second != null) {
                                hxBundleResponse.error = secondPair.second
                            }
                        }

                    }


                } else {
                    throw HxException(403, "access token empty")
                }
            } else {

                // Without a 403, the status is copied as is; the get operator throws unless it is
                // 200.
                hxBundleResponse.statusCode = pair.first
                hxBundleResponse.data = pair.second
                if (api.isVerbose()) {
                    Log.d("verbose", "success returned building hxBundleResponse with 200 ok")
                    Log.d(TAG, "success returned building hxBundleResponse with 200 ok")
                }
            }

            return hxBundleResponse

        } catch (ste: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + ste.message)
            throw HxException(408, ste.message)
        } catch (te: TimeoutException) {
            Log.d(TAG, "timeoutException=" + te.message)
            throw HxException(408, te.message)

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: HxException) {
            Log.d(TAG, "HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Requests the link exactly as given, with Bearer auth. No mock-mode host rewrite is applied
     * here, unlike executeRawRequest.
     */
    fun getResultForLink(auth: HealthPartnersAuth, link: String): Pair<Int, String?> {
        val headers = HashMap<String, String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)
        // a raw query, we don't pass in any url params because the link contains everything we need
        val rawParams = HashMap<String, String>()

        // The empty params map adds no query parameters to the link.
        return get.execute(link, rawParams, headers)
    }

    /**
     * Returns the next-page URL from a bundle body, or null. A null body, a bundle without a link
     * array, or a link array with only one element all give null. So does a next link on a
     * different origin than careService.base. With two or more links, getNextUrlFromLink picks the
     * one whose relation is next.
     */
    private fun getNextLink(data: String?): String? {
        if (data == null) {
            return null;
        }
        // A body that is not a JSON object throws JSONException, which propagates out of the get
        // operator.
        val jsonOb = JSONObject(data)
        var nextUrl: String? = null
        if (jsonOb.has("link")) {
            val linkArray = jsonOb.getJSONArray("link")
            if (linkArray != null) {
                // check to see if we only have one and that is the self link
                if (linkArray.length() == 1) {
                    // make sure we have the self link
                    if ((linkArray.get(0) as JSONObject).get("url") == "self") {
                        // there is no more
                        return null
                    }
                }
            }
            // A single link never yields a next URL: if it is not self, nextUrl stays null.
            if (linkArray != null && linkArray.length() > 1) {

                // For example, links [{relation:self,...},{relation:next,url:X}] give X.
                nextUrl = getNextUrlFromLink(linkArray)
                if (api.isVerbose()) {
                    Log.d(TAG, "nextUrl=" + nextUrl)
                }
                // Paging only continues while the next link shares the care service's scheme, host
                // and port, so the Bearer header in getResultForLink goes only to that origin.
                if (nextUrl != null && !isCareServiceLink(nextUrl)) {
                    Log.d(TAG, "next link does not point to the care service base, not following it")
                    return null
                }
            }
        }
        return nextUrl
    }

    /**
     * Returns false when no care service is set or its base has no host.
     */
    private fun isCareServiceLink(link: String): Boolean {
        val base = this.careService?.base ?: return false
        val baseUri = Uri.parse(base)
        val linkUri = Uri.parse(link)
        // Scheme and host are compared case-insensitively and the port exactly. Uri.getPort() is
        // -1 when no port is written, so a base without a port and a link with an explicit :443 do
        // not match.
        return baseUri.host != null &&
                baseUri.scheme.equals(linkUri.scheme, ignoreCase = true) &&
                baseUri.host.equals(linkUri.host, ignoreCase = true) &&
                baseUri.port == linkUri.port
    }

    /**
     * Returns the url of the first element whose relation is next, or null if none has it.
     */
    private fun getNextUrlFromLink(links: JSONArray): String? {
        // now we have an array and we have to look for the right relation
        val len = links.length() - 1
        // len is the last index, and it is -1 for an empty array, which skips the loop.
        if (len >= 0) {
            for (i in 0..links.length() - 1) {
                val linkObj = links.get(i) as JSONObject
                val relation = linkObj.get("relation")
                if (relation == "next") {
                    val urlStr = linkObj.getString("url")
                    if (api.isVerbose()) {
                        Log.d(TAG, "getNextUrl returned url=" + urlStr)
                    }
                    return urlStr
                } else {
                    // check for the end of array
                    if (i == len) {
                        // Reaching the last element without a match returns null, which is the
                        // same result as finishing the loop.
                        return null
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns an error object when the Intent's data URI contains clientInfo.redirectUri and
     * carries an error query parameter. The object holds error and error_description, and the
     * description may be null. Any other URI gives null.
     */
    fun getIntentError(intent: Intent):HealthPartnersAuthIntentError?{
        val uri = intent.data
        if(uri == null){
            return null
        }else {
            // This check is outside any try, so a missing clientInfo throws HxException to the
            // caller.
            val clientInfo = this.clientInfo ?: throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${HealthPartnersApi::class.java.name}.setClientInfo() and pass a HealthPartnersConditionParser instance")

            var redirectUril = ""

            if (clientInfo!!.redirectUri == null) {

                redirectUril = ""
            } else {

                redirectUril = clientInfo!!.redirectUri!!
            }

            // check to see if it is our query
            val uriStr = uri!!.toString()

            // indexOf matches the redirect URI anywhere inside the incoming URI, not only as a
            // prefix.
            if (uriStr.indexOf(redirectUril) != -1) {
                Log.d(TAG, "uri=" + uri)
                // The error parameter decides whether an error object is returned.
                val error = uri.getQueryParameter("error")
                if (error != null) {
                    val errorMsg = uri.getQueryParameter("error_description")
                    val e = HealthPartnersAuthIntentError()
                    e.error = error
                    e.error_message   = errorMsg
                    return e

                }

            }
        }
        return null
    }
    fun onNewIntent(intent: Intent): HealthPartnersAuth? {
        val uri = intent.data
        if (uri == null) {
            return null
        } else {
            val clientInfo = this.clientInfo ?: throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${HealthPartnersApi::class.java.name}.setClientInfo() and pass a HealthPartnersConditionParser instance")

            var redirectUril = ""

            if (clientInfo!!.redirectUri == null) {

                redirectUril = ""
            } else {

                redirectUril = clientInfo!!.redirectUri!!
            }

            // check to see if it is our query
            val uriStr = uri!!.toString()

            if (uriStr.indexOf(redirectUril) != -1) {
                Log.d(TAG, "uri=" + uri)
                val code = uri.getQueryParameter("code")
                val state = uri.getQueryParameter("state")
                Log.d(TAG, "state=" + state)
                Log.d(TAG, "code=" + code)
                return HealthPartnersAuth()
            }
        }
        return null
    }

    /**
     * True when the Intent carries a data URI that contains the configured redirect URI as a
     * substring. An Intent without data gives false.
     */
    fun isMyIntent(intent: Intent): Boolean {
        val uri = intent.data
        if (uri == null) {
            return false
        } else {
            // Throws CLIENT_INFO_NOT_SET directly, because there is no surrounding try.
            val clientInfo = this.clientInfo ?: throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${HealthPartnersApi::class.java.name}.setClientInfo() and pass a HealthPartnersConditionParser instance")

            var redirectUril = ""

            if (clientInfo!!.redirectUri == null) {

                redirectUril = ""
            } else {

                redirectUril = clientInfo!!.redirectUri!!
            }

            // check to see if it is our query
            val uriStr = uri!!.toString()

            // Uses the same substring test as getIntentError, so both agree on which Intents
            // belong to this flow.
            if (uriStr.indexOf(redirectUril) != -1) {
                return true


            }
        }
        return false
    }

    /**
     * Builds the authorization-request URI from careService.auth with client_id, redirect_uri,
     * scope, state and response_type=code. Throws CARE_SERVICE_NOT_SET without a care service. The
     * state argument is sent exactly as passed in.
     */
    fun createOauthIntent(state: String): android.net.Uri {
        Log.d(TAG, "createOauthIntent()")
        var authUri = ""
        if (this.careService != null) {
            Log.d(TAG, "care service set")
            authUri = this.careService!!.auth
        } else {
            Log.d(TAG, "createOauthIntent() careService not set it was null")
            throw HxException(HxException.CARE_SERVICE_NOT_SET, "CareService must be set prior to calling any HealthPartners method, call getCareServices() rest endpoint for list of CareService response")
        }

        // buildUpon keeps any query already present on the auth URL and appends the new parameters
        // after it.
        val BASE_AUTH_URL: Uri = Uri.parse(authUri)
        val builder = BASE_AUTH_URL.buildUpon();

        // appendQueryParameter percent-encodes each value, so the spaces in the scope list are
        // sent as %20.
        val uri: Uri = builder.appendQueryParameter("client_id", if (this.clientInfo != null) this.clientInfo!!.clientId else null)
                .appendQueryParameter("redirect_uri", if (this.clientInfo != null) this.clientInfo!!.redirectUri else null)
                // todo this should go through the powerbuilder and insert this
                .appendQueryParameter("scope", if (scope.isNotEmpty()) scope else "patient/Patient.read launch/patient patient/ExplanationOfBenefit.read patient/Practitioner.read patient/Condition.read")
                .appendQueryParameter("state", state)
                .appendQueryParameter("response_type", "code")
                .build();

        if (api.isVerbose()) {
            Log.d(TAG, "intentUri=" + uri);
            Log.d(TAG, "redirect uri=" + if (this.clientInfo != null) this.clientInfo!!.redirectUri else null);
        }

        return uri;
    }

    /**
     * Collects every page of a resource search. The first page comes from getResource, which
     * handles refresh on 403, and each next link from getDataForLink, until getNextLink returns
     * null. Each element holds one page's raw JSON, so three pages linked A, B and then none give
     * a list of three.
     */
    operator fun get(resourceType: String, auth: HealthPartnersAuth, params: HashMap<String, String>): List<HxBundleResponse> {
        val list = ArrayList<HxBundleResponse>()
        // The first request also receives the caller's params; later pages use only the link's own
        // query.
        val firstBundleResponse = getResource(resourceType, auth, params)
        // A first status other than 200 throws HxException, with the response body as its message.
        if (!isOk(firstBundleResponse.statusCode)) {
            throw HxException(firstBundleResponse.statusCode, firstBundleResponse.data)
        } else {
            // A 200 with no body gives an empty list without trying to page.
            if (firstBundleResponse.data == null) {
                return list
            } else {
                list.add(firstBundleResponse)
            }
        }

        // Computed from the first page only; the loop recomputes it from each later page.
        var next = getNextLink(firstBundleResponse.data)

        if (next == null) {
            // this is all were done
            return list
        }

        var finished = false
        // Ends when a page has no next link. There is no page cap, so a server whose links loop
        // would keep this running.
        while (!finished) {
            if (next != null) {
                val bundle = getDataForLink(next!!, auth)
                // Any later page that does not report 200 aborts the whole collection, and the
                // pages gathered so far are discarded.
                if (bundle.statusCode != 200) {
                    throw HxException(bundle.statusCode, bundle.error)
                } else {
                    list.add(bundle)
                    next = getNextLink(bundle.data)
                    if (next == null) {
                        finished = true
                    }
                }
            } else {
                finished = true
            }

        }

        return list
    }


    /**
     * Maps the object under provider to a Provider. Names and code default to empty strings and
     * the type to NPI-1; the other fields default to null. Returns null when the provider key is
     * absent.
     */
    fun getEmrProvider(obj: JSONObject, sourceId: String): Provider? {
        if (obj.has("provider")) {
            val provider = obj.getJSONObject("provider")
            val lastName = if (provider.has("lastName")) provider.getString("lastName") else ""
            val addressLine1 = if (provider.has(OutputModelConstants.addressLine1)) provider.getString(OutputModelConstants.addressLine1) else null
            val addressLine2 = if (provider.has(OutputModelConstants.addressLine2)) provider.getString(OutputModelConstants.addressLine2) else null
            val firstName = if (provider.has("firstName")) provider.getString("firstName") else ""

            val fax = if (provider.has("fax")) provider.getString("fax") else null
            val licenseNumber = if (provider.has("licenseNumber")) provider.getString("licenseNumber") else null
            val city = if (provider.has(OutputModelConstants.city)) provider.getString(OutputModelConstants.city) else null
            val classification = if (provider.has(OutputModelConstants.classification)) provider.getString(OutputModelConstants.classification) else null
            val legalCredential = if (provider.has(OutputModelConstants.legalCredential)) provider.getString(OutputModelConstants.legalCredential) else null
            val phone = if (provider.has(OutputModelConstants.phone)) provider.getString(OutputModelConstants.phone) else null
            val postalCode = if (provider.has(OutputModelConstants.postalCode)) provider.getString(OutputModelConstants.postalCode) else null
            val state = if (provider.has(OutputModelConstants.state)) provider.getString(OutputModelConstants.state) else null
            // An explicit type on the provider overrides the NPI-1 default.
            val type = if (provider.has(OutputModelConstants.type)) provider.getString(OutputModelConstants.type) else "NPI-1"
            val code = if (provider.has("code")) provider.getString("code") else ""
            // Arguments are positional, so their order must match the Provider constructor.
            val p = Provider(type, firstName, lastName, addressLine1, addressLine2, city, classification, fax, legalCredential, licenseNumber, phone, postalCode, state, null, sourceId, code)

            return p
        } else {
            return null
        }
    }

    /**
     * Converts each element of a providers array into a Provider of type
     * OutputModelConstants.provider, using the element's id as the code. Fax and license number
     * are always null. Returns null without the key, and an empty list when no element qualifies.
     */
    fun getValdanixProviders(obj: JSONObject, sourceId: String): List<Provider>? {
        if (obj.has("providers")) {
            if (api.isVerbose()) {
                Log.d("verbose", "found providers")
                Log.d(TAG, "found providers")
            }
            val list = ArrayList<Provider>()
            val providersArr = obj.getJSONArray("providers")
            val len = providersArr.length()
            for (i in 0..len - 1) {
                val provider = providersArr.getJSONObject(i)
                val lastName = if (provider.has("lastName")) provider.getString("lastName") else null
                val firstName = if (provider.has("firstName")) provider.getString("firstName") else null
                val addressLine1 = if (provider.has("addressLine1")) provider.getString("addressLine1") else null
                val addressLine2 = if (provider.has("addressLine2")) provider.getString("addressLine2") else null
                val classification = if (provider.has("classification")) provider.getString("classification") else null
                val legalCredential = if (provider.has("legalCredential")) provider.getString("legalCredential") else null
                val city = if (provider.has("city")) provider.getString("city") else null
                val phone = if (provider.has("phone")) provider.getString("phone") else null
                val postalCode = if (provider.has("postalCode")) provider.getString("postalCode") else null
                val state = if (provider.has("state")) provider.getString("state") else null
                val id = if (provider.has("id")) provider.getString("id") else null
                // An element lacking id or lastName is dropped silently.
                if (id != null && lastName != null) {
                    var role: Role? = null
                    // A role must contain both name and code; getString throws if either is
                    // missing, which leaves this method.
                    if (provider.has("role")) {
                        val rolesObj = provider.getJSONObject("role")
                        val name = rolesObj.getString("name")
                        val code = rolesObj.getString("code")
                        role = Role(name, code)
                    }
                    list.add(Provider(OutputModelConstants.provider, firstName, lastName, addressLine1, addressLine2, city, classification, null, legalCredential, null, phone, postalCode, state, null, sourceId, id, role))
                }
            }
            return list
        } else {
            return null
        }
    }

    /**
     * Reads a single object under provider the same way as the list version. Returns null when the
     * key, the id or the lastName is missing.
     */
    fun getValdanixProvider(obj: JSONObject, sourceId: String): Provider? {
        if (obj.has("provider")) {

            if (api.isVerbose()) {
                Log.d("verbose", "found providers")
                Log.d(TAG, "found providers")
            }

            val provider = obj.getJSONObject("provider")
            val lastName = if (provider.has("lastName")) provider.getString("lastName") else null
            val firstName = if (provider.has("firstName")) provider.getString("firstName") else null
            val addressLine1 = if (provider.has("addressLine1")) provider.getString("addressLine1") else null
            val addressLine2 = if (provider.has("addressLine2")) provider.getString("addressLine2") else null
            val classification = if (provider.has("classification")) provider.getString("classification") else null
            val legalCredential = if (provider.has("legalCredential")) provider.getString("legalCredential") else null
            val city = if (provider.has("city")) provider.getString("city") else null
            val phone = if (provider.has("phone")) provider.getString("phone") else null
            val postalCode = if (provider.has("postalCode")) provider.getString("postalCode") else null
            val state = if (provider.has("state")) provider.getString("state") else null
            val id = if (provider.has("id")) provider.getString("id") else null
            if (id != null) {

                var role: Role? = null
                if (provider.has("role")) {
                    val rolesObj = provider.getJSONObject("role")
                    val name = rolesObj.getString("name")
                    val code = rolesObj.getString("code")
                    role = Role(name, code)
                }
                // The elvis return inside the argument list returns null as soon as lastName is
                // missing.
                val p = Provider(OutputModelConstants.provider, firstName, lastName ?: return null, addressLine1, addressLine2, city, classification, null, legalCredential, null, phone, postalCode, state, null, sourceId, id, role)
                return p
            }
        } else {
            return null
        }
        return null
    }

    /**
     * Builds Diagnosis entries from the otherDiagnosis array, taking each entry's id as the code.
     * Each entry needs an id, text, shortText and deduplicationKey, plus a hxCoding with code and
     * system; otherwise it is skipped.
     */
    fun getValdanixOtherDiagnosis(obj: JSONObject, sourceId: String): List<Diagnosis>? {
        if (obj.has("otherDiagnosis")) {
            if (api.isVerbose()) {
                Log.d("verbose", "found otherDiagnosis")
                Log.d(TAG, "found otherDiagnosis")
            }
            val otherDiagnosis = obj.getJSONArray("otherDiagnosis")
            val len = otherDiagnosis.length()
            // The list is created on the first qualifying entry, so the result is null both
            // without the key and when nothing qualifies.
            var list: ArrayList<Diagnosis>? = null
            for (i in 0..len - 1) {
                var diagnosis = otherDiagnosis.getJSONObject(i)
                // This outer code, from the entry's id, is the one passed to Diagnosis.
                val code = if (diagnosis.has(OutputModelConstants.id)) diagnosis.getString(OutputModelConstants.id) else null
                val text = if (diagnosis.has(OutputModelConstants.text)) diagnosis.getString(OutputModelConstants.text) else null
                val shortText = if (diagnosis.has(OutputModelConstants.shortText)) diagnosis.getString(OutputModelConstants.shortText) else null
                val deduplicationKey = if (diagnosis.has(OutputModelConstants.deduplicationKey)) diagnosis.getString(OutputModelConstants.deduplicationKey) else null
                var hxCoding: HxCoding? = null;
                // A hxCoding without code or system skips the entry through continue; an entry
                // with no hxCoding key at all is rejected by the null check below.
                if (diagnosis.has(OutputModelConstants.hxCoding)) {
                    val coding = diagnosis.getJSONObject(OutputModelConstants.hxCoding)
                    val code = if (coding.has(CommonConstants.code)) coding.getString(CommonConstants.code) else null
                    val system = if (coding.has(CommonConstants.system)) coding.getString(CommonConstants.system) else null
                    val name = if (coding.has(OutputModelConstants.name)) coding.getString(OutputModelConstants.name) else null
                    // The name is optional; only code and system are required.
                    if (code != null && system != null) {
                        hxCoding = HxCoding(code, system, name)

                    } else {
                        // this happens afterward if hxCoding == nul, so just continue
                        continue
                    }
                }

                // All five values must be present for an entry to be kept.
                if (code != null && text != null && hxCoding != null && shortText != null && deduplicationKey != null) {
                    val d = Diagnosis(code, text, shortText, hxCoding, deduplicationKey)
                    if (list == null) {
                        list = ArrayList<Diagnosis>();
                    }
                    list.add(d)
                }
            }
            // May return null even though the otherDiagnosis key was present.
            return list
        } else {
            return null;
        }
    }

    /**
     * Maps the object under organization to an Organization whose type is
     * OutputModelConstants.organization. Returns null when the key, businessName or id is missing;
     * every other field is optional.
     */
    fun getValdanixOrganization(obj: JSONObject, sourceId: String): Organization? {
        if (obj.has("organization")) {
            if (api.isVerbose()) {
                Log.d("verbose", "found organization")
                Log.d(TAG, "found organization")
            }
            // Read only after has() confirms the key, so a missing organization returns null
            // rather than throwing.
            val org = obj.getJSONObject("organization")
            var businessName = ""
            // we are returning null if either of these is not found. This might create problems in the future
            if (org.has("businessName")) {
                businessName = org.getString("businessName")
            } else {
                // Missing businessName returns null, not an organization with a blank name.
                return null // this has to be found
            }

            var id = ""

            // id is required in the same way as businessName.
            if (org.has("id")) {
                id = org.getString("id")
            } else {
                // null on not found means we dont return an organization
                return null
            }
            val addressLine1 = if (org.has("addressLine1")) org.getString("addressLine1") else null
            val addressLine2 = if (org.has("addressLine2")) org.getString("addressLine2") else null
            val fax = if (org.has("fax")) org.getString("fax") else null
            val city = if (org.has("city")) org.getString("city") else null
            val licenseNumber = if (org.has("licenseNumber")) org.getString("licenseNumber") else null
            val phone = if (org.has("phone")) org.getString("phone") else null
            val postalCode = if (org.has("postalCode")) org.getString("postalCode") else null
            val state = if (org.has("state")) org.getString("state") else null
            val taxonomyCode = if (org.has("taxonomyCode")) org.getString("taxonomyCode") else null
            val classification = if (org.has("classification")) org.getString("classification") else null

            // Arguments are positional; sourceId comes from the caller, not from the JSON.
            val o = Organization(OutputModelConstants.organization, businessName, addressLine1, addressLine2, city, classification, fax, licenseNumber, phone, postalCode, state, taxonomyCode, sourceId, id)
            return o



        } else {
            return null
        }
    }


    /**
     * Keeps only instructions that have routeText, timing.text and timing.repeat.period. Start and
     * end default to CommonConstants.beginningOfTime. asNeeded defaults to false and both dose
     * fields are null. Returns null when no instruction qualifies.
     */
    fun getValdanixDosageInstructions(obj: JSONObject): List<DosageInstruction>? {
        var di: DosageInstruction? = null
        var list: ArrayList<DosageInstruction>? = null

        // Without the dosageInstructions key, the result is null.
        if (obj.has(CommonConstants.dosageInstructions)) {
            val dosageInstructions = obj.getJSONArray(CommonConstants.dosageInstructions)
            val len = dosageInstructions.length()
            for (i in 0..len - 1) {
                val instruction = dosageInstructions.getJSONObject(i)
                var asNeeded = if (instruction.has("asNeeded")) instruction.getBoolean("asNeeded") else false
                var route: String? = null
                // routeText is the outermost gate, so an instruction without a route is dropped
                // even if its timing is complete.
                if (instruction.has("routeText")) {
                    route = instruction.getString("routeText")
                    var timing: Timing? = null
                    if (instruction.has("timing")) {
                        val tim = instruction.getJSONObject("timing")
                        // Both repeat and text must sit on the timing object; period is then read
                        // from repeat.
                        if (tim.has("repeat")) {
                            val repeatObj = tim.getJSONObject("repeat")
                            if (tim.has("text")) {
                                val timingText = tim.getString("text")
                                if (repeatObj != null) {
                                    if (repeatObj.has("period")) {
                                        val periodObj = repeatObj.getJSONObject("period")
                                        // Dates here are used as stored, without the trimDateStr
                                        // call the other dosage readers apply.
                                        var start = CommonConstants.beginningOfTime
                                        if (periodObj.has("start")) {
                                            start = periodObj.getString("start")
                                        }
                                        var end = CommonConstants.beginningOfTime
                                        if (periodObj.has("end")) {
                                            end = periodObj.getString("end")
                                        }

                                        val period = DatePeriod(start, end);
                                        val repeat = Repeat(period);
                                        timing = Timing(timingText, repeat)

                                        // Only this innermost branch adds an instruction.
                                        di = DosageInstruction(asNeeded, null, null, timing, route);
                                        if (list == null) {
                                            list = ArrayList<DosageInstruction>()
                                        }
                                        list.add(di)

                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        return list
    }


    /**
     * Reads dosageInstruction entries. A timing with repeat and code becomes a DosageInstruction
     * only when repeat has boundsPeriod. A timing with repeat but no code becomes one only when
     * repeat has period and a boundsPeriod holding both start and end. A timing without repeat is
     * skipped.
     */
    fun getEmrDosageIntructions(obj: JSONObject): List<DosageInstruction>? {
        var list: ArrayList<DosageInstruction>? = null
        // Without the key, the result is null rather than an empty list.
        if (obj.has("dosageInstruction")) {
            val dosageInstructionsObj = obj.getJSONArray("dosageInstruction")
            val iLen = dosageInstructionsObj.length()
            for (i in 0..iLen - 1) {
                val dosageObj = dosageInstructionsObj.getJSONObject(i)
                // first asNeededBoolean asNeeded
                val asNeeded = if (dosageObj.has("asNeededBoolean")) dosageObj.getBoolean("asNeededBoolean") else false
                // route
                var route: String? = null
                // The route comes from route.text, and is null when either key is missing.
                if (dosageObj.has("route")) {
                    if (dosageObj.getJSONObject("route").has("text")) {
                        route = dosageObj.getJSONObject("route").getString("text")
                    }
                }
                var timing: Timing? = null
                // R3
                //"timing":{
                //  "code":{
                //      "text":"once a day - in the evening"
                //  }
                //},
                // R4
                //"timing":{
                //  "repeat":{
                //      "period":300
                //       "periodUnit":"d"
                //    },
                //   "boundsPeriod":{
                //      "start":"2002-03-18",
                //      "end":"2002-05-17"
                //    }
                //}
                // todo add parsing for R4
                if (dosageObj.has("timing")) {
                    // Only the timing is checked here; entries without it contribute nothing.
                    val timingObj = dosageObj.getJSONObject("timing")
                    // repeat is required on both paths; without it the entry is skipped.
                    if (timingObj.has("repeat")) {
                        val repeat = timingObj.getJSONObject("repeat")
                        // The else-if below runs only when timing has no code.
                        if (timingObj.has("code")) {
                            val text = timingObj.getJSONObject("code").getString("text")
                            if (repeat != null) {

                                // Start and end default to CommonConstants.beginningOfTime, so a
                                // boundsPeriod with neither still produces an instruction.
                                if (repeat.has("boundsPeriod")) {
                                    val periodObj = repeat.getJSONObject("boundsPeriod")
                                    var start = CommonConstants.beginningOfTime
                                    if (periodObj.has("start")) {
                                        // Dates pass through trimDateStr before they are stored.
                                        start = periodObj.getString("start").trimDateStr()
                                    }
                                    var end = CommonConstants.beginningOfTime
                                    if (periodObj.has("end")) {
                                        end = periodObj.getString("end").trimDateStr()
                                    }

                                    val period = DatePeriod(start, end);
                                    // The inner repeat shadows the JSON repeat object for the rest
                                    // of this block.
                                    val repeat = Repeat(period);
                                    timing = Timing(text, repeat)

                                    val di = DosageInstruction(asNeeded, null, null, timing, route);
                                    if (list == null) {
                                        list = ArrayList<DosageInstruction>()
                                    }
                                    list.add(di)
                                }
                            }
                        } else if (repeat.has("period")) {

                            var frequency = 0
                            if (repeat.has("frequency")) {
                                frequency = repeat.getInt("frequency")
                            }
                            // ok here we can get a null period
                            // this happens when we have a period value of 1 and a freq of 7, in this case, we skip this particular dosage info because we don't have enough information
                            var period: DatePeriod? = null
                            // On this path a DatePeriod is built only when both start and end
                            // exist; otherwise the entry is skipped.
                            if (repeat.has("boundsPeriod")) {

                                val periodObj = repeat.getJSONObject("boundsPeriod")
                                val start = if (periodObj.has("start")) periodObj.getString("start").trimDateStr() else null
                                val end = if (periodObj.has("end")) periodObj.getString("end").trimDateStr() else null
                                // Half-open ranges are rejected here, unlike the branch above,
                                // which defaults a missing end.
                                if (end != null && start != null) {
                                    period = DatePeriod(start, end)

                                }

                            }
                            if (period != null) {
                                val repeat = Repeat(period);
                                // Timing text is the literal repeat, because there is no code text
                                // to use.
                                val timing = Timing("repeat", repeat)

                                if (list == null) {
                                    list = ArrayList<DosageInstruction>();
                                }
                                list.add(DosageInstruction(asNeeded, null, null, timing, route))
                            }


                        }

                    }
                }


            }//for dosageObj

        }

        return list
    }

    /**
     * Reads dosage, or dosageInstruction, which wins if both exist. Each element needs timing.
     * With repeat and boundsPeriod, it yields text from timing.code.text, or repeat when there is
     * no code. With code and no repeat, it yields a text-only Timing. doseQuantity.value becomes
     * the Quantity amount.
     */
    fun getEmrDosage(obj: JSONObject): List<DosageInstruction>? {
        var list: ArrayList<DosageInstruction>? = null
        var dosageObj: JSONArray? = null
        // Either key is read as an array. getJSONArray throws if the value is not an array, and
        // that exception propagates.
        if (obj.has("dosage")) {
            dosageObj = obj.getJSONArray("dosage")
        }
        // hack this is here because the dobj uses different type keys
        if (obj.has("dosageInstruction")) {
            // When both keys exist, this assignment replaces the dosage array read above.
            dosageObj = obj.getJSONArray("dosageInstruction")
        }

        if (dosageObj != null) {
            val dLen = dosageObj.length()
            for (j in 0..dLen - 1) {
                val dObj = dosageObj.getJSONObject(j)
                // first asNeededBoolean -- asNeeded
                val asNeeded = if (dObj.has("asNeededBoolean")) dObj.getBoolean("asNeededBoolean") else false
                // route
                var route: String? = null
                if (dObj.has("route")) {
                    if (dObj.getJSONObject("route").has("text")) {
                        route = dObj.getJSONObject("route").getString("text")
                    }
                }
                var timing: Timing? = null
                // R3
                //"timing":{
                //  "code":{
                //      "text":"once a day - in the evening"
                //  }
                //},
                // R4
                //"timing":{
                //  "repeat":{
                //      "period":300
                //       "periodUnit":"d"
                //    },
                //   "boundsPeriod":{
                //      "start":"2002-03-18",
                //      "end":"2002-05-17"
                //    }
                //}
                // todo add parsing for R4
                if (dObj.has("timing")) {
                    // Elements without timing are skipped, even when they carry a doseQuantity.
                    val timingObj = dObj.getJSONObject("timing")
                    var doseQuantity: Quantity? = null
                    // The dose is read before the timing branches, so both kinds of instruction
                    // below carry it.
                    if (dObj.has("doseQuantity")) {
                        val doseQuantityObj = dObj.getJSONObject("doseQuantity")
                        // getDouble throws when value is missing or not numeric, which aborts the
                        // whole call.
                        val amount = doseQuantityObj.getDouble("value")
                        // assuming that the amount is always mg
                        doseQuantity = Quantity(amount, null, null, null);
                    }
                    if (timingObj.has("repeat")) {
                        val repeat = timingObj.getJSONObject("repeat")
                        // Falls back to the text repeat when timing has no code.
                        val text = if (timingObj.has("code")) timingObj.getJSONObject("code").getString("text") else "repeat"
                        if (repeat != null) {

                            // repeat without boundsPeriod adds nothing, even when timing.code is
                            // present.
                            if (repeat.has("boundsPeriod")) {
                                val periodObj = repeat.getJSONObject("boundsPeriod")
                                var start = CommonConstants.beginningOfTime
                                if (periodObj.has("start")) {
                                    start = periodObj.getString("start").trimDateStr()
                                }
                                var end = CommonConstants.beginningOfTime
                                if (periodObj.has("end")) {
                                    end = periodObj.getString("end").trimDateStr()
                                }

                                val period = DatePeriod(start, end);
                                val repeat = Repeat(period);
                                val timing = Timing(text, repeat)

                                val di = DosageInstruction(asNeeded, doseQuantity, null, timing, route);
                                if (list == null) {
                                    list = ArrayList<DosageInstruction>()
                                }
                                list.add(di)
                            }
                        }
                    } else if (timingObj.has("code")) {
                        // todo--check to see if code contains associative array--doseQuantity could be in that code
                        val text = timingObj.getJSONObject("code").getString("text")
                        // A code-only timing has no Repeat, so this DosageInstruction has a Timing
                        // with text and a null repeat.
                        val timing = Timing(text, null)

                        val di = DosageInstruction(asNeeded, doseQuantity, null, timing, route);
                        if (list == null) {
                            list = ArrayList<DosageInstruction>()
                        }
                        list.add(di)
                    }
                }

            }
        }
        return list
    }

    /**
     * Releases the shared Get used by execute, executeRequest, executeRawRequest and
     * getResultForLink.
     */
    fun onDestroy() {
        get.onDestroy()
    }

    /**
     * Only 403 starts the refresh-and-retry paths in getResource and getDataForLink; other error
     * statuses are returned as they are.
     */
    fun isForbidden(statusCode: Int): Boolean {
        return statusCode == 403
    }

    /**
     * Only 200 counts as success, so a 201 or 204 on a page makes the get operator throw.
     */
    fun isOk(statusCode: Int): Boolean {
        return statusCode == 200
    }

}
