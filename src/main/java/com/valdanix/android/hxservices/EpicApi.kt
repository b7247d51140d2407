/*
 * Fetches one patient's records from a FHIR R2 REST service, or reads them from a mock JSON
 * document. It resolves the practitioners those records reference, sends the collected codes to a
 * coding lookup, and turns the coded answer into a HealthData of health objects. It also performs
 * the OAuth authorization-code and refresh-token exchanges. createHealthData drives the flow in
 * order: paged GETs through get, getResource and getDataForLink; parsing into an id-keyed
 * originalMap; getAllReferences and getDoctor, which enrich those resources and fill
 * codesDataManager; then parseToHealthObjects, which sends each coded id to a factory. careService
 * and clientInfo must be set before any network call, and a 403 answer leads to one reAuth with
 * the refresh token and a single retry.
 */
package com.valdanix.android.hxservices

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log

import com.valdanix.android.hxservices.epic.factories.AllergyFactory
import com.valdanix.android.hxservices.epic.factories.ConditionFactory
import com.valdanix.android.hxservices.epic.factories.ImmunizationFactory
import com.valdanix.android.hxservices.epic.factories.MedicationFactory
import com.valdanix.android.hxservices.epic.factories.ObservationFactory
import com.valdanix.android.hxservices.epic.factories.PatientFactory
import com.valdanix.android.hxservices.epic.factories.ProcedureFactory
import com.valdanix.android.hxservices.epic.factories.ProviderFactory
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.private_models.HxBundleResponse
import com.valdanix.android.hxservices.private_models.HxCoding
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.Diagnosis
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Patient
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Role
import com.valdanix.android.hxservices.public_models.epic.EpicAuth
import com.valdanix.android.hxservices.public_models.epic.EpicAuthIntentError
import com.valdanix.android.hxservices.public_models.epic.EpicClientInfo
import com.valdanix.android.hxservices.public_models.fhirr2.DosageInstruction
import com.valdanix.android.hxservices.public_models.fhirr2.Quantity
import com.valdanix.android.hxservices.public_models.fhirr2.Repeat
import com.valdanix.android.hxservices.public_models.fhirr2.Timing
import com.valdanix.android.hxservices.public_models.lighthouse.AuthResponse
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth

import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import kotlin.Pair

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds per-session state: the care service, client info, OAuth state, optional mock documents and
 * two JSON work areas. Because of that state, one instance serves one connection flow at a time;
 * the methods read and write these fields without any locking.
 */
class EpicApi(var api: Api) {
    private val TAG = EpicApi::class.java!!.simpleName
    /**
     * Holds the OAuth state sent by createOauthIntent, or the value given to setOauthState.
     * hasExpectedState compares the redirect's state query parameter against it. While it is
     * empty, any returned state is accepted.
     */
    private var oauthState: String = ""
    private var scope: String = ""
    /**
     * The JvmName annotations rename the generated accessors so they do not clash on the JVM with
     * the explicit setClientInfo method declared further down.
     */
    @get:JvmName("readClientInfo") @set:JvmName("writeClientInfo") var clientInfo: EpicClientInfo? = null
    /**
     * Supplies the base URL for resource GETs, the token URL for code and refresh exchanges, and
     * the auth URL for the authorization request. Its accessors are renamed for the same reason as
     * clientInfo's, because getCareService and setCareService are also declared explicitly.
     */
    @get:JvmName("readCareService") @set:JvmName("writeCareService") var careService: CareService? = null
    private var MAX_LOG_LENGTH = 4000
    private var newAuthJson: String? = null
    /**
     * When non-null, createHealthData makes no network calls and reads both the request bundle and
     * the codes response from this document.
     */
    private var mockJson: String? = null
    /**
     * When non-null in the live path, this document is parsed and used in place of the
     * coding-server answer; the server call is then skipped.
     */
    private var mockCodesJson: String? = null
    /**
     * Cache keyed by the practitioner reference URL. getDoctor consults it first and, on a hit,
     * attaches the cached JSON as "provider" without a new request.
     */
    private var providersFoundMap = HashMap<String, JSONObject>()
    /**
     * Created with an empty "healthObjects" array; getAllReferences reads that array (taken from
     * api.epicApi) to learn which resources to enrich.
     */
    var dataManager = JSONObject()
        private set

    /**
     * Built in init with "codes", "npis" and "resolved_providers". getDoctor appends practitioner
     * NPIs to "npis", and createHealthData posts api.epicApi's copy of this object to the coding
     * lookup.
     */
    var codesDataManager = JSONObject()
        private set

    private var utils: FhirR2Utils
    /**
     * The HTTP GET helper. It is distinct from the paging get(...) method of this class, which
     * callers with a resource type and params resolve to.
     */
    private var get: com.valdanix.android.hxservices.Get

    /**
     * Gives both JSON work areas the fixed shape that the later code reads with getJSONArray and
     * getJSONObject. Without these keys those reads would throw JSONException.
     */
    init {
        val codesObject = JSONObject()
        val list = JSONArray()
        codesDataManager.put("codes", codesObject)
        codesDataManager.put("npis", list)
        codesDataManager.put("resolved_providers", JSONObject())
        dataManager.put("healthObjects", JSONArray())


        // Both helpers share the same api instance, so verbose mode, mock mode and the base URL
        // apply to them as well.
        utils = FhirR2Utils(api)
        get = com.valdanix.android.hxservices.Get(api)
    }

    /**
     * Indexes a mock request bundle by resource id so that later steps can find the original
     * resource from a coded id. The bundle must have an "entry" array whose items each hold a
     * "resource" object; otherwise getJSONArray or getJSONObject throws JSONException.
     */
    private fun buildMapFromMock(jsonReqObject: JSONObject, originalMap: MutableMap<String, JSONObject>) {
        if (api.isVerbose()) {
            Log.d("verbose", "buildMapFromMock()")
            Log.d(TAG, "$TAG buildMapFromMock()")
        }
        val requestObjectsArray = jsonReqObject.getJSONArray("entry")
        val jsonArrayLength = requestObjectsArray.length()


        // Entries whose resource has no "id" are skipped entirely, so they never appear in
        // originalMap and cannot be turned into health objects.
        for (i in 0 until jsonArrayLength) {
            val jObj = requestObjectsArray.getJSONObject(i)
            val jsonObjectResource = jObj.getJSONObject("resource")

            if (jsonObjectResource.has("id")) {
                val id = jsonObjectResource.getString("id")
                if (api.isVerbose()) {
                    Log.d("verbose", "adding key id =$id and original json resource to a Map (originalMap)")
                    Log.d(TAG, "$TAG adding key id =$id and original json resource to a Map (originalMap)")
                }
                // A repeated id overwrites the earlier entry, so the last resource with that id in
                // the bundle wins.
                originalMap[id] = jsonObjectResource

                /* copy the providers attached to the entry onto its resource */
                if (jObj.has("providers")) {
                    // Copies the entry-level providers onto the resource itself.
                    // getValdanixProviders later reads "providers" from the resource object. The
                    // resource object held in originalMap is the same one being modified.
                    jsonObjectResource.put("providers", jObj.getJSONArray("providers"))
                }
            }
        }
    }

    /**
     * Returns the parsed HealthData, or throws HxException. Timeouts become 408, cancellation
     * becomes CANCELLED, an HxException passes through unchanged, and anything else becomes
     * UNKNOWN. oldCodeStyle selects which coding-server call is used in the live path. If no codes
     * response is available, an empty HealthData is returned.
     */
    fun createHealthData(auth: EpicAuth, progressListener: ProgressListener, oldCodeStyle: Boolean = false): HealthData {
        try {
            if (api.isVerbose()) {
                Log.d("verbose", "createHealthData()")
                Log.d(TAG, "$TAG createHealthData()")
            }

            var healthData = HealthData()
            var theJson: JSONObject? = null


            /**
             * mock data set?
             */
            val originalMap = mutableMapOf<String, JSONObject>()
            // Mock mode. The document must be an object with "request", a bundle, and "response",
            // a codes answer shaped like the coding server's reply. No careService or clientInfo
            // is needed on this path.
            if (mockJson != null) {
                if (api.isVerbose()) {
                    Log.d("verbose", "EpicApi mock is set")
                    Log.d(TAG, "$TAG mock is set")
                }


                try {
                    theJson = JSONObject(mockJson)

                    Log.d("verbose", "theJson=$theJson")
                    // Both keys are required. A missing "request" or "response" is reported as
                    // INVALID_INPUT before any parsing of the bundle happens.
                    if (theJson.has("request")) {
                        if (theJson.has("response")) {


                            val theRequestObj = theJson.getJSONObject("request")


                            if (api.isVerbose()) {
                                Log.d("verbose", " building a mapping object from mock data")
                                Log.d(TAG, "$TAG building a mapping object from mock data")
                            }
                            // The map must be built from the request before theJson is replaced by
                            // the response, because only the request side holds the original
                            // resources.
                            buildMapFromMock(theRequestObj, originalMap)
                            // From here on theJson is the codes response, which is handed to
                            // parseToHealthObjects below exactly as a server answer would be.
                            theJson = theJson.getJSONObject("response")
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG response from server $theJson")
                                Log.d(TAG, " reseponse from server $theJson")
                            }
                        } else {
                            if (api.isVerbose()) {
                                Log.d("verbose", "no response object in your sample json")
                                Log.d(TAG, "$TAG no response object in your sample json")
                            }
                            throw HxException(HxException.INVALID_INPUT, "your mock data needs to have a key value (response) object")
                        }
                    } else {
                        if (api.isVerbose()) {
                            Log.d("verbose", "no request object in your sample json")
                            Log.d(TAG, "$TAG no request object in your sample json")
                        }
                        throw HxException(HxException.INVALID_INPUT, "your mock data needs to have key value (request) object")
                    }

                } catch (e: JSONException) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG JSONException() the data in the mock json cannot be created properly")
                        Log.d(TAG, "JSONException() the data in the mock json cannot be created properly")
                    }
                    // Malformed mock text, or a missing "entry" or "resource" inside it, lands
                    // here and is reported as INVALID_INPUT with the parser's message.
                    throw HxException(HxException.INVALID_INPUT, "your mock data is invalid. I could not create a JSONObject from it: " + e.message)

                } catch (e: Exception) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG Exception() loadin mock json cannot be created properly")
                        Log.d(TAG, "Exception() loading mock json cannot be created properly")
                    }
                    throw HxException(HxException.INVALID_INPUT, "your mock data, something went wrong " + e.message)

                }

            } else {
                if (api.isVerbose()) {
                    Log.d("verbose", "no mock, interactive mode")
                    Log.d(TAG, "$TAG no mock, interactive mode")
                }

                // Both settings are checked up front so that the live path fails fast with a
                // specific code instead of failing later on a missing URL or client id.
                val thisCareService = careService ?: throw HxException(HxException.CARE_SERVICE_NOT_SET, "Please call ${VaApi::class.java.name}.setCareService() and pass the careService instance")
                if (clientInfo == null) throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a EpicClientInfo instance")


                // Registers the care service on the shared api, so code elsewhere that reads the
                // current care service sees this one.
                api.setCurrentCareService(thisCareService)


                var responses: List<HxBundleResponse> = mutableListOf()

                val params = HashMap<String, String>()
                // The patient demographics come first. Their body is turned into a Patient by
                // PatientFactory and handed to api.addPatient, separately from the bundle parsing
                // below.
                responses = get("Patient/" + auth.patient, auth, params)

                // Only the first page is read, and only on a 200; a missing body or a null from
                // the factory leaves no patient added without any error.
                if (responses.size > 0 && responses[0].statusCode == 200) {
                    val dataStr: String? = responses[0].data
                    var po: Patient? = null

                    if (dataStr != null) {
                        val jObject = JSONObject(dataStr)

                        val pf = PatientFactory()
                        po = pf.create(jObject)

                        if (po != null) {
                            api.addPatient(po)
                        }
                    }
                }


                // Every search below needs the patient id. auth.patient!! throws
                // NullPointerException when it is unset, which the outer catch turns into UNKNOWN.
                params.clear()
                params["patient"] = auth.patient!!

                responses = get("Immunization", auth, params)

                for (response in responses) {
                    // Each page of the paged result is parsed on its own. The parser receives
                    // originalMap, the same map that getAllReferences and parseToHealthObjects
                    // later look ids up in. In this path buildMapFromMock is not called, so any
                    // entries in originalMap come from these parser calls.
                    val x = response.parseLinkEntries(api)
                    val parser = com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser(ProgressListener.keyEpic, api)
                    parser.parseEntriesIntoCommonHealthCareObjects(x, originalMap)
                }

                params.clear()
                params["patient"] = auth.patient!!
                // These params (patient plus status) are not cleared again until the Observation
                // searches, so MedicationStatement, MedicationOrder, AllergyIntolerance and
                // Procedure are all queried with the same status filter as Condition.
                params["status"] = "active,completed,intended"

                responses = get("Condition", auth, params)

                for (response in responses) {
                    val x = response.parseLinkEntries(api)
                    val parser = com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser(ProgressListener.keyEpic, api)
                    parser.parseEntriesIntoCommonHealthCareObjects(x, originalMap)
                }

                responses = get("MedicationStatement", auth, params)
                for (response in responses) {
                    val x = response.parseLinkEntries(api)
                    val parser = com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser(ProgressListener.keyEpic, api)
                    parser.parseEntriesIntoCommonHealthCareObjects(x, originalMap)
                }



                responses = get("MedicationOrder", auth, params)
                for (response in responses) {
                    val x = response.parseLinkEntries(api)
                    val parser = com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser(ProgressListener.keyEpic, api)
                    parser.parseEntriesIntoCommonHealthCareObjects(x, originalMap)
                }


                // The run blocks only group the statements; the requests still go out one after
                // another in the order written.
                run {
                    responses = get("AllergyIntolerance", auth, params)
                    for (response in responses) {
                        val x = response.parseLinkEntries(api)
                        val parser = com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser(ProgressListener.keyEpic, api)
                        parser.parseEntriesIntoCommonHealthCareObjects(x, originalMap)
                    }
                }

                run {
                    responses = get("Procedure", auth, params)
                    for (response in responses) {
                        val x = response.parseLinkEntries(api)
                        val parser = com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser(ProgressListener.keyEpic, api)
                        parser.parseEntriesIntoCommonHealthCareObjects(x, originalMap)
                    }
                }

                // Observations are fetched twice, once with category=laboratory and once with
                // category=vital-signs, each as a fresh param set. Both result sets are parsed
                // into the same originalMap.
                params.clear()
                params["patient"] = auth.patient!!
                params["status"] = "active,completed,intended"
                params["category"] = "laboratory"
                responses = get("Observation", auth, params)
                for (response in responses) {
                    val x = response.parseLinkEntries(api)
                    val parser = com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser(ProgressListener.keyEpic, api)
                    parser.parseEntriesIntoCommonHealthCareObjects(x, originalMap)
                }

                params.clear()
                params["patient"] = auth.patient!!
                params["status"] = "active,completed,intended"
                params["category"] = "vital-signs"

                responses = get("Observation", auth, params)
                for (response in responses) {
                    val x = response.parseLinkEntries(api)
                    val parser = com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser(ProgressListener.keyEpic, api)
                    parser.parseEntriesIntoCommonHealthCareObjects(x, originalMap)
                }

                // Must run after all the parsing above, because it walks the collected health
                // objects and looks each one up in originalMap. It must also run before the codes
                // post, since getDoctor adds practitioner NPIs to codesDataManager["npis"].
                getAllReferences(ProgressListener.keyEpic, auth, originalMap)

                // The posted object is the codesDataManager of api.epicApi, including the NPIs
                // that getDoctor collected. Its answer is the codes response that
                // parseToHealthObjects consumes.
                theJson = if (mockCodesJson == null) {
                    val objectToPost = api.epicApi.codesDataManager
                    if (oldCodeStyle) {
                        api.findCodingsOnValdanixServerOldCodeStyleWrapper(objectToPost)
                    } else {
                        api.findCodingsOnValdanixServer(objectToPost)
                    }
                } else {
                    JSONObject(mockCodesJson!!)
                }
            }


            // A null theJson, for example when the coding lookup returns null, skips parsing and
            // returns the empty HealthData created above.
            if (theJson != null) {
                if (api.isVerbose()) {
                    Log.d("verbose", " parseToHealthObjects()")
                    Log.d(TAG, "$TAG parseToHealthObjects()")
                }
                progressListener.parsingProgress(ProgressListener.keyEpic, ProgressListener.messageTypeParsing)
                // The lab template from api is passed along with the codes response and the id
                // map.
                healthData = parseToHealthObjects(api.labTemplate, theJson, originalMap)
                Log.d("tag", "done")
            } else {
                if (api.isVerbose()) {
                    Log.d("verbose", " server codes NOT found!")
                    Log.d(TAG, "$TAG server codes NOT Found!")
                }
            }


            return healthData

        } catch (ex: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=${ex.message}")
            // Socket timeouts and timeouts on waiting for a result are both reported as status
            // 408, keeping the underlying message.
            throw HxException(408, ex.message)
        } catch (ex: TimeoutException) {

            Log.d(TAG, "timeoutException=${ex.message}")
            throw HxException(408, ex.message)
        } catch (ex: CancellationException) {

            // Cancellation is converted into an HxException with CANCELLED. Callers of
            // createHealthData therefore see a single exception type.
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (ex: HxException) {
            // Rethrown before the generic branch, so HxExceptions from the mock checks or from the
            // get calls keep their own status codes.
            throw ex
        } catch (ex: Exception) {
            Log.d(TAG, "Main Exception=${ex.message}")
            throw HxException(HxException.UNKNOWN, ex.message)

        }

    }

    /**
     * Returns the object's sourceId value when present. Otherwise it returns the current care
     * service id, and falls back to CommonConstants.unknown when no care service is set.
     */
    fun getSourceId(obj: JSONObject): String {
        var result = CommonConstants.unknown
        if (obj.has(CommonConstants.sourceId)) {
            result = obj.getString(CommonConstants.sourceId)
        } else {
            val thisCareService = getCareService()
            if (thisCareService != null) {
                result = thisCareService.id
            }
        }
        return result
    }



    /**
     * Resolves practitioner references for each collected health object whose original resource is
     * found in originalMap. A reference URL that failed once is recorded in doctorErrorUrls and is
     * not requested again during this call.
     */
    private fun getAllReferences(emrKey: Int, auth: EpicAuth, originalMap: Map<String, JSONObject>) {

        /**
         * Resolves the practitioner references (performer, asserter, recorder, informationSource,
         * prescriber, requester) of the original resource of every collected health object
         * through the EMR REST API
         */


        var dataManager = api.dataManager
        // The work area is chosen by EMR key. For keyEpic it is this api's epicApi data, for
        // keyHumana the humanaApi data, and otherwise api's own dataManager.
        if (emrKey == ProgressListener.keyEpic) {
            dataManager = api.epicApi.dataManager
        } else if (emrKey == ProgressListener.keyHumana) {
            dataManager = api.humanaApi.dataManager
        }


        val healthObjects = dataManager.getJSONArray("healthObjects")

        // Shared across all resources in this call, so a practitioner URL that returned a non-200
        // status or an HxException is skipped for every later resource that references it.
        val doctorErrorUrls = mutableListOf<String>()

        val healthObjectsLength = healthObjects.length()
        for (j in 0 until healthObjectsLength) {
            val originalJsonResourceObj = healthObjects.getJSONObject(j)

            // Entries without "resourceType" are ignored. For the rest, "id" must exist, or
            // getString throws JSONException out of this method.
            if (originalJsonResourceObj.has("resourceType")) {

                val resourceType = originalJsonResourceObj.getString("resourceType")
                    // The health-object entry carries the id, but getDoctor annotates the full
                    // original resource from originalMap, which parseToHealthObjects later passes
                    // to the factories.
                    val resource = originalMap[originalJsonResourceObj.getString("id")]
                    if (resource != null) {


                        if (api.isVerbose()) {
                            Log.d("verbose", "$TAG processing type=$resourceType")
                            Log.d(TAG, " processing type=$resourceType")
                        }
                        // Each resource type names its practitioner in a different field. Types
                        // not listed here get no provider lookup.
                        when (resourceType) {

                            "Observation" -> {


                                // performer is an array, so every element is resolved. The other
                                // types below hold a single reference object.
                                if (resource.has("performer")) {
                                    val array = resource.getJSONArray("performer")
                                    val performerLength = array.length()
                                   for(k in 0 until performerLength) {
                                        val ref = array.get(k) as JSONObject
                                       getDoctor(doctorErrorUrls, ref, auth, resource)
                                   }
                                }
                            }
                            "Condition" -> {
                                if (resource.has("asserter")) {
                                    val ref = resource.getJSONObject("asserter")
                                    getDoctor(doctorErrorUrls, ref, auth, resource)
                                }
                            }

                            "AllergyIntolerance" -> {
                                if (resource.has("recorder")) {
                                    val ref = resource.getJSONObject("recorder")
                                    getDoctor(doctorErrorUrls, ref, auth, resource)

                                }

                            }
                            "MedicationStatement" -> {
                                // A MedicationStatement may resolve two references. Because
                                // getDoctor overwrites "provider", the prescriber, resolved
                                // second, is the one left on the resource when both succeed.
                                if (resource.has("informationSource")) {
                                    val ref = resource.getJSONObject("informationSource")
                                    getDoctor(doctorErrorUrls, ref, auth, resource)
                                }

                                if (resource.has("prescriber")) {
                                    val ref = resource.getJSONObject("prescriber")
                                    getDoctor(doctorErrorUrls, ref, auth, resource)
                                }
                            }
                            "MedicationOrder" -> {
                                if (resource.has("prescriber")) {
                                    val ref = resource.getJSONObject("prescriber")
                                    getDoctor(doctorErrorUrls, ref, auth, resource)
                                }
                            }
                            "Immunization" -> {
                                if (resource.has("requester")) {
                                    val ref = resource.getJSONObject("requester")
                                    getDoctor(doctorErrorUrls, ref, auth, resource)
                                }
                            }
                        }

                        if (api.isVerbose()) {
                            Log.d("verbose", "${TAG}completed processing type$resourceType")
                            Log.d(TAG, " completed type=$resourceType")
                        }
                    }
                }

        }
    }


    /**
     * Looks up the practitioner behind ref["reference"] and records the result on
     * originalResourceObject. It writes "provider" (a small JSON with code, type, names and id),
     * "provider_npi" when an identifier matches, and, for physicians, an entry in
     * api.internalDataManager["resolved_providers"]. A ref without "reference" is ignored.
     */
    private fun getDoctor(doctorErrorUrls: MutableList<String>, ref: JSONObject, auth: EpicAuth, originalResourceObject: JSONObject) {
        if (ref.has("reference")) {
            var url = ref.getString("reference")
            Log.d("found", "looking in map for url=$url")
            // A cache hit attaches the stored provider JSON and makes no request.
            if (providersFoundMap.containsKey(url)) {
                val obj = providersFoundMap[url]
                Log.d("found", "found provider$obj")
                originalResourceObject.put("provider", obj!!)
            } else {

                Log.d("found", "not found")
                if (!doctorErrorUrls.contains(url)) {


                    // Only references containing "practitioner", in any letter case, are fetched.
                    // Others, such as organization or patient links, return without being added to
                    // doctorErrorUrls.
                    if (url.lowercase(Locale.getDefault()).indexOf("practitioner") == -1) {
                        if (api.isVerbose()) {
                            Log.d("verbose", "$TAG url does not contain practitioner ignoring")
                            Log.d(TAG, " url does not contain practitioner ignoring")
                        }
                        return
                    }

                    if (api.isMock) {
                        /**
                         * make sure urls are fitting our test servers hosted baseUrl
                         */

                        val n1 = url.indexOf("https://")
                        val n2 = url.indexOf("/", n1 + 8)
                        if (n2 != -1) {
                            val originalBaseUrl = url.substring(0, n2)
                            url = url.replace(originalBaseUrl, api.baseUrl)
                        }
                    }


                    try {
                        // The practitioner is fetched as a single resource with the current bearer
                        // token. Unlike the paged calls, a 403 here is not retried after a
                        // refresh; it is simply recorded as an error URL below.
                        val pair = getResultForLink(auth, url)
                        if (pair.first == 200) {
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG resourceType=${originalResourceObject.getString("resourceType")}")
                                Log.d("verbose", "$TAG url=$url")
                                Log.d("verbose", "$TAG pair.second=${pair.second}")
                                Log.d(TAG, "pair.second=${pair.second}")
                                originalResourceObject.put("providerJson", pair.second)
                            }
                            val providerJsonObj = JSONObject(pair.second!!)

                            /**
                             * record the NPI found in the identifiers
                             */
                            if (providerJsonObj.has("identifier")) {
                                // Scans the identifiers for the one whose system matches the fixed
                                // value below and takes its value as the NPI.
                                val identifierArray = providerJsonObj.getJSONArray("identifier")

                                val identLength = identifierArray.length()
                                for (i in 0 until identLength) {
                                    val obj = identifierArray.getJSONObject(i)
                                    if (obj.has("system")) {
                                        val system = obj.getString("system")

                                        if (system == "urn:oid:1.2.840.114350.1.13.136.3.7.2.696570") {
                                            if (obj.has("value")) {
                                                val npi = obj.getString("value")
                                                originalResourceObject.put("provider_npi", npi)


                                                // Adds the NPI to codesDataManager["npis"] only if
                                                // the same string is not already there, so each NPI
                                                // is sent to the coding lookup once.
                                                val npiList = codesDataManager.getJSONArray("npis")
                                                if (npiList.length() == 0) {
                                                    npiList.put(npi)
                                                } else {
                                                  var b = false
                                                    val length = npiList.length()

                                                    for(i in 0 until length)
                                                    {
                                                        if (npiList.getString(i) == npi) {
                                                            b = true
                                                            break
                                                        }
                                                    }
                                                    if (b != true) {
                                                        npiList.put(npi)
                                                    }
                                                }

                                            }
                                            // Stops at the first identifier with the matching
                                            // system, even when that identifier has no value.
                                            break
                                        }


                                    }
                                }
                            }


                            // Only a practitioner with a "name" object produces a provider.
                            // Without one the resource gets at most "provider_npi".
                            if (providerJsonObj.has("name")) {
                                val nameObj = providerJsonObj.getJSONObject("name")
                                var familyArray: JSONArray? = null
                                var givenArray: JSONArray? = null
                                if (nameObj.has("family")) {
                                    familyArray = nameObj.getJSONArray("family")
                                }

                                if (nameObj.has("given")) {
                                    givenArray = nameObj.getJSONArray("given")
                                }

                                var providerId: String? = null
                                if (providerJsonObj.has("id")) {
                                    providerId = providerJsonObj.getString("id")
                                }


                                /**
                                 * Build provider
                                 */
                                val provider = JSONObject()
                                // The provider's code is the id of the referencing resource, not
                                // the practitioner's id. The resource must have that id key, or
                                // getString throws, which the generic catch below reports to the
                                // event callback.
                                val eid = originalResourceObject.getString(OutputModelConstants.id)
                                provider.put(OutputModelConstants.code, eid)
                                // Marks this provider as an individual (NPI-1) type, using the
                                // shared constant.
                                provider.put("type", CommonConstants.NPI1) //type is NPI-1

                                if (givenArray != null && givenArray.length() > 0) {
                                    provider.put("firstName", givenArray.get(0))

                                   if(givenArray.get(0) == "Mar")
                                    {
                                        Log.d("tag","mark")
                                    }
                                }

                                var isResolvedPRovider = false
                                if (familyArray != null && familyArray.length() > 0) {
                                    provider.put("lastName", familyArray.get(0))
                                }

                                // The provider is attached to the resource before the role check,
                                // so non-physician practitioners are still recorded on the
                                // resource. Only physicians go into resolved_providers.
                                originalResourceObject.put("provider", provider)
                                // A physician is detected when any practitionerRole has role.text
                                // equal to "physician", ignoring letter case. One such role is
                                // enough.
                                if (providerJsonObj.has("practitionerRole")) {
                                    val practitionerRoleArray = providerJsonObj.getJSONArray("practitionerRole")

                                    val length = practitionerRoleArray.length()
                                    for (i in 0 until length) {
                                       val obj = practitionerRoleArray.getJSONObject(i)
                                        if (obj.has("role")) {
                                            val roleObj = obj.getJSONObject("role")
                                            if (roleObj.has("text")) {
                                                val roleString = roleObj.getString("text")
                                                if (roleString.lowercase(Locale.getDefault()) == "physician") {
                                                    isResolvedPRovider = true
                                                    Log.d("role", "role=$roleString")
                                                }
                                            }
                                        }
                                    }

                                }

                                    Log.d("found", "adding provider to map $url")
                                // The practitioner's own id is stored after the resource id has
                                // already been used as "code", so both are present. Because the
                                // same JSONObject is already attached, the id also appears on the
                                // resource's "provider".
                                provider.put("id", providerId)
                                // Resolved physicians are keyed by practitioner id in
                                // api.internalDataManager, so one practitioner referenced from
                                // several resources occupies a single entry.
                                if (isResolvedPRovider) {
                                    val resolvedProvidersObject =
                                        api.internalDataManager.getJSONObject("resolved_providers")
                                    resolvedProvidersObject.put(providerId, provider)
                                }
                            }

                        } else {
                            // A non-200 answer records the URL so no later resource in this
                            // getAllReferences call requests it again.
                            doctorErrorUrls.add(url)
                        }


                    } catch (ve: HxException) {
                        // An HxException also marks the URL as bad and is reported through the
                        // event-tracking callback, if one is set, rather than rethrown.
                        doctorErrorUrls.add(url)
                        var msg = "unknown"
                        if (ve.message != null) {
                            msg = ve.message!!
                        }
                        val cb = HxServices.api.getEventTrackingCallback()
                        cb?.onEvent("HxServices EpicApi ", msg)
                    } catch (e: Exception) {
                        // Any other exception, such as a JSON parse error, is only reported to the
                        // callback. The URL is not added to doctorErrorUrls, so a later resource
                        // with the same reference will try it again.
                        val cb = HxServices.api.getEventTrackingCallback()
                        cb?.onEvent("HxServices EpicApie", "" + e.message)
                    }
                }
                else{
                    Log.d(TAG, "error the url was found to be bad already$url")}


            }
        }
    }

    /**
     * Fetches each organization reference in the array and appends an NPI-2 provider to
     * originalResourceObject["providers"], creating the array if absent. Unlike getDoctor,
     * failures are not caught here and propagate to the caller.
     */
    private fun getOrganization(healthObjectsJsonArray: JSONArray, auth: EpicAuth, originalResourceObject: JSONObject) {
        val len = healthObjectsJsonArray.length()

        for (k in 0 until len) {
            val organizationObj = healthObjectsJsonArray.get(k) as JSONObject

            if (organizationObj.has("reference")) {
                var organizationReference = organizationObj.getString("reference")
                if (organizationReference.lowercase(Locale.getDefault()).indexOf("organization") == -1) {

                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG url does not contain organization ignoring")
                        Log.d(TAG, " url does not contain organization ignoring")
                    }
                    return
                }

                if (api.isMock) {
                    /**
                     * make sure urls are fitting our test servers hosted baseUrl
                     */

                    val n1 = organizationReference.indexOf("https://")
                    val n2 = organizationReference.indexOf("/", n1 + 8)
                    if (n2 != -1) {
                        val originalBaseUrl = organizationReference.substring(0, n2)
                        organizationReference = organizationReference.replace(originalBaseUrl, api.baseUrl)
                    }
                }




                // No 403 retry happens here; any status other than 200 simply adds nothing for
                // that reference.
                val pair = getResultForLink(auth, organizationReference)
                if (pair.first == 200) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG resourceType=${originalResourceObject.getString("resourceType")}")
                        Log.d("verbose", "$TAG url=$organizationReference")
                        Log.d("verbose", "$TAG pair.second=${pair.second}")
                        Log.d(TAG, "pair.second=${pair.second}")
                        originalResourceObject.put("providerJson", pair.second)
                    }
                    val providerJsonObj = JSONObject(pair.second!!)
                    if (providerJsonObj.has("name")) {
                        val nameObj = providerJsonObj.getJSONObject("name")

                        // name.family, name.given and id are all required once "name" exists, and
                        // both arrays must be non-empty. Otherwise JSONException propagates out of
                        // the loop.
                        val familyArray = nameObj.getJSONArray("family")
                        val givenArray = nameObj.getJSONArray("given")

                        val providerId = providerJsonObj.getString("id")
                        val provider = JSONObject()
                        provider.put("type", CommonConstants.NPI2)
                        provider.put("firstName", givenArray.get(0))
                        provider.put("lastName", familyArray.get(0))

                        // the code is the organization id followed by the last segment of the reference
                        val index = organizationReference.lastIndexOf("/")

                        // Example: providerId "A" and reference ".../Organization/9" give suffix
                        // "9" and code "A9". A reference with no "/" yields lastIndexOf = -1, so
                        // the whole reference becomes the suffix.
                        val suffix = organizationReference.substring(index + 1)
                        provider.put("code", providerId + suffix)

                        // The array object is put back under the same key. JSONArray.put already
                        // appends in place, so this step does not change the result.
                        if (originalResourceObject.has("providers")) {
                            val providersJSONArray = originalResourceObject.getJSONArray("providers")
                            providersJSONArray.put(provider)
                            originalResourceObject.put("providers", providersJSONArray)
                        } else {
                            val providersJSONArray = JSONArray()
                            providersJSONArray.put(provider)
                            originalResourceObject.put("providers", providersJSONArray)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the final HealthData from the codes response. First it adds the resolved providers,
     * then each coded entry whose id is found in originalMap, dispatched on the coding's "type".
     * The response must contain "codes" and "resolved_providers", or JSONException propagates to
     * createHealthData.
     */
    private fun parseToHealthObjects(labTemplate: JSONObject, responseJsonObj: JSONObject, originalMap: Map<String, JSONObject>): HealthData {
        /**
         * For every coded id of the codes response, look up its original resource in originalMap
         * and build the health object matching the coded type
         */


        val healthData = HealthData()
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG parseToHealthObjects")
            Log.d(TAG, " parseToHealthObjects")
        }


        /**
         * from the response object parse the codes response object
         */
        val codesJsonObj = responseJsonObj.getJSONObject("codes")
        // This is the coding server's resolved_providers answer, not the local codesDataManager or
        // internalDataManager copies.
        val resolveProviderJsonObj = responseJsonObj.getJSONObject("resolved_providers")

        //put resolved providers into a list
        val providers = mutableListOf<HealthObject>()
        // Each resolved provider is tagged with type "provider" before ProviderFactory builds it;
        // a null from the factory is skipped.
        val providersIt = resolveProviderJsonObj.keys()
        while (providersIt.hasNext()) {
            val key = providersIt.next()
            val provider = resolveProviderJsonObj.getJSONObject(key)
            provider.put("type", "provider")
            val pb = ProviderFactory(api)
            val ro = pb.create(provider)
            if (ro != null) {
                // Duplicate detection relies on HealthObject equality, so two providers count as
                // the same only if their equals says so.
                val isContainedInList = providers.contains(ro)
                if (isContainedInList == false) {
                    providers.add(ro)
                }
            }
        }
        if (providers.size > 0) {
            healthData.healthObjects.addAll(providers)
        }


        if (api.isVerbose()) {
            Log.d("verbose", "$TAG finding keys in map")
            Log.d(TAG, " finding keys in map")
        }
        val allKeysThatExistInOriginalMap = codesJsonObj.keys()

        if (api.isVerbose()) {
            Log.d("verbose", "$TAG finding keys")
            Log.d(TAG, " finding keys")
        }
        // Each key of "codes" maps to one coding object, which must hold the original resource
        // "id" and a "type" naming the kind of health object to build.
        while (allKeysThatExistInOriginalMap.hasNext()) {
            val key = allKeysThatExistInOriginalMap.next()

            if (key == "TRRo1BjAvoNeqeSdcG7yevWh-g2pMM8TKt6yPyTMe.ukB") {
                Log.d("tag", "tesst")
            }

            if (api.isVerbose()) {
                Log.d("verbose", "$TAG  key=$key")
                Log.d(TAG, " key=$key")
            }

            val resourceCoding = codesJsonObj.getJSONObject(key)


            if (api.isVerbose()) {
                Log.d("verbose", "$TAG  key=$key")
                Log.d(TAG, " key=$key")
            }


            /**
             * find id
             */
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG finding id")
                Log.d(TAG, " finding id")
            }
            val originalId = resourceCoding.getString("id")

            if (originalId == "TlGELLOHltYQVmAl8CilAtAB") {
                Log.d("tag", "marc")
            }

            if (originalId == "TRRo1BjAvoNeqeSdcG7yevWh-g2pMM8TKt6yPyTMe.ukB") {
                Log.d("tag", "tesst")
            }

            if (originalId == "TRRo1BjAvoNeqeSdcG7yevQO5QSbjj-z.uD20K4ghpnsB") {
                Log.d("verbose", "art")
            }


            /**
             * find original
             */
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG originalId =$originalId")
                Log.d(TAG, " originalId = $originalId")
            }


            // Errors for one coded entry are captured here, so a failure in one factory does not
            // stop the remaining entries.
            var ex: Exception? = null
            try {
                // Coded ids with no original resource are skipped; in mock mode that happens for
                // any id missing from the request bundle.
                if (originalMap.containsKey(originalId)) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG finding type")
                        Log.d(TAG, " finding type")
                    }
                    val originalRequestObjectObject = originalMap[originalId]!!

                    // A coding without "type" is skipped. Otherwise the type string selects the
                    // factory, and an unknown type falls to the last branch and is skipped.
                    if (resourceCoding.has("type")) {
                        val originalRequestType = resourceCoding.getString("type")
                        if (originalRequestType == OutputModelConstants.condition) {
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${OutputModelConstants.condition}  found calling ConditionBuilder(api).create() for id=$originalId")
                                Log.d(TAG, "${OutputModelConstants.condition}  found calling ConditionBuilder(api).create() for id=$originalId")
                            }


                            val cb = ConditionFactory(api)
                            // Conditions are the only factory here that also receives the whole
                            // codes response, alongside the original resource and its coding.
                            val condition = cb.create(originalRequestObjectObject, resourceCoding, responseJsonObj)

                            if (condition != null) {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${OutputModelConstants.condition}  added to healthObject id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.condition} added to healthObject id=$originalId")
                                }
                                healthData.healthObjects.add(condition)
                            } else {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${OutputModelConstants.condition}  was targeted but the healthObject could not be created id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.condition} was targeted but the healthObject could not be created id=$originalId")
                                }
                            }
                        } else if (originalRequestType == OutputModelConstants.immunization) {
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${OutputModelConstants.immunization}  found calling ImmunizationBuilder(api).create() for id=$originalId")
                                Log.d(TAG, "${OutputModelConstants.immunization}  found calling ImmunizationBuilder(api).create() for id=$originalId")
                            }
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${OutputModelConstants.immunization}  codesJsonObj=$codesJsonObj")
                                Log.d(TAG, "${OutputModelConstants.immunization}  codesJsonObj=$codesJsonObj")
                            }


                            val ib = ImmunizationFactory(api)
                            // A null result from a factory means the entry could not be built; it
                            // is logged in verbose mode and left out of the output.
                            val immunization = ib.create(originalRequestObjectObject, resourceCoding)

                            if (immunization != null) {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${OutputModelConstants.immunization}  added to healthObject id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.immunization} added to healthObject id=$originalId")
                                }
                                healthData.healthObjects.add(immunization)
                            } else {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${OutputModelConstants.immunization}  was targeted but the healthObject could not be created id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.immunization} was targeted but the healthObject could not be created id=$originalId")
                                }
                            }
                        } else if (originalRequestType == OutputModelConstants.allergy) {

                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${OutputModelConstants.allergy}  found calling AllergyBuilder(api).create() for id=$originalId")
                                Log.d(TAG, "${OutputModelConstants.allergy}  found calling AllergyBuilder(api).create() for id=$originalId")
                            }
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${OutputModelConstants.allergy}  codesJsonObj=$codesJsonObj")
                                Log.d(TAG, "${OutputModelConstants.allergy}  codesJsonObj=$codesJsonObj")
                            }


                            val ab = AllergyFactory(api)
                            val allergy = ab.create(originalRequestObjectObject, resourceCoding)

                            if (allergy != null) {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${OutputModelConstants.allergy}  added to healthObject id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.allergy} added to healthObject id=$originalId")
                                }
                                healthData.healthObjects.add(allergy)
                            } else {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${OutputModelConstants.allergy}  was targeted but the healthObject could not be created id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.allergy} was targeted but the healthObject could not be created id=$originalId")
                                }
                            }
                        } else if (originalRequestType == CommonConstants.procedure) {

                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${CommonConstants.procedure}  found calling ProcedureBuilder(api).create() for id=$originalId")
                                Log.d(TAG, "${CommonConstants.procedure}  found calling ProcedureBuilder(api).create() for id=$originalId")
                            }
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${CommonConstants.procedure}  codesJsonObj=$codesJsonObj")
                                Log.d(TAG, "${CommonConstants.procedure}  codesJsonObj=$codesJsonObj")
                            }


                            if (originalId == "TRRo1BjAvoNeqeSdcG7yevQO5QSbjj-z.uD20K4ghpnsB") {
                                Log.d("verbose", "id=$originalId")
                            }

                            val pb = ProcedureFactory(api)
                            // Procedures are built with createOld, not create.
                            val procedure = pb.createOld(originalRequestObjectObject, resourceCoding)

                            if (procedure != null) {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${CommonConstants.procedure}  added to healthObject id=$originalId")
                                    Log.d(TAG, "${CommonConstants.procedure} added to healthObject id=$originalId")
                                }
                                healthData.healthObjects.add(procedure)
                            } else {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${CommonConstants.procedure}  was targeted but the healthObject could not be created id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.allergy} was targeted but the healthObject could not be created id=$originalId")
                                }
                            }
                        } else if (originalRequestType == OutputModelConstants.observation) {
                            Log.d("observation", "in obs")
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${OutputModelConstants.allergy}  found calling ObservationBuilder(api).create() for id=$originalId")
                                Log.d(TAG, "${OutputModelConstants.observation}  found calling ObservationBuilder(api).create() for id=$originalId")
                            }
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${OutputModelConstants.observation}  codesJsonObj=$codesJsonObj")
                                Log.d(TAG, "${OutputModelConstants.observation}  codesJsonObj=$codesJsonObj")
                            }
                            Log.d("observation", "create()")
                            val ob = ObservationFactory(api)
                            val obs: HealthObject? = ob.create(originalRequestObjectObject, resourceCoding)
                            if (obs != null) {
                                Log.d("observation", "${obs.id()}")
                            }


                            if (obs != null) {
                                // The factory result is cast to Observation. A different
                                // HealthObject subtype would throw ClassCastException, which the
                                // catch below absorbs for this entry.
                                obs as Observation
                                Log.d("observation", "observation=loincId=${obs.loincId},hxLoincId=${obs.hxLoincId}")

                                val idx = obs.loincId.indexOf("55284")
                                if (idx == 0) {
                                    Log.d("loinc", "found")
                                }

                            // Observations are not added to healthData directly here. Instead the
                            // original id, the observation and healthData are passed to
                            // api.addTemplateDataToObservation.
                            api.addTemplateDataToObservation(originalId, obs, healthData)
                                Log.d("observation", "after updating lab reports")
                            } else {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${OutputModelConstants.allergy}  was targeted but the healthObject could not be created id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.allergy} was targeted but the healthObject could not be created id=$originalId")
                                }
                            }
                        }
                        else if (originalRequestType == OutputModelConstants.medication) {

                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG${OutputModelConstants.medication}  found calling MedicationBuilder(api).create() for id=$originalId")
                                Log.d(TAG, "${OutputModelConstants.medication}  found calling MedicationBuilder(api).create() for id=$originalId")
                            }


                            val mB = MedicationFactory(api)
                            // Medication resources of either kind, statement or order, come
                            // through the same medication type and the same factory.
                            val med = mB.create(originalRequestObjectObject, resourceCoding)

                            if (med != null) {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${OutputModelConstants.medication}  added to healthObject id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.medication} added to healthObject id=$originalId")
                                }
                                healthData.healthObjects.add(med)
                            } else {
                                if (api.isVerbose()) {
                                    Log.d("verbose", "$TAG${OutputModelConstants.medication}  was targeted but the healthObject could not be created id=$originalId")
                                    Log.d(TAG, "${OutputModelConstants.medication} was targeted but the healthObject could not be created id=$originalId")
                                }
                            }
                        } else {
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG, type not implemented yet $originalRequestType, skipping this id for output $originalId")
                                Log.d(TAG, ", type not implemented yet $originalRequestType, skipping this id for output $originalId")
                            }
                        }

                    } else {
                        if (api.isVerbose()) {
                            Log.d("verbose", "$TAG type not found inside object from server$resourceCoding, skipping this id!")
                            Log.d(TAG, "type not found inside object from server$resourceCoding, skippping this id!")
                        }
                    }

                } else {
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG originalMap does not contain id=$originalId meaning this id is skipped for output")
                        Log.d(TAG, "original Map does not containg id=$originalId meaning this id is skipped for output")
                    }
                }
            } catch (e: Exception) {
                // The exception is kept and only logged in verbose mode, so a failed entry is
                // dropped from the output without any error reaching the caller.
                ex = e
            }

            if (ex != null) {
                if (api.isVerbose()) {
                    Log.d("verbose", "${TAG}Exception ${ex.message}")
                    Log.d(TAG, "Exception ${ex.message}")
                }

            }
        }
        return healthData
    }

    /**
     * Exchanges auth.refresh_token for new tokens at careService.token, using HTTP Basic
     * credentials built from clientId and clientSecret. Returns the status and body from PostForm;
     * callers pass a 200 body to auth.update. An HxException is returned as a pair with its status
     * instead of being thrown, while timeouts become a thrown 408.
     */
    fun reAuth(auth: EpicAuth): Pair<Int, String?> {

        try {
            if (clientInfo == null) {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a EpicClientInfo instance")
            }
            val clientId = clientInfo?.clientId ?: ""
            val clientSecret = clientInfo?.clientSercret ?: ""
            val postForm = PostForm(api)
            // With no care service set, the URL is empty and the failure comes from PostForm
            // itself.
            var url = careService?.token ?: ""

            Log.d(TAG, "url=$url")




            val params = HashMap<String, String>()
            // The scope sent is the one stored on auth, not clientInfo.scope; when auth has no
            // scope, no scope parameter is sent.
            auth.scope?.let {
                params["scope"] = it
            }
            params["grant_type"] = "refresh_token"

            auth.refresh_token?.let {
                params["refresh_token"] = it
            }


            val headers = HashMap<String, String>()
            headers["charset"] = "UTF-8"


            // Example: client id "c" and secret "s" give "c:s", which is Base64-encoded into the
            // Basic header value.
            val plainCreds = "$clientId:$clientSecret"
            val base64CredsBytes = plainCreds.toByteArray()
            val autHeaderValue = Base64.encodeToString(base64CredsBytes, Base64.DEFAULT)
            // Base64.DEFAULT ends its output with a line break (and wraps long output), so the
            // newlines are removed to keep the header value on one line.
            val fixedAuthHeaderValue = autHeaderValue.replace("\n","")



            headers["Authorization"] = "Basic $fixedAuthHeaderValue"
            return postForm.execute(url, params = params, headers = headers)

        } catch (ve: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ve: TimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ve: CancellationException) {
            throw ve
        } catch (ve: HxException) {
            Log.d(TAG, "getAuthFor() HxException=${ve.statusCode}")
            // Errors raised as HxException, including a missing clientInfo, come back as
            // (statusCode, message). Callers such as checkAuth and getResource then see a non-200
            // first value.
            return Pair(ve.statusCode, ve.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)

        }
    }

    /**
     * Exchanges the authorization code from the redirect URI for tokens at careService.token with
     * grant_type=authorization_code. Returns the PostForm status and body; a state mismatch or
     * missing configuration is returned as a (status, message) pair rather than thrown.
     */
    fun getAuthFor(uri: Uri): Pair<Int, String?> {
        try {
            if (clientInfo == null) {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a EpicClientInfo instance")
            }
            val clientId = clientInfo?.clientId ?: ""

            // Checked before the code is used. A redirect whose state differs from the one
            // recorded by createOauthIntent is answered with (400, message) and no token request
            // is made.
            if (!hasExpectedState(uri)) {
                throw HxException(400, "state does not match the authorization request")
            }

            // A missing code leaves the "code" parameter out of the form entirely; the request is
            // still sent.
            val code = uri.getQueryParameter("code")

            Log.d(TAG, "clientId")

            val plainCreds = "$clientId:"
            val base64CredsBytes = plainCreds.toByteArray()
            val autHeaderValue = Base64.encodeToString(base64CredsBytes, Base64.DEFAULT)
            val fixedAuthHeaderValue = autHeaderValue.replace("\n","")
            val authHeader = "Basic $fixedAuthHeaderValue"
            Log.d(TAG, "authHeader=$authHeader")

            val postForm = PostForm(api)
            var url = ""


            if (careService == null) {
                Log.d(TAG, "hxeception careservice not set")
                throw HxException(HxException.CARE_SERVICE_NOT_SET, "CareService must be set prior to calling any LighthouseApi method, call getCareServices() rest endpoint for list of CareService response")
            }

            url = careService?.token ?: ""


            val params = HashMap<String, String>()
            code?.let {
                params["code"] = it
            }

            clientInfo?.let {
                it.scope?.let {
                    params["scope"] = it
                }
            }
            // redirect_uri must match the value sent in the authorization request, which
            // createOauthIntent took from the same clientInfo.redirectUri.
            params["grant_type"] = "authorization_code"
            params["client_id"] = clientId
            params["redirect_uri"] = clientInfo!!.redirectUri

            val headers = HashMap<String, String>()

            return postForm.execute(url, params = params, headers = headers)

        } catch (ve: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ve: TimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ce: CancellationException) {
            Log.d(TAG, "ce=${ce.message}")
            throw ce
        } catch (ve: HxException) {
            Log.d(TAG, "getAuthFor() HxException=${ve.statusCode}")
            return Pair(ve.statusCode, ve.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)

        }

    }

    /**
     * Returns (200, null) when auth is null or the token has not expired. When it has expired, it
     * calls reAuth and returns (200, AuthResponse with the body as its second argument) on
     * success, or (status, AuthResponse with the body as its first argument) on failure. Missing
     * expires_in is an HxException with 400.
     */
    fun checkAuth(auth: EpicAuth?): Pair<Int, AuthResponse?> {
        try {
            if (auth == null) {
                return Pair(200, null)
            }

            if (auth.expires_in == null) throw HxException(400, "expires_in is empty")
            val tokenExpiredDate = auth.expires_in!!

            val TIME_ZONE = "UTC" // or PST or any other
            val timeZone = TimeZone.getTimeZone(TIME_ZONE)


            val tokenExpiredDateCal = Calendar.getInstance()

            // expires_in is passed to Date(...), so it is read as an absolute timestamp in
            // milliseconds, not as a number of seconds remaining.
            tokenExpiredDateCal.time = Date(tokenExpiredDate)
            tokenExpiredDateCal.timeZone = timeZone

            val nowCal = Calendar.getInstance()
            nowCal.timeInMillis = Date().time
            nowCal.timeZone = timeZone

            // Calendar.after compares instants, so the UTC zone set on both calendars does not
            // change the result. Only the two times matter.
            if (nowCal.after(tokenExpiredDateCal)) {

                val reAuthResponse = reAuth(auth)


                Log.d(TAG, "pair.first" + reAuthResponse.first)
                if (reAuthResponse.first == 200) {
                    return Pair(200, AuthResponse(null, reAuthResponse.second))
                } else {
                    return Pair(reAuthResponse.first, AuthResponse(reAuthResponse.second, null))
                }
            } else {
                return Pair(200, null)
            }
        } catch (ce: TimeoutException) {

            // A socket timeout inside reAuth already arrives here as an HxException with 408 and
            // is rethrown by the HxException branch below.
            Log.d(TAG, "timeoutException=${ce.message}")
            throw HxException(408, ce.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (ve: HxException) {
            throw ve
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)

        }

    }

    /**
     * Returns true when auth is null, when expires_at is missing, or when the current time is past
     * expires_at read as a millisecond timestamp; it returns false otherwise.
     */
    fun isAuthExpired(auth: MedicareAuth?): Boolean {
        try {
            if (auth == null) {
                return true
            }



            if (auth.expires_at == null) return true
            val tokenExpiredDate = auth.expires_at!!

            val TIME_ZONE = "UTC" // or PST or any other
            val timeZone = TimeZone.getTimeZone(TIME_ZONE)

            val tokenExpiredCal = Calendar.getInstance()

            tokenExpiredCal.time = Date(tokenExpiredDate)
            tokenExpiredCal.timeZone = timeZone

            val nowCal = Calendar.getInstance()
            nowCal.timeInMillis = Date().time
            nowCal.timeZone = timeZone

            return nowCal.after(tokenExpiredCal)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)

        }
    }

    /**
     * Fetches one page of AllergyIntolerance with patient, status and category=laboratory. A 403
     * triggers one refresh and a single retry. No paging is done here; use get for next links.
     */
    private fun getAllergies(auth: EpicAuth): Pair<Int, String?> {
        try {

            val params = HashMap<String, String>()
            params["patient"] = auth.patient!!
            params["status"] = "active,completed,intended"
            params["category"] = "laboratory"

            var pair = execute(auth, "/AllergyIntolerance", params)

            // The retry only happens when reAuth returns 200 with a body; otherwise the original
            // 403 pair is returned to the caller.
            if (pair.first.isForbidden()) {

                // Without a refresh token a 403 cannot be recovered, so it is raised as an
                // HxException with 403.
                if (auth.refresh_token == null) {
                    throw HxException(403, "access token empty")
                } else {
                    val reAuthResponse = reAuth(auth)
                    if (reAuthResponse.first == 200) {
                        reAuthResponse.second?.let {
                            auth.update(it)
                            // auth is updated in place before the retry, so the second request and
                            // any later ones carry the new access token.
                            pair = execute(auth, "/AllergyIntolerance", params)
                        }
                    }

                }
            }

            return pair

        } catch (ve: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ve: TimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (ve: HxException) {
            Log.d(TAG, "getAllergies() HxException=${ve.statusCode}")
            throw ve
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)

        }

    }

    /**
     * Same single-page, retry-once pattern as getAllergies, for Immunization, with the same
     * patient, status and category=laboratory params.
     */
    private fun getImmunizations(auth: EpicAuth): Pair<Int, String?> {
        try {

            val params = HashMap<String, String>()
            params["patient"] = auth.patient!!
            params["status"] = "active,completed,intended"
            params["category"] = "laboratory"

            var pair = execute(auth, "/Immunization", params)

            if (pair.first.isForbidden()) {

                if (auth.refresh_token == null) {
                    throw HxException(403, "access token empty")
                } else {
                    val reAuthResponse = reAuth(auth)
                    if (reAuthResponse.first == 200) {
                        reAuthResponse.second?.let {
                            auth.update(it)
                            pair = execute(auth, "/Immunization", params)
                        }
                    }

                }
            }

            return pair

        } catch (ve: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ve: TimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (ve: HxException) {
            Log.d(TAG, "getImmunizations() HxException=${ve.statusCode}")
            throw ve
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)

        }

    }

    /**
     * category is assigned twice; the later assignment wins, so the request carries
     * observationCategory, for example "vital-signs".
     */
    private fun getObservations(auth: EpicAuth, observationCategory: String): Pair<Int, String?> {
        try {

            val params = HashMap<String, String>()
            params["patient"] = auth.patient!!
            params["status"] = "active,completed,intended"
            params["category"] = "laboratory"

            params["category"] = observationCategory

            var pair = execute(auth, "/Observation", params)

            if (pair.first.isForbidden()) {

                if (auth.refresh_token == null) {
                    throw HxException(403, "access token empty")
                } else {
                    val reAuthResponse = reAuth(auth)
                    if (reAuthResponse.first == 200) {
                        reAuthResponse.second?.let {
                            auth.update(it)
                            pair = execute(auth, "/Observation", params)
                        }
                    }

                }
            }

            return pair

        } catch (ve: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ve: TimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (ve: HxException) {
            Log.d(TAG, "getObservations() HxException=${ve.statusCode}")
            throw ve
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)

        }

    }

    /**
     * Same pattern as getAllergies for Procedure. Unlike its siblings, cancellation is converted
     * to HxException(CANCELLED) instead of being rethrown as is.
     */
    private fun getProcedures(auth: EpicAuth): Pair<Int, String?> {
        try {

            val params = HashMap<String, String>()
            params["patient"] = auth.patient!!
            params["status"] = "active,completed,intended"
            params["category"] = "laboratory"
            Log.d(TAG, "procedures()")

            var pair = execute(auth, "/Procedure", params)

            if (pair.first.isForbidden()) {
                if (auth.refresh_token == null) {
                    throw HxException(403, "access token empty")
                } else {
                    val reAuthResonse = reAuth(auth)
                    if (reAuthResonse.first == 200)
                    {
                        reAuthResonse.second?.let {
                            auth.update(it)
                            pair = execute(auth, "/Procedure", params)
                        }
                    }
                }

            }

            return pair

        } catch (ve: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ve: TimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ce: CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (ve: HxException) {
            Log.d(TAG, "getObservations() HxException=${ve.statusCode}")
            throw ve
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)

        }

    }

    /**
     * Executes a GET on the care service base url followed by url, authorized with the bearer token of auth
     * @return:
     * status code and body of the response
     */

    fun execute(auth: EpicAuth, url: String, params: HashMap<String, String>): Pair<Int, String?> {
        // Sends a GET to careService.base + url with a bearer token. Example: base "B" and url
        // "/Observation" request "B/Observation". With no care service the base is empty, so url
        // is used on its own. The result is the Get helper's (status, body) pair; there is no 403
        // handling here.
        var baseUrl = careService?.base ?: ""
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        headers["Authorization"] = "Bearer ${auth.access_token}"
        url?.let {
            baseUrl = baseUrl + url
        }
        return get.execute(baseUrl, params, headers)

    }


    /**
     * Like execute, but always adds patient and the active/completed/intended status filter, and
     * wraps the result in an HxBundleResponse whose data is set only on a 200. auth.patient must
     * be set or !! throws.
     */
    fun executeRequest(auth: EpicAuth, url: String, extraParams: HashMap<String, String>? = null): HxBundleResponse {
        var baseUrl = careService?.base ?: ""
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        headers["Authorization"] = "Bearer ${auth.access_token}"
        url?.let {
            baseUrl = baseUrl + url
        }

        val params = HashMap<String, String>()
        params["patient"] = auth.patient!!
        params["status"] = "active,completed,intended"

        if (extraParams != null) {
            // extraParams are applied last, so a caller can replace the default patient or status
            // value; for example, extraParams status=completed wins.
            params.putAll(extraParams)
        }

        val pair = get.execute(baseUrl, params, headers)


        val hxResponse = HxBundleResponse()
        hxResponse.statusCode = pair.first
        if (hxResponse.statusCode == 200) {
            hxResponse.data = pair.second
        }

        return hxResponse
    }




    /**
     * GETs an absolute URL, such as a reference taken from a resource, with the same default
     * params as executeRequest. In mock mode the host is swapped for api.baseUrl first.
     */
    fun executeRawRequest(auth: EpicAuth,  fullUrl: String, extraParams: HashMap<String, String>? = null): HxBundleResponse {
        var baseUrl = fullUrl
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        headers["Authorization"] = "Bearer ${auth.access_token}"


        val params = HashMap<String, String>()
        params["patient"] = auth.patient!!
        params["status"] = "active,completed,intended"

        if (extraParams != null) {
            params.putAll(extraParams)
        }


        if(api.isMock){
            val n1 = baseUrl.indexOf("https://")
            if (n1 == -1) {
                val hxResponse = HxBundleResponse()
                hxResponse.statusCode = 400
                hxResponse.error = "no https:// found on the reference url"
                return hxResponse
            }else {
                val n2 = baseUrl.indexOf("/", n1 + 8)
                if (n2 != -1) {
                    val originalBaseUrl = baseUrl.substring(0, n2)
                    baseUrl = baseUrl.replace(originalBaseUrl, api.baseUrl)
                }
            }
        }

        val pair = get.execute(baseUrl, params, headers)


        val hxResponse = HxBundleResponse()
        hxResponse.statusCode = pair.first
        if (hxResponse.statusCode == 200) {
            hxResponse.data = pair.second
        }

        return hxResponse
    }



    /**
     * Single GET of resourceType under the care service base URL, with one refresh-and-retry on
     * 403. The new token body is stored in response.auth so callers can see it. When the refresh
     * fails, statusCode is the original 403 and error holds the refresh body.
     */
    private fun getResource(resourceType: String, auth: EpicAuth, params: HashMap<String, String>): HxBundleResponse {

        try {
            val hxBundleResponse = HxBundleResponse()
            val pair = execute(auth, resourceType, params)

            Log.d(TAG, pair.first.toString())
            // Example: a first answer of 403 with a refresh token leads to reAuth. If that returns
            // 200 with a body, auth is updated and the request is repeated; a non-200 retry puts
            // the retry's status into statusCode.
            if (pair.first.isForbidden()) {


                if (auth.refresh_token == null) {
                    throw HxException(403, "access token empty")
                } else {
                    val reAuthPair = reAuth(auth)
                    if (reAuthPair.first == 200) {
                        if (reAuthPair.second != null) {
                            auth.update(reAuthPair.second!!)
                            // Callers can read hxBundleResponse.auth to persist the refreshed
                            // tokens. auth has also been updated in place.
                            hxBundleResponse.auth = reAuthPair.second
                            val targetPair = execute(auth, resourceType, params)
                            if (targetPair.first.isOk()) {
                                hxBundleResponse.data = targetPair.second
                            } else {

                                hxBundleResponse.statusCode = targetPair.first
                            }
                        }

                    } else {
                        hxBundleResponse.statusCode = pair.first
                        if (reAuthPair.second != null) {
                            hxBundleResponse.error = reAuthPair.second

                        }
                    }

                }

            } else {


                // Any non-403 status, including errors, is passed through with its body. get()
                // then rejects anything other than 200.
                hxBundleResponse.statusCode = pair.first
                hxBundleResponse.data = pair.second
            }

            return hxBundleResponse

        } catch (ve: SocketTimeoutException) {
            if (api.isVerbose()) {
                Log.d("verbose", "SocketTimeoutException=${ve.message}")
                Log.d(TAG, "SocketTimeoutException=${ve.message}")
            }
            throw HxException(408, ve.message)
        } catch (ve: TimeoutException) {
            if (api.isVerbose()) {

                Log.d("verbose", "timeoutException=${ve.message}")
                Log.d(TAG, "timeoutException=${ve.message}")
            }
            throw HxException(408, ve.message)
        } catch (ce: CancellationException) {
            if (api.isVerbose()) {
                Log.d("verbose", "CancellationException=${ce.message}")
                Log.d(TAG, "CancellationException=${ce.message}")
            }
            throw  ce
        } catch (ve: HxException) {
            if (api.isVerbose()) {

                Log.d("verbose", "HxException=${ve.statusCode},message=${ve.message}")
                Log.d(TAG, "HxException=${ve.statusCode},message=${ve.message}")
            }
            throw ve
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }


    /**
     * Like getResource, but for an absolute next-page link fetched with getResultForLink. A 403 is
     * handled by one refresh and retry; a failed retry stores its body in error.
     */
    private fun getDataForLink(url: String, auth: EpicAuth): HxBundleResponse {
        try {
            val hxBundleResponse = HxBundleResponse()
            val pair = getResultForLink(auth, url)

            if (pair.first.isForbidden()) {
                if (auth.refresh_token == null) {
                    throw HxException(403, "access token empty")
                } else {
                    val pair1 = reAuth(auth)
                    if (pair1.first == 200) {
                        if (pair1.second != null) {
                            auth.update(pair1.second!!)
                            hxBundleResponse.auth = pair1.second

                            // The link is requested again unchanged; only the bearer token differs
                            // after auth.update.
                            val pair2 = getResultForLink(auth, url)

                            if (pair2.first.isOk()) {
                                hxBundleResponse.data = pair2.second
                            } else {
                                if (pair2.second != null) {
                                    hxBundleResponse.error = pair2.second
                                }
                            }
                        }
                    }
                }
            } else {
                // Non-403 answers are copied through as they are, whatever their status.
                hxBundleResponse.statusCode = pair.first
                hxBundleResponse.data = pair.second

                if (api.isVerbose()) {
                    Log.d("verbose", "success returned building hxBundleResponse with 200 ok")
                    Log.d(TAG, "success returned building hxBundleResponse with 200 ok")
                }
            }



            return hxBundleResponse
        } catch (ve: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ve: TimeoutException) {
            Log.d(TAG, "timeoutException=${ve.message}")
            throw HxException(408, ve.message)
        } catch (ce: CancellationException) {
             throw ce
        } catch (ve: HxException) {
            Log.d(TAG, "HxException=${ve.statusCode}")
            throw ve
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * GETs the link exactly as given, with no query parameters added and the current bearer token.
     * It neither rewrites mock URLs nor retries on 403.
     */
    fun getResultForLink(auth: EpicAuth, link: String): Pair<Int, String?> {
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        headers["Authorization"] = "Bearer ${auth.access_token}"
        return get.execute(link, HashMap(), headers)
    }

    /**
     * Returns the URL of the bundle's "next" link, or null. Null is returned when data is null,
     * when there is no "link" array, or when that array has fewer than two entries. Example: links
     * [{relation:"self"}, {relation:"next", url:U}] return U. data must be valid JSON or
     * JSONException is thrown.
     */
    private fun getNextLink(data: String?): String? {
        var nextUrl: String? = null
        if (data == null) {
            return nextUrl
        }

        val jObject = JSONObject(data)
        if (jObject.has("link")) {
            val jsonArrayLink = jObject.getJSONArray("link")
            if (jsonArrayLink != null) {
                // A lone link whose "url" value equals "self" ends paging; a lone link with any
                // other value also yields null, because of the length check below.
                if (jsonArrayLink.length() == 1) {
                    val jo = jsonArrayLink.get(0) as JSONObject
                    if (jo.get("url") == "self") {
                        return null
                    }
                }
            }

            if (jsonArrayLink != null && jsonArrayLink.length() > 1) {

                nextUrl = getNextUrlFromLink(jsonArrayLink)

                if (api.isVerbose()) {
                    Log.d(TAG, "nextUrl=$nextUrl")
                }


            }
        }

        return nextUrl
    }

    /**
     * Returns the url of the first link whose relation is "next", or null. Every entry must be a
     * JSONObject with "relation", and the matching entry must have a "url", or the get and
     * getString calls throw.
     */
    private fun getNextUrlFromLink(links: JSONArray): String? {
        for (i in 0 until links.length()) {
            val jo = links.get(i) as JSONObject
            if (jo.get("relation") == "next") {

                val nextUrl = jo.getString("url")
                if (api.isVerbose()) {
                    Log.d(TAG, "getNextUrl returned url=$nextUrl")
                }

                return nextUrl
            } else {
                continue
            }
        }

        return null

    }

    /**
     * Returns an EpicAuthIntentError when the intent's URI contains the configured redirect URI
     * and carries an "error" query parameter, with error_description as its message. Otherwise it
     * returns null. A missing clientInfo throws HxException.
     */
    fun getIntentError(intent: Intent): EpicAuthIntentError? {


        val uri = intent.data ?: return null
        if (clientInfo == null) {
            throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a EpicClientInfo instance")
        }
        val redirectUrl = clientInfo?.redirectUri ?: ""

        val uriStr = uri.toString()
        // The redirect check is substring containment: any URI that contains redirectUri anywhere
        // is treated as this flow's redirect.
        if (uriStr.indexOf(redirectUrl) != -1) {

            Log.d(TAG, "uri=$uri")
            val error = uri.getQueryParameter("error")

            if (error != null) {
                val message = uri.getQueryParameter("error_description")
                val ae = EpicAuthIntentError()
                ae.error = error
                ae.error_message = message
                return ae
            }
        }

        return null
    }


    /**
     * Returns null for intents without data, for URIs not containing the redirect URI, and for a
     * state mismatch. Otherwise it returns a new EpicAuth. The code itself is only logged as
     * present or absent here; getAuthFor takes it from the URI.
     */
    fun onNewIntent(intent: Intent): EpicAuth? {


        val uri = intent.data ?: return null
        if (clientInfo == null) {
            throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a EpicClientInfo instance")
        }
        val redirectUrl = clientInfo?.redirectUri ?: ""

        val uriStr = uri.toString()
        if (uriStr.indexOf(redirectUrl) != -1) {

            Log.d(TAG, "uri=$uri")
            val code = uri.getQueryParameter("code")
            val rawState = uri.getQueryParameter("state")
            Log.d(TAG, "state=$rawState")
            Log.d(TAG, "code received=${code != null}")
            // Mismatched state is treated like a foreign redirect: logged and answered with null,
            // not with an exception.
            if (!hasExpectedState(uri)) {
                Log.d(TAG, "state does not match the authorization request")
                return null
            }
            return EpicAuth()
        }

        return null
    }

    /**
     * Returns true when no state has been recorded. Otherwise it returns true only if the URI's
     * "state" parameter equals oauthState exactly; a missing parameter gives null, which does not
     * match.
     */
    private fun hasExpectedState(uri: Uri): Boolean {
        if (oauthState.isEmpty()) {
            return true
        }
        return uri.getQueryParameter("state") == oauthState
    }

    /**
     * Tells whether an incoming intent is this flow's redirect, using the same substring test as
     * onNewIntent. An intent without data gives false; a missing clientInfo throws HxException.
     */
    fun isMyIntent(intent: Intent): Boolean {

        val uri = intent.data ?: return false
        if (clientInfo == null) {
            throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a EpicClientInfo instance")
        }
        val redirectUrl = clientInfo?.redirectUri ?: ""

        val uriStr = uri.toString()
        return uriStr.indexOf(redirectUrl) != -1
    }


    /**
     * Builds the authorization URL from careService.auth with client_id, redirect_uri,
     * response_type=code, state and scope. The state is stored first so that the redirect can
     * later be checked against it.
     */
    fun createOauthIntent(state: String): Uri {
        Log.d(TAG, "createOauthIntent()")
        if (careService == null) {
            Log.d(TAG, "createOauthIntent() careService not set it was null")
            throw HxException(HxException.CARE_SERVICE_NOT_SET, "CareService must be set prior to calling any EpicApi method, call getCareServices() rest endpoint for list of CareService response")
        }
        Log.d(TAG, "care service set")

        // Storing the state here makes every later getAuthFor and onNewIntent call reject
        // redirects whose state differs, until setOauthState replaces it.
        this.oauthState = state
        val auth = careService!!.auth

        val intentUri = Uri.parse(auth).buildUpon()
            .appendQueryParameter("client_id", clientInfo?.clientId)
            .appendQueryParameter("redirect_uri", clientInfo?.redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("state", state)
            .appendQueryParameter("scope", clientInfo?.scope)
            .build()

        if (api.isVerbose()) {
            Log.d(TAG, "intentUri=$intentUri")
            Log.d(TAG, "redirect uri=" + clientInfo?.redirectUri)
        }
        return intentUri
    }

    /**
     * Fetches every page of a search. The first page comes from getResource; next links are
     * followed with getDataForLink until a page has no next link. Any page that is not 200 throws
     * HxException with its status. A first page with no body gives an empty list.
     */
    fun get(resourceType: String, auth: EpicAuth, params: HashMap<String, String>): List<HxBundleResponse> {
        val responses = mutableListOf< HxBundleResponse>()
        val response = getResource(resourceType, auth, params)

        // The first-page check reads statusCode. On the refresh path of getResource, statusCode is
        // set explicitly only when the retry fails.
        if (!response.statusCode.isOk()) {
            throw HxException(response.statusCode, response.data)
        }

        // An empty body ends the search before any link parsing, returning an empty list.
        if (response.data == null) {
            return responses
        } else {
            responses.add(response)
        }

        var nextUrl = getNextLink(response.data)
        if (nextUrl == null) {
            return responses
        }
        var finished = false
        // Each later page is added only on 200, and its own next link drives the next iteration.
        // The list therefore holds one response per page, in server order.
        do {
            if (nextUrl != null) {
                val response1 = getDataForLink(nextUrl, auth)
                if (response1.statusCode == 200) {
                    responses.add(response1)
                    nextUrl = getNextLink(response1.data)
                    if (nextUrl == null) {

                        finished = true
                    }
                } else {
                    // A failing later page aborts the whole search. Pages already fetched are
                    // discarded along with the list.
                    throw HxException(response1.statusCode, response1.error)
                }
            } else {
                finished = true
            }
        } while (finished == false)
        return responses
    }




    /**
     * Builds a Provider from the "provider" JSON that getDoctor attached to a resource, or returns
     * null when there is none. Missing names become empty strings, optional address and contact
     * fields become null, and the type defaults to "NPI-1".
     */
    fun getEmrProvider(obj: JSONObject, sourceId: String): Provider? {
        var provider: Provider? = null

        if (obj.has("provider")) {
            val pro = obj.getJSONObject("provider")
            var lastName = ""
            if (pro.has("lastName")) {
                lastName = pro.getString("lastName")
            }
            var addressLine1: String? = null
            if (pro.has(OutputModelConstants.addressLine1)) {
                addressLine1 = pro.getString(OutputModelConstants.addressLine1)
            }

            var addressLine2: String? = null
            if (pro.has(OutputModelConstants.addressLine2)) {
                addressLine2 = pro.getString(OutputModelConstants.addressLine2)
            }

            var firstName = ""
            if (pro.has("firstName")) {
                firstName = pro.getString("firstName")
            }
            var fax: String? = null
            if (pro.has("fax")) {
                fax = pro.getString("fax")
            }

            var nationId: String? = null

            // The provider's licenseNumber is passed in the constructor position that this code
            // calls nationId.
            if (pro.has("licenseNumber")) {
                nationId = pro.getString("licenseNumber")
            }
            var city: String? = null
            if (pro.has(OutputModelConstants.city)) {
                city = pro.getString(OutputModelConstants.city)
            }

            var classification: String? = null
            if (pro.has(OutputModelConstants.classification)) {
                classification = pro.getString(OutputModelConstants.classification)
            }
            var legalCredential: String? = null
            if (pro.has(OutputModelConstants.legalCredential)) {
                legalCredential = pro.getString(OutputModelConstants.legalCredential)
            }


            var phone: String? = null
            if (pro.has(OutputModelConstants.phone)) {
                phone = pro.getString(OutputModelConstants.phone)
            }

            var postalCode: String? = null
            if (pro.has(OutputModelConstants.postalCode)) {
                postalCode = pro.getString(OutputModelConstants.postalCode)
            }

            var stateStr: String? = null
            if (pro.has(OutputModelConstants.state)) {
                stateStr = pro.getString(OutputModelConstants.state)
            }

            // getDoctor always writes a "type", so the default only matters for provider JSON
            // built elsewhere.
            var type = "NPI-1"
            if (pro.has(OutputModelConstants.type)) {
                type = pro.getString(OutputModelConstants.type)
            }

            var code = ""
            if (pro.has("code")) {
                code = pro.getString("code")
            }

            provider = Provider(type, firstName, lastName,
                addressLine1,
                addressLine2,
                city,
                classification,
                fax,
                legalCredential,
                nationId,
                phone,
                postalCode,
                stateStr,
                null,
                sourceId,
                code)
        }

        return provider
    }


    /**
     * Builds Providers from the object's "providers" array. It returns null when the key is
     * absent, and a list, possibly empty, when it is present. Entries lacking "id" or "lastName"
     * are skipped.
     */
    fun getValdanixProviders(obj: JSONObject, sourceId: String): List<Provider>? {
        var list: MutableList<Provider>? = null
        if (obj.has("providers")) {
            if (api.isVerbose()) {
                Log.d("verbose", "found providers")
                Log.d(TAG, "found providers")
            }
            val providersJsonArray = obj.getJSONArray("providers")
            list = mutableListOf<Provider>()
            val pJsonArrayLength = providersJsonArray.length()
            for (i in 0 until pJsonArrayLength) {
                val pro = providersJsonArray.getJSONObject(i)

                var lastName: String? = null
                if (pro.has("lastName")) {
                    lastName = pro.getString("lastName")
                }
                val firstName = if (pro.has("firstName")) pro.getString("firstName") else null
                val addressLine1 = if (pro.has("addressLine1")) pro.getString("addressLine1") else null
                val addressLine2 = if (pro.has("addressLine2")) pro.getString("addressLine2") else null
                val classification = if (pro.has("classification")) pro.getString("classification") else null
                val legalCredential = if (pro.has("legalCredential")) pro.getString("legalCredential") else null
                val city = if (pro.has("city")) pro.getString("city") else null
                val phone = if (pro.has("phone")) pro.getString("phone") else null
                val postalCode = if (pro.has("postalCode")) pro.getString("postalCode") else null
                val state = if (pro.has("state")) pro.getString("state") else null


                val id = if (pro.has("id")) pro.getString("id") else null
                // Both id and lastName are required; firstName and the address fields may be null.
                if (id != null && lastName != null) {
                    var role: Role? = null
                    // A role must carry both "name" and "code", or getJSONObject or getString
                    // throws out of the whole method.
                    if (pro.has("role")) {
                        val roleJsonObj = pro.getJSONObject("role")
                        val name = roleJsonObj.getString("name")
                        val code = roleJsonObj.getString("code")
                        role = Role(name, code)
                    }
                    val provider = Provider(OutputModelConstants.provider,
                        firstName,
                        lastName,
                        addressLine1,
                        addressLine2,
                        city,
                        classification,
                        null,
                        legalCredential,
                        null,
                        phone,
                        postalCode,
                        state,
                        null,
                        sourceId,
                        id,
                        role)
                    list.add(provider)
                }
            }

        }
        return list
    }

    /**
     * Single-provider variant for the object's "provider" key. It returns null when the key, the
     * id or the lastName is missing.
     */
    fun getValdanixProvider(obj: JSONObject, sourceId: String): Provider? {
        var provider: Provider? = null
        if (obj.has("provider")) {
            if (api.isVerbose()) {
                Log.d("verbose", "found providers")
                Log.d(TAG, "found providers")
            }
            val pro = obj.getJSONObject("provider")

            val lastName = if (pro.has("lastName")) pro.getString("lastName") else null
            val firstName = if (pro.has("firstName")) pro.getString("firstName") else null
            val addressLine1 = if (pro.has("addressLine1")) pro.getString("addressLine1") else null
            val addressLine2 = if (pro.has("addressLine2")) pro.getString("addressLine2") else null
            val classification = if (pro.has("classification")) pro.getString("classification") else null
            val legalCredential = if (pro.has("legalCredential")) pro.getString("legalCredential") else null
            val city = if (pro.has("city")) pro.getString("city") else null
            val phone = if (pro.has("phone")) pro.getString("phone") else null
            val postalCode = if (pro.has("postalCode")) pro.getString("postalCode") else null
            val state = if (pro.has("state")) pro.getString("state") else null


            // The else branch returns from the whole function, so a provider without an id
            // produces no Provider at all.
            val id = if (pro.has("id")) pro.getString("id") else return null


            var role: Role? = null
            if (pro.has("role")) {
                val roleJsonObj = pro.getJSONObject("role")
                val name = roleJsonObj.getString("name")
                val code = roleJsonObj.getString("code")
                role = Role(name, code)
            }
            // The elvis return exits the function while the argument list is still being built, so
            // a missing lastName yields null instead of a Provider.
            provider = Provider(OutputModelConstants.provider,
                firstName,
                lastName ?: return null,
                addressLine1,
                addressLine2,
                city,
                classification,
                null,
                legalCredential,
                null,
                phone,
                postalCode,
                state,
                null,
                sourceId,
                id,
                role)
        }
        return provider
    }

    /**
     * Builds Diagnosis entries from "otherDiagnosis". An entry needs id, text, shortText,
     * deduplicationKey and an hxCoding with code and system; anything less is skipped. The list
     * stays null until the first entry is accepted.
     */
    fun getValdanixOtherDiagnosis(obj: JSONObject, sourceId: String): List<Diagnosis>? {
        var list: MutableList<Diagnosis>? = null
        if (obj.has("otherDiagnosis")) {
            if (api.isVerbose()) {
                Log.d("verbose", "found otherDiagnosis")
                Log.d(TAG, "found otherDiagnosis")
            }
            val oArray = obj.getJSONArray("otherDiagnosis")

            val oArrayLength = oArray.length()
            for (i in 0 until oArrayLength) {
                val o = oArray.getJSONObject(i)
                val id = if (o.has(OutputModelConstants.id)) o.getString(OutputModelConstants.id) else null
                val text = if (o.has(OutputModelConstants.text)) o.getString(OutputModelConstants.text) else null
                val shortText = if (o.has(OutputModelConstants.shortText)) o.getString(OutputModelConstants.shortText) else null
                val deduplicationKey = if (o.has(OutputModelConstants.deduplicationKey)) o.getString(OutputModelConstants.deduplicationKey) else null
                var hxCoding: HxCoding? = null
                if (o.has(OutputModelConstants.hxCoding)) {
                    val hc = o.getJSONObject(OutputModelConstants.hxCoding)

                    val code = if (hc.has(CommonConstants.code)) hc.getString(CommonConstants.code) else null
                    val system = if (hc.has(CommonConstants.system)) hc.getString(CommonConstants.system) else null
                    val name = if (hc.has(OutputModelConstants.name)) hc.getString(OutputModelConstants.name) else null
                    if (code != null && system != null) {
                        hxCoding = HxCoding(code, system, name)
                    } else {
                        // An hxCoding lacking code or system skips the entry at once; an entry
                        // with no hxCoding at all is skipped by the check below.
                        continue
                    }
                }

                if (id != null && text != null && hxCoding != null && shortText != null && deduplicationKey != null) {
                    val diag = Diagnosis(id = id,
                        text = text,
                        shortText = shortText,
                        hxCoding = hxCoding,
                        deduplicationKey = deduplicationKey)
                    if (list == null) {
                        list = mutableListOf<Diagnosis>()
                    }
                    list.add(diag)
                }


            }

        }
        return list
    }

    /**
     * Builds an Organization from the object's "organization", or returns null when that key,
     * "businessName" or "id" is missing. All other fields are optional.
     */
    fun getValdanixOrganization(obj: JSONObject, sourceId: String): Organization? {
        var o: Organization? = null
        if (obj.has("organization")) {
            if (api.isVerbose()) {
                Log.d("verbose", "found organization")
                Log.d(TAG, "found organization")
            }
            val orgJsonObj = obj.getJSONObject("organization")

            if (!orgJsonObj.has("businessName")) return null
            val businessName = orgJsonObj.getString("businessName")

            if (!orgJsonObj.has("id")) return null
            val id = orgJsonObj.getString("id")
            val addressLine1 = if (orgJsonObj.has("addressLine1")) orgJsonObj.getString("addressLine1") else null
            val addressLine2 = if (orgJsonObj.has("addressLine2")) orgJsonObj.getString("addressLine2") else null
            val fax = if (orgJsonObj.has("fax")) orgJsonObj.getString("fax") else null
            val city = if (orgJsonObj.has("city")) orgJsonObj.getString("city") else null
            // licenseNumber is passed as the Organization's licenseNumber through a local called
            // nationalId.
            val nationalId = if (orgJsonObj.has("licenseNumber")) orgJsonObj.getString("licenseNumber") else null
            val phone = if (orgJsonObj.has("phone")) orgJsonObj.getString("phone") else null
            val postalCode = if (orgJsonObj.has("postalCode")) orgJsonObj.getString("postalCode") else null
            val state = if (orgJsonObj.has("state")) orgJsonObj.getString("state") else null
            val taxonomyCode = if (orgJsonObj.has("taxonomyCode")) orgJsonObj.getString("taxonomyCode") else null
            val classification = if (orgJsonObj.has("classification")) orgJsonObj.getString("classification") else null

            o = Organization(type = OutputModelConstants.organization,
                businessName = businessName,
                addressLine1 = addressLine1,
                addressLine2 = addressLine2,
                city = city,
                classification = classification,
                fax = fax,
                licenseNumber = nationalId,
                phone = phone,
                postalCode = postalCode,
                state = state,
                taxonomy = taxonomyCode,
                sourceId = sourceId,
                id = id)

        }

        return o
    }

    /**
     * Reads the object's dosage instructions. Only entries with routeText and a timing that has
     * text and repeat.period become DosageInstructions. Returns null when none qualify.
     */
    fun getValdanixDosageInstructions(obj: JSONObject): List<DosageInstruction>? {
        var dosageInstructions: MutableList<DosageInstruction>? = null
        if (obj.has(CommonConstants.dosageInstructions)) {
            val doseInstructionsArray = obj.getJSONArray(CommonConstants.dosageInstructions)
            val diLength = doseInstructionsArray.length()
            for (z in 0 until diLength) {
                val instruction = doseInstructionsArray.getJSONObject(z)

                val asNeeded = if (instruction.has("asNeeded")) instruction.getBoolean("asNeeded") else false
                var str: String? = null
                if (instruction.has("routeText")) {
                    str = instruction.getString("routeText")
                }

                var timing: Timing? = null

                // Without a route text the timing is never read, so such instructions are skipped.
                if (str != null && instruction.has("timing")) {
                    val timingJsonObj = instruction.getJSONObject("timing")
                    val repeatJsonObj = if (timingJsonObj.has("repeat")) timingJsonObj.getJSONObject("repeat") else null
                    val code = if (timingJsonObj.has("text")) timingJsonObj.getString("text") else null
                    var repeat: Repeat? = null
                    if (repeatJsonObj != null) {
                        if (repeatJsonObj.has("period")) {
                            val period = repeatJsonObj.getJSONObject("period")
                            var start = CommonConstants.beginningOfTime
                            if (period.has("start")) {
                                start = period.getString("start")
                            }
                            // A missing start or end falls back to
                            // CommonConstants.beginningOfTime; a period with neither key still
                            // yields a Repeat.
                            var end = CommonConstants.beginningOfTime
                            if (period.has("end")) {
                                end = period.getString("end")
                            }
                            val datePeriod = DatePeriod(start, end)
                            repeat = Repeat(datePeriod)
                        }
                    }

                    if (code != null && repeat != null) {
                        timing = Timing(code = code, repeat = repeat)
                        val di = DosageInstruction(asNeeded = asNeeded,
                            doseQuantity = null,
                            extension = null,
                            timing = timing,
                            routeText = str)

                        dosageInstructions = dosageInstructions ?: mutableListOf<DosageInstruction>()
                        dosageInstructions.add(di)


                    }
                }
            }
        }
        return dosageInstructions
    }

    /**
     * Reads FHIR "dosageInstruction" entries. Timing becomes either coded (timing.code.text plus
     * repeat.boundsPeriod) or a plain "repeat" timing (repeat.period plus a boundsPeriod with both
     * start and end). Instructions matching neither are dropped. Returns null when none qualify.
     */
    fun getEmrDosageIntructions(obj: JSONObject): List<DosageInstruction>? {
        var dosageInstructions: MutableList<DosageInstruction>? = null
        if (obj.has("dosageInstruction")) {
            val doseInstructionsArray = obj.getJSONArray("dosageInstruction")
            val diLength = doseInstructionsArray.length()
            for (z in 0 until diLength) {
                val instruction = doseInstructionsArray.getJSONObject(z)

                val asNeeded = if (instruction.has("asNeededBoolean")) instruction.getBoolean("asNeededBoolean") else false
                var str: String? = null
                // route must be an object; its "text" becomes routeText, or null when absent.
                if (instruction.has("route") && instruction.getJSONObject("route").has("text")) {
                    str = instruction.getJSONObject("route").getString("text")
                }

                var timing: Timing? = null

                if (instruction.has("timing")) {
                    val timingJsonObj = instruction.getJSONObject("timing")
                    val repeatJsonObj = if (timingJsonObj.has("repeat")) timingJsonObj.getJSONObject("repeat") else null
                    var code: String? = null
                    // The coded branch needs a repeat, a code object and its text. Within it,
                    // boundsPeriod is also required, or no Repeat is built and the instruction is
                    // dropped.
                    if (repeatJsonObj != null && timingJsonObj.has("code") && timingJsonObj.getJSONObject("code").has("text")) {
                        code = timingJsonObj.getJSONObject("code").getString("text")
                        var repeat: Repeat? = null
                        if (repeatJsonObj != null) {
                            if (repeatJsonObj.has("boundsPeriod")) {
                                val postPeriod = repeatJsonObj.getJSONObject("boundsPeriod")
                                var start = CommonConstants.beginningOfTime
                                if (postPeriod.has("start")) {
                                    start = postPeriod.getString("start").trimDateStr()
                                }
                                var end = CommonConstants.beginningOfTime
                                if (postPeriod.has("end")) {
                                    end = postPeriod.getString("end").trimDateStr()
                                }
                                val datePeriod = DatePeriod(start, end)
                                repeat = Repeat(datePeriod)
                            }
                        }

                        // Missing boundsPeriod dates here default to
                        // CommonConstants.beginningOfTime, unlike the other branch, which requires
                        // both dates.
                        if (code != null && repeat != null) {
                            timing = Timing(code = code, repeat = repeat)


                            val di = DosageInstruction(asNeeded = asNeeded,
                                doseQuantity = null,
                                extension = null,
                                timing = timing,
                                routeText = str)

                            dosageInstructions = dosageInstructions ?: mutableListOf<DosageInstruction>()
                            dosageInstructions.add(di)


                        }
                    } else if (repeatJsonObj != null && repeatJsonObj.has("period")) {
                        // This branch is taken only when the coded form is not available. Both
                        // boundsPeriod dates must be present, or nothing is added.
                        var frequency: Int? = null
                        if (repeatJsonObj.has("frequency")) {
                            frequency = repeatJsonObj.getInt("frequency")
                        }
                        var datePeriod: DatePeriod? = null
                        if (repeatJsonObj.has("boundsPeriod")) {
                            var repeatPeriod = repeatJsonObj.getJSONObject("boundsPeriod")
                            var start: String? = null
                            var end: String? = null
                            if (repeatPeriod.has("start")) {
                                start = repeatPeriod.getString("start").trimDateStr()
                            }

                            if (repeatPeriod.has("end")) {
                                end = repeatPeriod.getString("end").trimDateStr()
                            }

                            if (end != null && start != null) {
                                datePeriod = DatePeriod(start = start, end = end)
                            }
                        }
                        if (datePeriod != null) {
                            val repeat = Repeat(datePeriod)
                            // Uncoded timings get the fixed code "repeat", so callers can tell
                            // them apart from server-coded timings.
                            val timing = Timing("repeat", repeat)
                            val di = DosageInstruction(asNeeded = asNeeded,
                                doseQuantity = null,
                                extension = null,
                                timing = timing,
                                routeText = str)
                            dosageInstructions = dosageInstructions ?: mutableListOf<DosageInstruction>()
                            dosageInstructions.add(di)
                        }
                    }
                }
            }
        }
        return dosageInstructions
    }

    /**
     * Reads "dosage" or "dosageInstruction" into DosageInstructions that include doseQuantity. An
     * instruction is dropped when it has no timing, or when its repeat has no boundsPeriod.
     * Returns null when nothing qualifies.
     */
    fun getEmrDosage(obj: JSONObject): List<DosageInstruction>? {
        var dosages: MutableList<DosageInstruction>? = null
        var dosagesJsonArray: JSONArray? = null
        if (obj.has("dosage")) {
            dosagesJsonArray = obj.getJSONArray("dosage")
        }

        // When both keys exist, "dosageInstruction" wins because it is read second and replaces
        // the "dosage" array.
        if (obj.has("dosageInstruction")) {
            dosagesJsonArray = obj.getJSONArray("dosageInstruction")
        }
        if (dosagesJsonArray != null) {

            val length = dosagesJsonArray.length()
            for (a in 0 until length) {
                val dosageInstructionObj = dosagesJsonArray.getJSONObject(a)

                val asNeeded: Boolean = if (dosageInstructionObj.has("asNeededBoolean")) dosageInstructionObj.getBoolean("asNeededBoolean") else false
                val route: String? = if (dosageInstructionObj.has("route") && dosageInstructionObj.getJSONObject("route").has("text")) {
                    dosageInstructionObj.getJSONObject("route").getString("text")
                } else {
                    null
                }

                val timingJsonObj = if (dosageInstructionObj.has("timing")) dosageInstructionObj.getJSONObject("timing") else null
                if (timingJsonObj != null) {

                    var thisDoseQuantity: Quantity? = null
                    if (dosageInstructionObj.has("doseQuantity")) {
                        val doseQuantity = dosageInstructionObj.getJSONObject("doseQuantity")
                        // A missing or non-numeric value leaves qty at 0.0, so a doseQuantity
                        // object always yields a Quantity; only the value is kept.
                        var qty = 0.0
                        try {
                            qty = doseQuantity.getDouble("value")
                        } catch (e: Exception) {
                            Log.d("tag", "double")
                        }
                        thisDoseQuantity = Quantity(value = qty, unit = null, system = null, code = null)
                    }

                    // With a repeat, boundsPeriod decides whether anything is produced; absent
                    // start or end dates default to CommonConstants.beginningOfTime.
                    val repeatJsonObj = if (timingJsonObj.has("repeat")) timingJsonObj.getJSONObject("repeat") else null
                    if (repeatJsonObj != null) {
                        val code = if (timingJsonObj.has("code") && timingJsonObj.getJSONObject("code").has("text")) {
                            timingJsonObj.getJSONObject("code").getString("text")
                        } else {
                            null
                        }
                        if (repeatJsonObj != null) {
                            if (repeatJsonObj.has("boundsPeriod")) {
                                val postPeriod = repeatJsonObj.getJSONObject("boundsPeriod")
                                var start = CommonConstants.beginningOfTime
                                if (postPeriod.has("start")) {
                                    start = postPeriod.getString("start").trimDateStr()
                                }
                                var end = CommonConstants.beginningOfTime
                                if (postPeriod.has("end")) {
                                    end = postPeriod.getString("end").trimDateStr()
                                }
                                val datePeriod = DatePeriod(start, end)
                                val repeat = Repeat(datePeriod)

                                // A missing timing code becomes "N/A" rather than dropping the
                                // instruction.
                                val timing = if (code == null) {
                                    Timing("N/A", repeat)
                                } else {
                                    Timing(code, repeat)
                                }

                                val dosage = DosageInstruction(asNeeded = asNeeded,
                                    doseQuantity = thisDoseQuantity,
                                    extension = null,
                                    timing = timing,
                                    routeText = route)
                                dosages = dosages ?: mutableListOf<DosageInstruction>()

                                dosages.add(dosage)

                            }
                        }
                    } else {
                        // Without a repeat, a timing "code" is required and the Timing has no
                        // Repeat.
                        if (timingJsonObj.has("code")) {

                            // A code object without "text" makes getString throw JSONException out
                            // of the whole method.
                            val code = timingJsonObj.getJSONObject("code").getString("text")
                            val timing = Timing(code, null)
                            val dosage = DosageInstruction(asNeeded = asNeeded,
                                doseQuantity = thisDoseQuantity,
                                extension = null,
                                timing = timing,
                                routeText = route)
                            dosages = dosages ?: mutableListOf<DosageInstruction>()
                            dosages.add(dosage)
                        }
                    }

                }
            }
        }

        return dosages
    }

    /**
     * Passes destruction on to the HTTP helper; do not call get-based methods on this instance
     * afterwards.
     */
    fun onDestroy() {
        get.onDestroy()
    }

    fun getCareService(): CareService? {
        return careService
    }

    /**
     * Member extensions: these status checks are only callable inside this class, or with an
     * EpicApi in scope.
     */
    fun Int.isForbidden(): Boolean {
        return this == 403
    }

    /**
     * Only exactly 200 counts as OK; other 2xx codes such as 201 are treated as failures by get
     * and getResource.
     */
    fun Int.isOk(): Boolean {
        return this == 200
    }

    /**
     * Needed before createHealthData's live path, the token exchanges and createOauthIntent.
     */
    fun setCareService(careService: CareService) {
        this.careService = careService
    }

    fun setClientInfo(clientInfo: EpicClientInfo) {
        this.clientInfo = clientInfo
    }

    /**
     * Switches createHealthData to offline mode for every later call on this instance; nothing in
     * this class clears it.
     */
    fun setMock(mockJson: String) {
        this.mockJson = mockJson
    }

    /**
     * Replaces only the coding-server call in the live path; the resource requests still go to the
     * care service.
     */
    fun setMockCodesResponse(mockCodesJson: String) {
        this.mockCodesJson = mockCodesJson
    }


    /**
     * Lets a caller restore the expected state, for example after recreation, without rebuilding
     * the authorization URL.
     */
    fun setOauthState(state: String) {
        this.oauthState = state
    }

    fun setScope(scope: String) {
        this.scope = scope
    }

}
