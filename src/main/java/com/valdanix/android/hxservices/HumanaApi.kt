/*
 * Downloads one member's health records from a FHIR R2 style care service over OAuth, or replays
 * them from mock JSON, and turns them into a HealthData result. createHealthData drives the whole
 * run. It loads the patient, then pages through MedicationRequest, Condition, Procedure,
 * Immunization and ExplanationOfBenefit bundles via get() and hands each page to a parser. It then
 * collects NPI numbers with getAllReferences and getDoctor, asks the coding server to decode what
 * was gathered, and builds health objects from the reply in parseToHealthObjects. The care service
 * and clientInfo must be set before any network call, and createOauthIntent, getAuthFor, reAuth
 * and checkAuth share oauthState and the care service's auth and token URLs. The remaining public
 * helpers map server JSON into Provider, Organization, Diagnosis and DosageInstruction models.
 */
package com.valdanix.android.hxservices

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log

import com.valdanix.android.hxservices.epic.factories.PatientFactory
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser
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
import com.valdanix.android.hxservices.public_models.common.HealthObject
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
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth
import com.valdanix.android.hxservices.public_models.humana.HumanaAuthIntentError
import com.valdanix.android.hxservices.public_models.humana.HumanaClientInfo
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
import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance carries session state between calls: the care service, client credentials, mock
 * payloads and the OAuth state. The state check in getAuthFor only works when createOauthIntent
 * ran earlier on the same instance.
 */
class HumanaApi(
    var api: Api
) {
    private val TAG = "HumanaApi"
    /**
     * Holds the client id, secret and redirect URI. While this is null, createHealthData and the
     * three intent helpers throw CLIENT_INFO_NOT_SET. reAuth and getAuthFor return that same error
     * as a Pair(statusCode, message) instead of throwing it.
     */
    var clientInfo: HumanaClientInfo? = null
    /**
     * When setMock has filled this, createHealthData takes both the original resources and the
     * coded reply from this JSON and makes no record requests over the network.
     */
    private var mockJson: String? = null
    /**
     * Replaces only the coding server reply, and only on the live path. When mockJson is set, this
     * value is never read, because the mock branch takes its codes from the mock response object.
     */
    private var mockCodesJson: String? = null
    /**
     * Written by createOauthIntent and setOauthState. getAuthFor compares the redirect's state
     * parameter against it only while it is non-empty.
     */
    private var oauthState = ""
    private var scope: String = ""
    private var MAX_LOG_LENGTH = 4000
    /**
     * The JvmName annotations rename the generated accessors. Without them they would clash on the
     * JVM with the explicit getCareService and setCareService functions further down, which have
     * the same signatures.
     */
    @get:JvmName("readCareService") @set:JvmName("writeCareService") var careService: CareService? = null
    /**
     * Starts with an empty healthObjects array. The setter is private, so outside code can change
     * the object's contents but cannot swap in another object.
     */
    lateinit var dataManager: JSONObject
        private set
    /**
     * Skeleton of the coding request: codes, npis and resolved_providers start empty here.
     * parseToHealthObjects later expects the reply to hold codes and resolved_providers objects.
     */
    lateinit var codesDataManager: JSONObject
        private set
    /**
     * Built once in init with the api passed to the constructor. Reassigning the public api
     * property later does not rebind it.
     */
    private lateinit var utils: FhirR2Utils
    /**
     * Shared HTTP GET helper used by execute, executeRequest, executeRawRequest and
     * getResultForLink. onDestroy forwards to it.
     */
    private lateinit var get: Get
    private var newAuthJson: String? = null

    /**
     * Runs before any method, so every method can assume both managers and their arrays exist.
     * utils and get are created with the constructor's api and keep that reference even if api is
     * reassigned later.
     */
    init {
        dataManager = JSONObject()
        codesDataManager = JSONObject()
        codesDataManager.put("codes", JSONObject())
        codesDataManager.put("npis", JSONArray())
        codesDataManager.put("resolved_providers", JSONObject())
        dataManager.put("healthObjects", JSONArray())
        utils = FhirR2Utils(api)
        get = Get(api)
    }

    /**
     * Indexes each resource in the mock request bundle by its id, so parseToHealthObjects can find
     * the original JSON for every coded id. Entries must have a resource object, or getJSONObject
     * throws JSONException, which createHealthData reports as INVALID_INPUT. A resource without id
     * is skipped, and a repeated id keeps the last resource seen.
     */
    private fun buildMapFromMock(
        jsonReqObject: JSONObject,
        originalMap: MutableMap<String, JSONObject>
    ) {
        //this is only going to run on debug mode
        if (api.isVerbose()) {
            Log.d("verbose", "buildMapFromMock()")
            Log.d(TAG, TAG + " buildMapFromMock()")
        }
        // "request" :
        val entry = jsonReqObject.getJSONArray("entry")
        // The loop bound is read once. The loop only adds keys to the resources, so the entry
        // array never changes length while it runs.
        var p = 0;
        var l = entry.length();
        while (p < l) {
            val t = entry.getJSONObject(p);
            val r = t.getJSONObject(
                "resource"
            );

            // Only resources with an id can be matched to the codes reply later, so the others are
            // not stored at all.
            if (r.has("id")) {
                val id = r.getString("id")

                if (api.isVerbose()) {
                    Log.d(
                        "verbose",
                        "adding key id =" + id + " and original json resource to a Map (originalMap)"
                    )
                    Log.d(
                        "HumanaApi",
                        "HumanaApi" + " adding key id =" + id + " and original json resource to a Map (originalMap)"
                    )
                }

                originalMap[id] = r;
                // In the mock format the providers array sits on the bundle entry. Copying it onto
                // the resource puts it on the same object already stored in originalMap, because
                // JSONObject is mutated in place. That object is what parseToHealthObjects hands
                // to the factories.
                if (t.has("providers")) {
                    // we should create the provider array
                    r.put("providers", t.getJSONArray("providers"))
                }
            }
            p++;
        }
    }

    /**
     * Returns HealthData built from mock JSON or from live service calls. The order of steps
     * matters. The patient is added first, then each resource type is fetched and parsed, then
     * NPIs are collected from the parsed objects, and only after that is the coding request sent,
     * because it is built from what the earlier steps recorded. Failures always leave as
     * HxException: timeouts become 408, cancellation becomes CANCELLED, an HxException passes
     * through unchanged, and anything else becomes UNKNOWN.
     */
    fun createHealthData(
        tapi: com.valdanix.ibb.api.Api,
        auth: HumanaAuth,
        progressListener: ProgressListener,
        oldCodeStyle: Boolean = false,
    ): HealthData {
        try {
            if (api.isVerbose()) {
                Log.d("verbose", "createHealthData()")
                Log.d(TAG, TAG + " createHealthData()")
            }
            // Ends up holding the coding reply, or the mock response object. If it is still null
            // when parsing would start, the parse is skipped and an empty HealthData is returned
            // after the complete callback.
            var jsonObj: JSONObject? = null

            // let's create a hash map with id as key
            val originalMap: MutableMap<String, JSONObject> = mutableMapOf()

            if (mockJson != null) {
                //this is a debug sample json
                if (api.isVerbose()) {
                    Log.d("verbose", "EpicApi mock is set")
                    Log.d(TAG, TAG + " mock is set")
                }
                try {

                    // The null check above guarantees mockJson here. A string that is not valid
                    // JSON throws JSONException, which the first catch below turns into
                    // INVALID_INPUT.
                    val theJson = JSONObject(mockJson!!)
                    //here we have two objects, one is original json, and the other is mock api response
                    Log.d("verbose", "theJson=" + theJson)

                    //request
                    if (!theJson.has("request")) {
                        if (api.isVerbose()) {
                            Log.d("verbose", "no request object in your sample json")
                            Log.d(
                                "HumanaApi",
                                "" + TAG + " no request object in your sample json"
                            )
                        }
                        // Both keys are required. request supplies originalMap, and response
                        // stands in for the coding server reply, so it needs the same codes and
                        // resolved_providers shape the server returns.
                        throw HxException(HxException.INVALID_INPUT, "your mock data needs to have key value (request) object")
                    }

                    //response
                    if (!theJson.has("response")) {
                        if (api.isVerbose()) {
                            Log.d("verbose", "no response object in your sample json")
                            Log.d(
                                "HumanaApi",
                                "" + TAG + " no response object in your sample json"
                            )
                        }
                        throw HxException(HxException.INVALID_INPUT, "your mock data needs to have a key value (response) object")
                    }

                    //we have request and response
                    val request = theJson.getJSONObject("request")

                    // Mock mode ends the data gathering here. No patient, bundle or coding request
                    // is made, and control falls through to parseToHealthObjects with the response
                    // object.
                    if (api.isVerbose()) {
                        Log.d("verbose", " building a mapping object from mock data")
                        Log.d("HumanaApi", "" + TAG + " building a mapping object from mock data")
                    }

                    //this is the main original json we must first build the associative array
                    buildMapFromMock(request, originalMap)

                    // we jump back to normal code
                    jsonObj = theJson.getJSONObject("response")
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " response from server " + jsonObj)
                        Log.d("HumanaApi", " reseponse from server " + jsonObj)
                    }
                } catch (e: JSONException) {
                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            TAG + " JSONException() the data in the mock json cannot be created properly"
                        )
                        Log.d(
                            "HumanaApi",
                            "JSONException() the data in the mock json cannot be created properly"
                        )
                    }
                    throw HxException(
                        HxException.INVALID_INPUT,
                        "your mock data is invalid. I could not create a JSONObject from it: " + e.message
                    )
                } catch (e: Exception) {
                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            TAG + " Exception() loadin mock json cannot be created properly"
                        )
                        Log.d(
                            "HumanaApi",
                            "Exception() loading mock json cannot be created properly"
                        )
                    }
                    throw HxException(HxException.INVALID_INPUT, "your mock data, something went wrong " + e.message)
                }
            } else {

                // no mock, it is interactive mode

                if (api.isVerbose()) {
                    Log.d("verbose", "no mock, interactive mode")
                    Log.d("HumanaApi", TAG + " no mock, interactive mode")
                }


                // Both the care service and the client info are checked before the first request.
                // Only the care service is handed to api here. clientInfo is read later by reAuth
                // if a token refresh becomes necessary.
                if (careService == null) {
                    throw HxException(
                        HxException.CARE_SERVICE_NOT_SET,
                        "Please call " + HumanaApi::class.java.name + ".setCareService() and pass the careService instance"
                    )
                } else {
                    val cs = careService as CareService
                    if (clientInfo == null) {
                        throw HxException(
                            HxException.CLIENT_INFO_NOT_SET,
                            "Please call " + HumanaApi::class.java.name + ".setClientInfo() and pass a HumanaClientInfo instance"
                        )
                    } else {
                        api.setCurrentCareService(
                            cs
                        )

                    }
                }


                // Query parameters reused for the Condition, Procedure, Immunization and
                // ExplanationOfBenefit requests. It carries patient and, when one is present, the
                // access token under the key token. MedicationRequest gets a separate map with
                // patient only.
                val map = hashMapOf<String, String>()
                progressListener.downloadProgress(
                    ProgressListener.keyHumana, ProgressListener.messageTypePatient
                )

                // auth.patient!! throws NullPointerException when the auth object has no patient
                // id. The last catch of this method reports that as HxException UNKNOWN.
                map["patient"] = auth.patient!!
                auth.access_token?.let {
                    map["token"] = it
                }


                // first get Patient details
                val hxResponseList = get("Patient/" + auth.patient!!, auth, hashMapOf())

                //the patient must be added to the Patient object list
                if (hxResponseList.size > 0 && hxResponseList[0].statusCode == 200) {
                        // Only the first page of the Patient reply is used. get() returns an empty
                        // list when the first reply has no body, and the size check skips patient
                        // creation in that case. A non-200 reply has already thrown inside get().
                        hxResponseList[0].data?.let {

                            //we've got a success response from the patient request
                            var theJsonRespFromServer = JSONObject(it)

                            // now we call the factory section to build Patient
                            val p: Patient? =
                                PatientFactory().create(
                                    theJsonRespFromServer
                                )

                            // PatientFactory from the epic factories package parses the Patient
                            // JSON. A null result means no patient is added, and the run continues
                            // with the other resource types.
                            if (p != null) {
                                //we got the patient, let's add to the Api
                                api.addPatient(p)
                            }
                        }

                }
               // we have the patient, now lets get the medications

                val medicationParams = hashMapOf<String, String>()
                // auth.patient!! is evaluated again here. It cannot fail at this point, because
                // the same expression above would already have thrown.
                medicationParams["patient"] = auth.patient!!

                progressListener.downloadProgress(
                    ProgressListener.keyHumana, ProgressListener.messageTypeMedications
                )

                // get() follows next links and returns one HxBundleResponse per page. Any page
                // with a non-200 status throws, and because HxException is rethrown unchanged
                // below, that aborts the whole run rather than just this resource type.
                var hxResponseList2 = get("MedicationRequest", auth, medicationParams)
                for (hxBundleResponse: HxBundleResponse in hxResponseList2) {

                    // create the entries from the bundle response
                    val responseEntries: LinkEntries =
                        hxBundleResponse.parseLinkEntries( api
                        )

                    // Parsing progress is reported once per page, so a resource type with three
                    // pages fires this callback three times.
                    progressListener.parsingProgress(
                        ProgressListener.keyHumana, ProgressListener.messageTypeMedications
                    )


                    // A new parser is built for each page and tagged with the keyHumana source
                    // key. The same originalMap is passed to every parser, so all pages and types
                    // share one id map.
                    val f =
                        FhirR2Parser(
                            ProgressListener.keyHumana,
                            api
                        );

                    f.parseEntriesIntoCommonHealthCareObjects(
                        responseEntries,
                        originalMap
                    );

                }

                progressListener.downloadProgress(
                    ProgressListener.keyHumana, ProgressListener.messageTypeConditions
                )

                // From here on the requests reuse map. Their queries therefore carry both the
                // patient and the token entries, unlike the MedicationRequest query.
                hxResponseList2 = get("Condition", auth, map)
                for (hxBundleResponse: HxBundleResponse in hxResponseList2) {

                    // create the entries from the bundle response
                    val responseEntries: LinkEntries =
                        hxBundleResponse.parseLinkEntries( api
                        )

                    progressListener.parsingProgress(
                        ProgressListener.keyHumana, ProgressListener.messageTypeConditions
                    )

                    val f =
                        FhirR2Parser(
                            ProgressListener.keyHumana,
                            api
                        );

                    f.parseEntriesIntoCommonHealthCareObjects(
                        responseEntries,
                        originalMap
                    );

                }

                progressListener.downloadProgress(
                    ProgressListener.keyHumana, ProgressListener.messageTypeProcedures
                )

                hxResponseList2 = get("Procedure", auth, map)
                for (hxBundleResponse: HxBundleResponse in hxResponseList2) {

                    // create the entries from the bundle response

                    val responseEntries: LinkEntries =
                        hxBundleResponse.parseLinkEntries( api
                        )

                    progressListener.parsingProgress(
                        ProgressListener.keyHumana, ProgressListener.messageTypeProcedures
                    )

                    val f =
                        FhirR2Parser(
                            ProgressListener.keyHumana,
                            api
                        );

                    f.parseEntriesIntoCommonHealthCareObjects(
                        responseEntries,
                        originalMap
                    );

                }

                progressListener.downloadProgress(
                    ProgressListener.keyHumana, ProgressListener.messageTypeImmunizations
                )
                // The query is the same as for the resource types above, but the pages are parsed
                // by HumanaParser instead of FhirR2Parser.
                hxResponseList2 = get("Immunization", auth, map)
                for (hxBundleResponse: HxBundleResponse in hxResponseList2) {
                    // create the entries from the bundle response
                    val responseEntries: LinkEntries =
                        hxBundleResponse.parseLinkEntries( api
                        )

                    progressListener.parsingProgress(
                        ProgressListener.keyHumana, ProgressListener.messageTypeImmunizations
                    )

                    // HumanaParser is built with api only, without the source key that
                    // FhirR2Parser receives in its constructor.
                    val f2 =
                        HumanaParser(
                            api
                        );
                    f2.parseEntriesIntoCommonHealthCareObjects(
                        responseEntries,
                        originalMap
                    );
                }


                progressListener.downloadProgress(
                    ProgressListener.keyHumana, ProgressListener.messageTypeEobs
                )
                // Explanation-of-benefit pages are fetched with the shared map like the other
                // types, but parsed by a separate method.
                hxResponseList2 = get("ExplanationOfBenefit", auth, map)
                for (hxBundleResponse: HxBundleResponse in hxResponseList2) {
                    // create the entries from the bundle response
                    val responseEntries: LinkEntries =
                        hxBundleResponse.parseLinkEntries( api
                        )

                    progressListener.parsingProgress(
                        ProgressListener.keyHumana,
                        ProgressListener.messageTypeEobs
                    )

                    val f2 =
                        HumanaParser(
                            api
                        );
                    // The EOB method takes the source key as an argument, because HumanaParser's
                    // constructor does not carry one.
                    f2.parseEobIntoCommonHealthCareObjects(
                        ProgressListener.keyHumana,
                        responseEntries,
                        originalMap
                    );
                }

                //collect the npis, then get npis and codes from Valdanix Server
                getAllReferences(auth, originalMap)



                // getAllReferences, called just above, must run after all parsing, because it
                // walks the health objects the parsers produced and needs each id in originalMap.
                // This object is then read through api.getHumanaApi(), and its npis and codes
                // arrays are what the coding call receives.
                val dataManager: JSONObject = api.getHumanaApi().codesDataManager;


                //all users must find NPIS!

                progressListener.downloadProgress(
                    ProgressListener.keyHumana, ProgressListener.messageTypeDecoding
                )

                // mockCodesJson lets a live run replace only the coding reply while still fetching
                // real records.
                if (mockCodesJson == null) {

                    // oldCodeStyle only selects which api method builds the coding request. Both
                    // receive the same dataManager, and both results are parsed the same way
                    // afterwards.
                    jsonObj =
                        if (oldCodeStyle)
                            api.findCodingsOnValdanixServerOldCodeStyleWrapper(
                                dataManager
                            )
                        else
                            api.findCodingsOnValdanixServer(
                                dataManager
                            )
                } else {

                    //it is mock, there will be codes in the json data
                    jsonObj = JSONObject(mockCodesJson!!)
                }
            }

            // Stays empty when no coding reply was obtained. The complete callback still fires, so
            // callers get an empty result rather than an error in that case.
            var healthData: HealthData = HealthData()

            //we have codes, default codes
            jsonObj?.let {
                if (api.isVerbose()) {
                    Log.d("verbose", " parseToHealthObjects()")
                    Log.d("HumanaApi", TAG + " parseToHealthObjects()")
                }

                progressListener.parsingProgress(
                    ProgressListener.keyHumana, ProgressListener.messageTypeParsing
                )

                // Turns the coding reply and originalMap into health objects. Errors in single
                // entries are swallowed in there, but a malformed reply can still throw out of it.
                healthData = parseToHealthObjects(
                    api.getLabTemplate(), it, originalMap
                )

            } ?: run {
                if (api.isVerbose()) {
                    Log.d("verbose", " server codes NOT found!")
                    Log.d("HumanaApi", TAG + " server codes NOT Found!")
                }
            }

            // Reached only on success. Every failure path throws before this line, so complete is
            // never reported for a failed run.
            progressListener.complete(
                ProgressListener.keyHumana
            )
            return healthData;


        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            // Socket timeouts and future timeouts both map to status 408, and the exception's
            // message travels along as the error text.
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            // Cancellation becomes HxException CANCELLED here, whereas reAuth, getResource and
            // several fetchers rethrow the CancellationException itself.
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (e: HxException) {
            // This pass-through keeps the status codes thrown by get() or by the setup checks.
            // Without it they would fall into the generic catch and become UNKNOWN.
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Main Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Picks a source id for a health object. The object's own sourceId key wins. Otherwise the
     * current care service id is used, and when no care service is set either, the result is
     * CommonConstants.unknown. Example: an object without the key while careService has id X
     * yields X.
     */
    fun getSourceId(obj: JSONObject): String {

        var sourceId = CommonConstants.unknown
        if (obj.has(CommonConstants.sourceId)) {
            sourceId = obj.getString(CommonConstants.sourceId)
        } else {
            //some sources do not have their own sourceId value
            //the careService id is set instead
            this.careService?.let {
                sourceId = it.id
            }

        }
        return sourceId
    }

    /**
     * Collects NPI numbers from the provider-bearing fields of every parsed resource, so the
     * coding request can resolve providers. Health objects come from api.getDataManager(), and
     * those without resourceType are skipped. For the rest, a missing id throws JSONException and
     * an id absent from originalMap throws on the !! below. Either one fails createHealthData with
     * UNKNOWN.
     */
    private fun getAllReferences(
        auth: HumanaAuth,
        originalMap: Map<String, JSONObject>
    ) {

        // let's parse through the health objects
        val healthObjArr =
            api.getDataManager().getJSONArray(
                "healthObjects"
            )

        var total = healthObjArr.length();
        for (i in 0 until total) {

            // getJSONObject throws if an element of healthObjects is not an object, so the array
            // must hold objects only.
            val theHealthObject = healthObjArr.getJSONObject(i)
            if (theHealthObject.has("resourceType")) {
                val type = theHealthObject.getString("resourceType")

                val id = theHealthObject.getString("id")

                val theOriginalResourceObject = originalMap[id]!!

                //there are several locations where the provider can be, we are looking at each one of those locations one by one

                if (api.isVerbose()) {
                    Log.d("verbose", TAG + " processing type=" + type)
                    Log.d("HumanaApi", " processing type=" + type)
                }


                // The fields are checked in a fixed order: asserter, provider, requester, each
                // performer, recorder, then the first prescriber's actor. Each hit calls
                // getDoctor, which overwrites provider_npi. The NPI found last in this order stays
                // on the resource, while every NPI found is added to the npis list.
                if (theOriginalResourceObject.has("asserter")) {

                    val refJSONObject =
                        theOriginalResourceObject.getJSONObject("asserter")
                    getDoctor(
                        refJSONObject, theOriginalResourceObject
                    )

                }


                // provider must be an object here. getJSONObject throws JSONException when the
                // value has another type, and that ends the whole run.
                if (theOriginalResourceObject.has("provider")) {

                    val refJSONObject =
                        theOriginalResourceObject.getJSONObject(
                            "provider"
                        )
                    getDoctor(refJSONObject, theOriginalResourceObject)

                }


                if (theOriginalResourceObject.has("requester")) {

                    val refJSONObject = theOriginalResourceObject.getJSONObject(
                        "requester"
                    )

                        getDoctor(refJSONObject, theOriginalResourceObject)



                }

                // performer must be an array of objects. A non-array value throws JSONException,
                // and an element that is not an object fails the cast below.
                if (theOriginalResourceObject.has("performer")) {

                    val refJSONObjectArr =
                        theOriginalResourceObject.getJSONArray("performer")

                    var p = 0
                    var l = refJSONObjectArr.length()

                    while (p < l) {

                        val refJSONObject = refJSONObjectArr.get(p)

                        getDoctor(
                            refJSONObject as JSONObject,
                            theOriginalResourceObject
                        )

                        p++
                    }


                }

                if (theOriginalResourceObject.has("recorder")) {

                    val refJSONObject =
                        theOriginalResourceObject.getJSONObject("recorder")

                    getDoctor(refJSONObject, theOriginalResourceObject)


                }

                // Only the first prescriber is examined, and only through its actor object.
                // getJSONObject(0) throws on an empty array, and any further prescribers are
                // ignored.
                if (theOriginalResourceObject.has("prescriber")) {

                    val refJSONObjectArr =
                        theOriginalResourceObject.getJSONArray("prescriber")


                    // getJSONArray never returns null; it throws instead, so this condition always
                    // holds once the line above succeeded.
                    if (refJSONObjectArr != null) {

                        val refJSONObject =
                            if (refJSONObjectArr.getJSONObject(
                                    0
                                ).has("actor")
                            ) refJSONObjectArr.getJSONObject(
                                0
                            ).getJSONObject(
                                "actor"
                            ) else null

                        if (refJSONObject != null) {
                                getDoctor(
                                    refJSONObject, theOriginalResourceObject
                                )
                        }
                    }


                }

                if (api.isVerbose()) {
                    Log.d("verbose", TAG + "completed processing type" + type)
                    Log.d("HumanaApi", " completed type=" + type)
                }

            }

        }

    }

    /**
     * Takes a reference object and, when its identifier's system is the standard FHIR US NPI
     * system URI and a value is present, records that value on the original resource as
     * provider_npi. It also appends the value to the shared npis array unless it is already there.
     * References without identifier, system or value, or with another system, are ignored.
     */
    fun getDoctor(
        ref: JSONObject,
        originalResourceObject: JSONObject
    ) {

        if (ref.has("identifier")) {

            val identifier = ref.getJSONObject("identifier")

            // The identifier must be a single object. If identifier is an array, getJSONObject
            // throws JSONException and the whole run fails.
            if (identifier.has("system") && identifier.getString("system") == "http://hl7.org/fhir/sid/us-npi") {

                if (identifier.has("value")) {

                    val val_ = identifier.getString("value")

                    //we add the provider_npi key to the object
                    originalResourceObject.put("provider_npi", val_)

                    // The npis array lives in api.getInternalDataManager(). getJSONArray throws if
                    // that object has no npis array, so the array must exist before references are
                    // scanned.
                    val npis = api.getInternalDataManager().getJSONArray("npis");

                    //the idea behind this is not to have duplicate npis

                    if (npis.length() != 0) {

                        var n = 0
                        var l = npis.length()
                        var found = false

                        // Linear duplicate scan. With npis [A, B] and value B, found becomes true
                        // at n = 1 and nothing is appended. With value C the loop ends at n = 2
                        // and C is appended as the third element.
                        while (n < l) {


                            val npiInList = npis.getString(n)

                            if (npiInList == val_) {
                                found = true
                                break
                            }

                            n++

                        }

                        if (!found) {
                            npis.put(val_)
                        }
                    } else {

                        npis.put(val_)
                    }

                }

            }
        }
    }

    /**
     * Resolves reference objects in list by fetching each URL with getResultForLink. For a 200
     * reply that contains a name, it appends a provider entry, built from the first given and
     * family names, to the resource's providers array. A reference is only fetched when its
     * lowercase text contains organization.
     */
    private fun getOrganization(
        list: JSONArray,
        auth: HumanaAuth,
        theOriginalResourceObject: JSONObject
    ) {
        var p = 0
        var l = list.length()

        //this is going to be called in case the original object
        //doe not have identifier we use reference 2 other approaches

        while (p < l) {
            val refUrl = list.get(p) as JSONObject

            if (refUrl.has("reference")) {
                var ref = refUrl.getString("reference")
                val urlToVerify = ref.lowercase(Locale.getDefault())

                // The lowercase copy is used only for this test. The fetch below uses ref with its
                // original case.
                if (urlToVerify.indexOf("organization") == -1) {
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " url does not contain organization ignoring")
                        Log.d("HumanaApi", " url does not contain organization ignoring")
                    }
                    return
                }

                if (api.isMock() == true) {
                    //we replace ref base replace as soon as we want to mock
                    //first we have to extract the original address of the
                    //reference
                    val anIndex = ref.indexOf("https://")
                    val lastIndex = ref.indexOf("/", anIndex + 8)
                    if (lastIndex != -1) {
                        val original: String = ref.substring(0, lastIndex)

                        //and we build the replacement
                        ref = ref.replace(original, api.getBaseUrl())

                    }

                }
                // getResultForLink sends no query parameters and does not refresh the token. A 401
                // or 403 reply simply fails the 200 check below, and nothing is added.
                val pair: Pair<Int, String> =
                    getResultForLink(
                        auth, ref
                    )
                if (pair.first == 200) {

                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            TAG + " resourceType=" + theOriginalResourceObject.getString("resourceType")
                        )
                        Log.d("verbose", TAG + " url=" + ref)
                        Log.d("verbose", TAG + " pair.second=" + pair.second)
                        Log.d(
                            TAG,
                            "pair.second=" + pair.second
                        )
                        // providerJson is only put on the resource when verbose logging is on, so
                        // it does not appear in normal runs.
                        theOriginalResourceObject.put("providerJson", pair.second)
                    }
                    // The body must be a JSON object. An unparsable body throws JSONException out
                    // of this method.
                    val providerRefJSON = JSONObject(pair.second)
                    if (providerRefJSON.has("name")) {
                        val name = providerRefJSON.getJSONObject("name")

                        // name is read as one object whose family and given are arrays. Only their
                        // first elements are used, and a missing or empty array throws
                        // JSONException.
                        val family = name.getJSONArray("family")
                        val given = name.getJSONArray("given")

                        val providerId = providerRefJSON.getString("id")


                        // we create a provider model
                        val providerObj = JSONObject()

                        providerObj.put("type", CommonConstants.NPI2)
                        providerObj.put("firstName", given.get(0))
                        providerObj.put("lastName", family.get(0))
                        //we add this code providerObj to the original theOriginalResourceObject
                        // remember eventually we are going to parse the original object
                        //please take not that one original resource can have many providerObjJson

                        val removeUntil = ref.lastIndexOf("/")
                        val idPart = ref.substring(removeUntil + 1);

                        // code is a plain string join of the fetched resource's id and the last
                        // path segment of the reference. An id of 12 and a reference ending in /34
                        // give 1234.
                        providerObj.put("code", providerId + idPart)

                        // The entry is appended to an existing providers array or a new one is
                        // created. Putting the same array back after appending changes nothing,
                        // because it is the same object.
                        if (theOriginalResourceObject.has("providers")) {


                            //there is already a providerObj object or many providerObjJson on the list

                            val providersArr = theOriginalResourceObject.getJSONArray("providers");

                            providersArr.put(providerObj)
                            theOriginalResourceObject.put("providers", providersArr)


                        } else {

                            //we need to create the the providersList

                            val providersArr = JSONArray()

                            providersArr.put(providerObj)

                            theOriginalResourceObject.put("providers", providersArr)

                        }
                    }


                }

            }



            p++
        }

    }


    /**
     * Builds health objects from the coding reply. responseJsonObj.codes maps keys to objects that
     * carry an original resource id and a type. Each id is looked up in originalMap, and the
     * original JSON plus its codes go to the factory for that type. Ids missing from originalMap
     * and entries without type are skipped, unknown types are logged and skipped, and any
     * exception raised for one entry is swallowed so the remaining entries still parse.
     */
    private fun parseToHealthObjects(
        labTemplate: JSONObject,
        responseJsonObj: JSONObject,
        originalMap: Map<String, JSONObject>
    ): HealthData {

        var healthData: HealthData = HealthData()

        if (api.isVerbose()) {
            Log.d("verbose", TAG + " parseToHealthObjects")
            Log.d("HumanaApi", " parseToHealthObjects")

        }


        // step one, is to create a Map based on the array of entries

        var codesJsonObj = responseJsonObj.getJSONObject("codes")
        // The reply must contain a resolved_providers object even though nothing reads it here.
        // getJSONObject throws JSONException when it is absent, and createHealthData then reports
        // UNKNOWN.
        responseJsonObj.getJSONObject(
            "resolved_providers"
        )

        //we have a hashmap we can proceed'

        if (api.isVerbose()) {
            Log.d("verbose", TAG + " finding keys in map")
            Log.d("HumanaApi", " finding keys in map")
        }


        //so right here we do have a map that contains
        //if none of the earlier api calls failed
        //there should be one key=resource this key is created based
        //on the rules if what is found from ,e.g. get Condition
        //or Medications there will be a key and that will
        //be parsed with the code

        val keys = codesJsonObj.keys();

        if (api.isVerbose()) {
            Log.d("verbose", TAG + " finding keys")
            Log.d("HumanaApi", " finding keys")
        }

        // Each key is visited once. The key itself only serves to fetch its value, and the
        // resource is identified by the id inside that value.
        while (keys.hasNext()) {

            val key = keys.next();

            if (api.isVerbose()) {
                Log.d("verbose", TAG + "  key=" + key)
                Log.d("HumanaApi", " key=" + key)

            }

            // A value under codes that is not a JSON object throws here, outside the per-entry
            // try, and aborts the whole parse.
            val codesJsonObjForId = codesJsonObj.getJSONObject(key)


            if (api.isVerbose()) {
                Log.d("verbose", TAG + "  key=" + key)
                Log.d("HumanaApi", " key=" + key)

            }
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " finding id")
                Log.d("HumanaApi", " finding id")

            }

            // Read outside the try below, so a codes entry without id aborts the whole parse
            // instead of skipping one entry.
            val originalId = codesJsonObjForId.getString("id")

            if (api.isVerbose()) {
                Log.d("verbose", TAG + " originalId =" + originalId)
                Log.d(
                    "HumanaApi",
                    " originalId = " + originalId
                )

            }

            try {

                // a key contains codes that could be decoded
                // they have already been decoded  on the server side
                // so the server has been decoding the objects

                if (!originalMap.containsKey(originalId)) {

                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            TAG + " originalMap does not contain id=" + originalId + " meaning this" +
                                    " id is skipped for output"
                        )
                        Log.d(
                            "HumanaApi",
                            "original Map does not containg id=" + originalId + " meaning this" +
                                    " id is skipped for output"
                        )

                    }
                    // continue inside the try still moves on to the next key of the surrounding
                    // while loop. The ids of resources this run did not collect therefore produce
                    // no output.
                    continue


                }


                if (api.isVerbose()) {
                    Log.d("verbose", TAG + " finding type")
                    Log.d(TAG, " finding type")

                }
                //let's find the type

                originalMap[originalId]?.let {
                    // A codes entry without type cannot be routed to a factory. It is skipped
                    // without touching healthData.
                    if (!codesJsonObjForId.has("type")) {

                        if (api.isVerbose()) {
                            Log.d(
                                "verbose",
                                TAG + " type not found inside object from server" + codesJsonObjForId +
                                        ", skipping this id!"
                            )
                            Log.d(
                                "HumanaApi",
                                "type not found inside object from server" + codesJsonObjForId +
                                        ", skippping this id!"
                            )

                        }
                        // return@let leaves only this lambda, so control reaches the end of the
                        // loop body and moves on to the next key.
                        return@let
                    }


                    // The type string must match one of the constants below exactly. Any other
                    // value falls into the else branch and is skipped.
                    val type = codesJsonObjForId.getString("type")

                    //this must be equal to out type SUPPORTED
                    when (type) {


                        // The condition, immunization, procedure and medication factories also
                        // receive the whole reply. The allergy and observation factories receive
                        // only the codes for this id.
                        OutputModelConstants.condition -> {

                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + OutputModelConstants.condition + "" +
                                            "  found calling ConditionBuilder(api).create() for id=" + originalId
                                )
                                Log.d(
                                    "HumanaApi",
                                    OutputModelConstants.condition + "" +
                                            "  found calling ConditionBuilder(api).create() for id=" + originalId
                                )

                            }
                            // A null from the factory means the resource could not be built. It is
                            // only logged, and the loop continues.
                            val hob: HealthObject? = ConditionFactory(api).create(
                                it, codesJsonObjForId, responseJsonObj
                            )

                            if (hob != null) {

                                if (api.isVerbose()) {

                                    Log.d(
                                        "verbose",
                                        TAG + OutputModelConstants.condition + "  " +
                                                "added to healthObject id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.condition + " " +
                                                "added to healthObject id=" + originalId
                                    )

                                }

                                //the health object
                                healthData.healthObjects.add(hob)


                            } else {

                                if (api.isVerbose()) {
                                    Log.d(
                                        "verbose",
                                        TAG + OutputModelConstants.condition + "  was targeted but the healthObject could not be created" +
                                                " id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.condition + " was targeted but the " +
                                                "healthObject could not be created id=" + originalId
                                    )

                                }

                            }


                        }


                        //in this case in order to create
                        //the health object in addiition
                        //to codesJsonObj we need
                        //to pass responseJsonObj
                        //because if the server response is
                        //filtered out by the referenceMap
                        //the server will still send
                        //codes for it, but we
                        //don't need this
                        //because we have already filtered
                        //out the objects from this


                        OutputModelConstants.immunization -> {

                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + OutputModelConstants.immunization + "" +
                                            "  found calling ImmunizationBuilder(api).create() for id=" + originalId
                                )
                                Log.d(
                                    "HumanaApi",
                                    OutputModelConstants.immunization + "" +
                                            "  found calling ImmunizationBuilder(api).create() for id=" + originalId
                                )

                            }

                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + OutputModelConstants.immunization + "  codesJsonObj=" + codesJsonObj
                                )
                                Log.d(
                                    "HumanaApi",
                                    OutputModelConstants.immunization + "  codesJsonObj=" + codesJsonObj
                                )

                            }


                            // The whole reply is passed so the factory can read more than this
                            // id's codes. The comment block above this branch names the reference
                            // filtering as the reason.
                            val hob: HealthObject? =
                                ImmunizationFactory(api).create(
                                    it, codesJsonObjForId,
                                    responseJsonObj
                                )

                            //immunization is parsed here
                            if (hob != null) {

                                if (api.isVerbose()) {

                                    Log.d(
                                        "verbose",
                                        TAG + OutputModelConstants.immunization + "  " +
                                                "added to healthObject id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.immunization + " " +
                                                "added to healthObject id=" + originalId
                                    )

                                }
                                //the health object
                                healthData.healthObjects.add(hob)


                            } else {

                                if (api.isVerbose()) {
                                    Log.d(
                                        "verbose",
                                        TAG + " OutputModelConstants.immunization was targeted but " +
                                                "the healthObject could not be created id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.immunization +
                                                "  was targeted but the healthObject could not be created" +
                                                " id=" + originalId
                                    )

                                }

                            }


                        }
                        OutputModelConstants.allergy -> {

                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + OutputModelConstants.allergy + "" +
                                            "  found calling AllergyBuilder(api).create() for id=" + originalId
                                )
                                Log.d(
                                    "HumanaApi",
                                    OutputModelConstants.allergy + "" +
                                            "  found calling AllergyBuilder(api).create() for id=" + originalId
                                )

                            }

                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + OutputModelConstants.allergy + "" +
                                            "  codesJsonObj=" + codesJsonObj
                                )
                                Log.d(
                                    "HumanaApi",
                                    OutputModelConstants.allergy + "  codesJsonObj=" + codesJsonObj
                                )

                            }

                            // Allergies receive only the original resource and this id's codes,
                            // with no access to the rest of the reply.
                            val hob: HealthObject? = AllergyFactory(api).create(
                                it, codesJsonObjForId
                            )

                            if (hob != null) {

                                if (api.isVerbose()) {

                                    Log.d(
                                        "verbose",
                                        TAG + OutputModelConstants.allergy + "  " +
                                                "added to healthObject id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.allergy + " " +
                                                "added to healthObject id=" + originalId
                                    )

                                }
                                //the health object
                                healthData.healthObjects.add(hob)


                            } else {

                                if (api.isVerbose()) {
                                    Log.d(
                                        "verbose",
                                        TAG + OutputModelConstants.allergy +
                                                "  was targeted but the healthObject could not be created" + " id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.allergy + " was targeted but the " +
                                                "healthObject could not be created id=" + originalId
                                    )

                                }

                            }

                        }

                        // This branch matches CommonConstants.procedure, while the other branches
                        // use OutputModelConstants. The server's type string has to equal this
                        // particular constant for procedures to be built.
                        CommonConstants.procedure -> {

                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + CommonConstants.procedure + "" + "  found calling ProcedureBuilder(api).create() for id=" + originalId
                                )
                                Log.d(
                                    "HumanaApi",
                                    CommonConstants.procedure + "" + "  found calling ProcedureBuilder(api).create() for id=" + originalId
                                )

                            }

                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + CommonConstants.procedure + "" +
                                            "  codesJsonObj=" + codesJsonObj
                                )
                                Log.d(
                                    "HumanaApi",
                                    CommonConstants.procedure + "  codesJsonObj=" + codesJsonObj
                                )

                            }


                            //procedures are parsed here
                            val hob: HealthObject? =
                                ProcedureFactory(api).create(
                                    it, codesJsonObjForId,
                                    responseJsonObj
                                )

                            if (hob != null) {

                                if (api.isVerbose()) {

                                    Log.d(
                                        "verbose",
                                        TAG + CommonConstants.procedure + "  " +
                                                "added to healthObject id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        CommonConstants.procedure + " " +
                                                "added to healthObject id=" + originalId
                                    )

                                }
                                //the health object
                                healthData.healthObjects.add(hob)


                            } else {

                                if (api.isVerbose()) {
                                    Log.d(
                                        "verbose",
                                        TAG + CommonConstants.procedure +
                                                "  was targeted but the healthObject could not be created" + " id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.allergy + " was targeted but the " +
                                                "healthObject could not be created id=" + originalId
                                    )

                                }

                            }


                        }

                        OutputModelConstants.observation -> {

                            if (api.isVerbose()) {
                                //we have lab items
                                Log.d(
                                    "verbose",
                                    TAG + OutputModelConstants.allergy + "" +
                                            "  found calling ObservationBuilder(api).create() for id=" + originalId
                                )
                                Log.d(
                                    "HumanaApi",
                                    OutputModelConstants.observation + "" +
                                            "  found calling ObservationBuilder(api).create() for id=" + originalId
                                )

                            }

                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + OutputModelConstants.observation + "" +
                                            "  codesJsonObj=" + codesJsonObj
                                )
                                Log.d(
                                    "HumanaApi",
                                    OutputModelConstants.observation + "  codesJsonObj=" + codesJsonObj
                                )
                            }

                            // Observation results are not added to healthObjects in this branch.
                            // They reach healthData only through api.addTemplateDataToObservation
                            // below, together with their original id.
                            val hob: HealthObject? = ObservationFactory(api).create(
                                it, codesJsonObjForId
                            )

                            if (hob != null) {

                                // The factory result is cast to Observation. Any other
                                // HealthObject subtype would throw ClassCastException, which the
                                // catch at the end of the loop swallows, so that entry is skipped.
                                val observation = hob as Observation
                                Log.d(
                                    "observation", "observation=loincId=" + observation.loincId + ",hxLoincId=" +
                                            observation.hxLoincId
                                )
                                // this is where we update api topics as well as lab report
                                // based on updated healthObj
                                api.addTemplateDataToObservation(
                                    originalId, observation, healthData
                                )
                                Log.d("observation", "after updating lab reports")

                            } else {

                                if (api.isVerbose()) {
                                    Log.d(
                                        "verbose",
                                        TAG + OutputModelConstants.allergy +
                                                "  was targeted but the healthObject could not be created" + " id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.allergy + " was targeted but the " +
                                                "healthObject could not be created id=" + originalId
                                    )

                                }

                            }

                        }

                        OutputModelConstants.medication -> {

                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + OutputModelConstants.medication + "" +
                                            "  found calling MedicationBuilder(api).create() for id=" + originalId
                                )
                                Log.d(
                                    "HumanaApi",
                                    OutputModelConstants.medication + "" +
                                            "  found calling MedicationBuilder(api).create() for id=" + originalId
                                )

                            }

                            // Medications, like conditions, get the whole reply in addition to
                            // this id's codes.
                            val hob: HealthObject? = MedicationFactory(api).create(
                                it, codesJsonObjForId, responseJsonObj
                            )

                            if (hob != null) {

                                if (api.isVerbose()) {
                                    Log.d(
                                        "verbose",
                                        TAG + OutputModelConstants.medication + "  " +
                                                "added to healthObject id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.medication + " " +
                                                "added to healthObject id=" + originalId
                                    )

                                }
                                //the health object
                                healthData.healthObjects.add(hob)


                            } else {

                                if (api.isVerbose()) {
                                    Log.d(
                                        "verbose",
                                        TAG + OutputModelConstants.medication + "" +
                                                "  was targeted but the healthObject could not be created " + "id=" + originalId
                                    )
                                    Log.d(
                                        "HumanaApi",
                                        OutputModelConstants.medication + " was targeted but the " +
                                                "healthObject could not be created id=" + originalId
                                    )

                                }

                            }

                        }

                        else -> {

                            // Types without a branch are skipped for output. Adding a new type
                            // means adding a branch here with its factory.
                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    TAG + ", type not implemented yet " + type + ", skipping this id for output "
                                            + originalId
                                )
                                Log.d(
                                    "HumanaApi",
                                    ", type not implemented yet " + type + ", skipping this id for output " +
                                            originalId
                                )
                            }


                        }
                    }


                }

            } catch (e: Exception) {

                // Swallowing the exception per entry keeps one bad resource from dropping the
                // whole result. Logging only happens in verbose mode, so such failures leave no
                // log line otherwise.
                if (api.isVerbose()) {

                    Log.d("verbose", TAG + "Exception " + e.message)
                    Log.d("HumanaApi", "Exception " + e.message)
                }
                //just because one of the objects don't work
                //this is mostly the case with Condition
            }


        }

        return healthData
    }



    /**
     * Exchanges auth.refresh_token for new tokens by POSTing JSON to careService.token, with HTTP
     * Basic credentials built from clientId:secret. It returns the status and body from
     * Post.execute. An HxException, including the missing client info thrown right here, comes
     * back as Pair(statusCode, message) and is not thrown. Timeouts throw 408, and other failures
     * throw UNKNOWN.
     */
    fun reAuth(auth: HumanaAuth): Pair<Int, String?> {
        try {
            if (clientInfo == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + HumanaApi::class.java.name + ".setClientInfo() and pass a HumanaClientInfo instance"
                )
            } else {
                val clientInfo2 = clientInfo as HumanaClientInfo
                // A null client id or secret is replaced by an empty string rather than failing,
                // so the request is still sent.
                val clientId: String = clientInfo2.clientId ?: ""
                val secret: String = clientInfo2.clientSercret ?: ""

                val post =
                    Post(api)


                var service = if (careService != null) careService!!.token else ""

                Log.d(TAG, "reauth url=" + service)

                val params = HashMap<String, String>()


                val extraParameters1 = HashMap<String, String>()
                extraParameters1.put("Content-Type", "application/json")
                //let's encode client id and secret into base64
                val clientIdClientSecret = "$clientId:$secret"
                val data = clientIdClientSecret.toByteArray(Charsets.UTF_8)
                // Android's Base64.DEFAULT inserts newline characters into its output. The replace
                // below strips them so the Authorization header stays on one line.
                val base64 = Base64.encodeToString(data, Base64.DEFAULT)

                extraParameters1.put("Authorization", "Basic " + base64.replace("\n", ""));

                // The refresh grant is sent as a JSON body rather than as form fields, together
                // with the Content-Type header set above.
                val json =
                    "{\"grant_type\":\"refresh_token\",\"refresh_token\":\"" + auth.refresh_token + "\"}"


                // No query parameters are sent; params stays empty. The server's status and body
                // are returned exactly as Post.execute reports them.
                return post.execute(service, json, extraParameters1, params)
            }
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + e.statusCode)
            // Returning instead of throwing means callers must always check the first element of
            // the pair, because a setup error looks like a failed HTTP status.
            return Pair(e.statusCode, e.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }


    }

    /**
     * Sends the same refresh request as reAuth, but takes the care service and client info as
     * arguments. It never reads this instance's careService or clientInfo fields and works even
     * when they are unset.
     */
    fun reAuth2(
        careService: CareService,
        clientInfo: HumanaClientInfo,
        auth: HumanaAuth
    ): Pair<Int, String?> {

        try {
            val clientId: String = clientInfo.clientId ?: ""
            val secret: String = clientInfo.clientSercret ?: ""

            val post =
                Post(api)


            var service = careService.token

            Log.d(TAG, "reauth url=" + service)

            val params = HashMap<String, String>()


            val extraParameters1 = HashMap<String, String>()
            extraParameters1.put("Content-Type", "application/json")
            //let's encode client id and secret into base64
            val clientIdClientSecret = "$clientId:$secret"
            val data = clientIdClientSecret.toByteArray(Charsets.UTF_8)
            val base64 = Base64.encodeToString(data, Base64.DEFAULT)

            extraParameters1.put("Authorization", "Basic " + base64.replace("\n", ""));

            val json =
                "{\"grant_type\":\"refresh_token\",\"refresh_token\":\"" + auth.refresh_token + "\"}"


            // Here careService.token is required to be non-null by the parameter type, whereas
            // reAuth falls back to an empty URL when no care service is set.
            return post.execute(service, json, extraParameters1, params)

        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + e.statusCode)
            return Pair(e.statusCode, e.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }


    /**
     * Completes the authorization-code step. It reads code from the redirect URI, checks state,
     * then POSTs a form to careService.token with grant_type, code and redirect_uri, authenticated
     * by Basic credentials. HxExceptions, such as a state mismatch (400) or missing client info or
     * care service, are returned as Pair(statusCode, message). A URI without ? or without code
     * throws and is reported as HxException UNKNOWN.
     */
    fun getAuthFor(uri: Uri): Pair<Int, String?> {
        try {
            if (clientInfo == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a HumanaClientInfo instance"
                )
            } else {
                val clientInfo2 = clientInfo as HumanaClientInfo
                val clientId: String = clientInfo2.clientId ?: ""
                val secret: String = clientInfo2.clientSercret ?: ""
                // code may be null here. The code!! further down throws in that case, which ends
                // as UNKNOWN.
                val code: String? = uri.getQueryParameter("code")

                //the state returned with the code must match the one
                //sent with the authorization request
                if (oauthState.isNotEmpty() && uri.getQueryParameter("state") != oauthState) {
                    // The 400 thrown here is caught by this method's own HxException handler, so
                    // the caller receives Pair(400, message). Example: stored state abc with
                    // returned state xyz gives exactly that. A stored empty state skips the check
                    // entirely.
                    throw HxException(
                        400,
                        "state parameter does not match the authorization request"
                    )
                }

                //we need to reconstruct the redirect_uri again
                //because it has to have the same
                //value like what we submitted
                //otherwise the code will fail

                //first index of ? it is expected it always to be the
                //first ?
                // http://bluebutton.cms.gov/v1/o/authorize#?uri=https://bluebutton.cms.gov/v1/o/authorize
                val index_q = uri.toString().indexOf("?")

                // Everything before the first ? becomes the redirect_uri. A redirect of the form
                // base?code=1&state=2 yields base. A URI without ? makes index_q -1, substring
                // throws, and the call ends as UNKNOWN.
                val redirectUrl = uri.toString().substring(0, index_q)


                Log.d(TAG, "clientId")

                //let's encode client id and secret into base64
                val t = "$clientId:$secret"
                val bytes = t.toByteArray(Charsets.UTF_8)
                // The same Base64 newline stripping as in reAuth, so the header value stays on one
                // line.
                val auth: String =
                    "Basic " + Base64.encodeToString(bytes, Base64.DEFAULT).replace("\n", "")

                val post =
                    PostForm(api)


                // The care service is checked only after the redirect has been parsed. A bad URI
                // therefore fails with UNKNOWN before a missing care service can be reported.
                var service: String =
                    if (careService != null) careService!!.token else {
                        Log.d(TAG, "hxeception careservice not set")
                        throw HxException(
                            HxException.CARE_SERVICE_NOT_SET,
                            "CareService must be set prior to calling any LighthouseApi method, " +
                                    "call getCareServices() rest endpoint for list of CareService response"
                        )
                    }


                val params = HashMap<String, String>()
                // The authorization_code grant must repeat the redirect_uri from the authorization
                // request, which is why it is rebuilt above.
                params.put("grant_type", "authorization_code")
                params.put("code", code!!)
                //important
                params.put(
                    "redirect_uri",
                    redirectUrl
                )

                val extraParameters = HashMap<String, String>()
                extraParameters.put("charset", "UTF-8")
                extraParameters.put("Authorization", auth);

                // The body argument is null; the code exchange travels in params and headers, sent
                // through PostForm.
                return post.execute(service, null, extraParameters, params)
            }
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            Log.d(TAG, "ce=" + e.message)
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + e.statusCode)
            return Pair(e.statusCode, e.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }


    }


    /**
     * Decides whether tokens need refreshing. A null auth means nothing to check and yields (200,
     * null). An unexpired auth also yields (200, null). An expired auth calls reAuth and wraps its
     * body in an AuthResponse: in the second argument on 200, in the first otherwise, keeping
     * reAuth's status. A missing expires_in throws HxException 400.
     */
    fun checkAuth(auth: HumanaAuth?): Pair<Int, AuthResponse?> {


        var retVal: Pair<Int, AuthResponse?>? = null
        try {
            // Both non-refresh outcomes use the same (200, null) shape. Callers tell a refresh
            // apart by a non-null AuthResponse.
            if (auth == null) {
                // this means re-authentication was not required
                // the current auth object is valid
                retVal = Pair(200, null as AuthResponse?)
            } else {

                //let's check if the session has expired
                // the auth object will have the expires_in value set
                if (auth.expires_in == null) {
                    throw HxException(400, "expires_in is empty")
                }

                val timeZone = TimeZone.getTimeZone("UTC")
                // expires_in is read as an absolute time in epoch milliseconds, because Date(Long)
                // takes milliseconds since the epoch. A value such as 3600 therefore falls an hour
                // after the epoch and counts as expired.
                val date = Date(auth.expires_in!!);
                val expiresInCal = Calendar.getInstance();
                expiresInCal.setTime(date)

                expiresInCal.setTimeZone(timeZone)
                val nowCal = Calendar.getInstance()
                nowCal.setTimeInMillis(
                    Date().time
                )
                nowCal.setTimeZone(timeZone)

                // Calendar.after compares instants, so the UTC zone set on both calendars does not
                // change the outcome. An expiry equal to the current millisecond does not count as
                // expired.
                val b: Boolean = nowCal.after(expiresInCal)
                if (b == true) {
                    //time has expires we have to force re-authentication

                    val pair = reAuth(auth)

                    Log.d(TAG, "pair.first" + pair.first)

                    // reAuth reports setup errors as pairs too, so a missing clientInfo surfaces
                    // here as a non-200 AuthResponse instead of an exception.
                    if (pair.first == 200) {
                        retVal = Pair(200, AuthResponse(null, pair.second))
                    } else {
                        retVal = Pair(pair.first, AuthResponse(pair.second, null))
                    }
                } else {
                    // the current auth object
                    // has still not expired
                    retVal = Pair(200, null)
                }

            }
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

        // Every path that reaches this line has assigned retVal, and every other path throws
        // first, so the !! cannot fail.
        return retVal!!

    }

    /**
     * A null auth or a missing expires_at counts as expired.
     */
    fun isAuthExpired(auth: MedicareAuth?): Boolean {


        // A null auth means nothing is known about expiry, and this method returns true (expired)
        // before entering the try.
        if (auth == null) {
            return true
        }

        try {


            if (auth.expires_at == null) {

                return true
            }
            val timeZone = TimeZone.getTimeZone("UTC")
            // expires_at is read as epoch milliseconds and compared strictly. As in checkAuth, the
            // UTC zone has no effect on after.
            val date = Date(auth.expires_at!!);
            val expiresInCal = Calendar.getInstance();
            expiresInCal.setTime(date)

            expiresInCal.setTimeZone(timeZone)
            val nowCal = Calendar.getInstance()
            nowCal.setTimeInMillis(
                Date().time
            )
            nowCal.setTimeZone(timeZone)

            // The Boolean from after is returned directly. Any exception while building the
            // calendars becomes HxException UNKNOWN.
            return if (nowCal.after(expiresInCal)) {
                true
            } else {
                false

            }
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }


    }

    /**
     * Fetches AllergyIntolerance for the patient, with the status filter and a laboratory
     * category, in a single request. Unlike the other private fetchers below, it does not refresh
     * the token on 401 or 403.
     */
    private fun getAllergies(auth: HumanaAuth): Pair<Int, String> {

        var mainHxResponse = Pair(0, "");

        try {

            var map = hashMapOf<String, String>()

            // auth.patient!! throws NullPointerException without a patient id, and the generic
            // catch turns that into UNKNOWN.
            map.put("patient", auth.patient!!)
            map.put(
                "status",
                "active,completed,intended"
            )
            map.put(
                "category",
                "laboratory"
            )

            // The path starts with a slash and is appended directly to careService.base by
            // execute.
            mainHxResponse = execute(
                auth,
                "/AllergyIntolerance",
                map
            )


        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getAllergies() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

        return mainHxResponse
    }

    /**
     * Fetches Immunization for the patient. On 401 or 403 it refreshes once via reAuth, updates
     * the caller's auth in place with the new JSON and repeats the request. If the refresh fails,
     * the original 401 or 403 response is returned. Without a refresh token it throws 403.
     */
    private fun getImmunizations(auth: HumanaAuth): Pair<Int, String> {

        var mainHxResponse = Pair(0, "");

        try {

            var map = hashMapOf<String, String>()

            map.put("patient", auth.patient!!)
            map.put(
                "status",
                "active,completed,intended"
            )
            map.put(
                "category",
                "laboratory"
            )

            mainHxResponse = execute(
                auth,
                "/Immunization",
                map
            )

            if (isForbidden(mainHxResponse.first)) {

                if (auth.refresh_token != null) {
                    val auth2Pair: Pair<Int, String?> = reAuth(auth)
                    if (auth2Pair.first == 200) {

                        val auth2Json = auth2Pair.second;
                        if (auth2Json != null) {
                            // auth.update mutates the object the caller passed in, so the caller
                            // keeps the refreshed token after this call returns.
                            auth.update(auth2Json)


                            mainHxResponse = execute(
                                auth,
                                "/Immunization",
                                map
                            )

                        }

                    }
                } else {
                    // if there is no refresh token
                    // the access can not be renewed
                    throw HxException(
                        403,
                        "access token empty"
                    )
                }



            }


        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getImmunizations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

        return mainHxResponse
    }

    /**
     * Fetches Observation for the patient with the same refresh-once behaviour as
     * getImmunizations. category is the caller's choice.
     */
    private fun getObservations(auth: HumanaAuth, category: String): Pair<Int, String> {

        var mainHxResponse = Pair(0, "");

        try {

            var map = hashMapOf<String, String>()

            map.put("patient", auth.patient!!)
            map.put(
                "status",
                "active,completed,intended"
            )
            map.put(
                "category",
                "laboratory"
            )
            // HashMap keeps one value per key, so this put replaces laboratory and the request
            // carries only the caller's category.
            map.put(
                "category",
                category
            )

            mainHxResponse = execute(
                auth,
                "/Observation",
                map
            )

            // Only 401 and 403 trigger the refresh. Any other error status is returned unchanged
            // for the caller to inspect.
            if (isForbidden(mainHxResponse.first)) {

                if (auth.refresh_token != null) {
                    val auth2Pair: Pair<Int, String?> = reAuth(auth)

                    if (auth2Pair.first == 200) {
                        //now we have the new token
                        val auth2Json = auth2Pair.second;
                        if (auth2Json != null) {
                            auth.update(auth2Json)

                            mainHxResponse = execute(
                                auth,
                                "/Observation",
                                map
                            )

                        }
                    }
                } else {
                    throw HxException(
                        403,
                        "access token empty"
                    )
                }
            }

        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getObservations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

        return mainHxResponse
    }


    /**
     * Fetches Procedure for the patient, with the same refresh-once pattern and the same 403 when
     * no refresh token is available.
     */
    private fun getProcedures(auth: HumanaAuth): Pair<Int, String> {


        var mainHxResponse = Pair(0, "");

        try {

            var map = hashMapOf<String, String>()

            map.put("patient", auth.patient!!)
            map.put(
                "status",
                "active,completed,intended"
            )
            map.put(
                "category",
                "laboratory"
            )


            Log.d(TAG, "procedures()")

            mainHxResponse = execute(
                auth,
                "/Procedure",
                map
            )

            if (isForbidden(mainHxResponse.first)) {

                if (auth.refresh_token != null) {

                    val auth2Pair: Pair<Int, String?> = reAuth(auth)

                    if (auth2Pair.first == 200) {


                        //now we have the new token
                        val auth2Json = auth2Pair.second;
                        if (auth2Json != null) {
                            auth.update(auth2Json)
                            mainHxResponse = execute(
                                auth,
                                "/Procedure",
                                map
                            )

                        }

                    }

                } else {

                    throw HxException(
                        403,
                        "access token empty"
                    )

                }


            }

        } catch (e: SocketTimeoutException) {

            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {

            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            // Unlike its sibling fetchers, this method converts cancellation into HxException
            // CANCELLED instead of rethrowing it.
            throw HxException(HxException.CANCELLED, "Cancelled");

        } catch (e: HxException) {

            Log.d(TAG, "getObservations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {

            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

        return mainHxResponse

    }


    /**
     * Joins the care service base and a relative path. With no care service set the base is empty,
     * so the path is requested as given. The caller's params are sent as query parameters.
     */
    fun execute(
        auth: HumanaAuth,
        url: String,
        params: HashMap<String, String>
    ): Pair<Int, String> {

        // The base is joined by plain concatenation, so whether a slash is needed depends on how
        // base and url are written.
        val base: String = if (careService != null) careService!!.base else "";

        val headers = HashMap<String, String>()

        headers["Content-Type"] = "application/json"

        headers["charset"] = "UTF-8"

        // The bearer token is read from auth at call time, so a refresh that updated auth in place
        // is picked up by the next call.
        headers.put("Authorization", "Bearer " + auth.access_token)

        val url2 = base + url


        // A null body from Get.execute is replaced by an empty string, so callers always receive a
        // non-null second element.
        return get.execute(
            url2,
            params,
            headers
        ).let { Pair(it.first, it.second ?: "") }

    }

    /**
     * Like execute, but it always adds patient and status to the query and wraps the reply in an
     * HxBundleResponse, which carries data only on 200. No refresh is attempted.
     */
    fun executeRequest(
        auth: HumanaAuth,
        url: String,
        extraParams: HashMap<String, String>
    ): HxBundleResponse {

        val base: String = if (careService != null) careService!!.base else "";
        val headers = HashMap<String, String>()

        headers["Content-Type"] = "application/json"

        headers["charset"] = "UTF-8"

        headers.put("Authorization", "Bearer " + auth.access_token)

        val url2 = base + url


        val params = HashMap<String, String>()

        // auth.patient!! throws NullPointerException without a patient id.
        params["patient"] = auth.patient!!
        params["status"] = "active,completed,intended"

        // putAll runs after the defaults, so extraParams can override patient or status. Example:
        // a status of completed in extraParams replaces the default list.
        params.putAll(extraParams)


        val p = get.execute(
            url2, params,
            headers
        )

        // On a non-200 status, data stays unset and the status code is the only sign of failure.
        var hxBundleResponse = HxBundleResponse()
        hxBundleResponse.statusCode = p.first
        if (hxBundleResponse.statusCode == 200) {
            hxBundleResponse.data = p.second
        } else {
            hxBundleResponse.statusCode = p.first
        }


        return hxBundleResponse

    }


    fun executeRawRequest(
        auth: HumanaAuth, fullUrl: String, extraParams: HashMap<String, String>? = null
    ): HxBundleResponse {


        val headers = HashMap<String, String>()

        headers["Content-Type"] = "application/json"

        headers["charset"] = "UTF-8"

        headers.put("Authorization", "Bearer " + auth.access_token)

        val params = HashMap<String, String>()

        params.put("patient", auth.patient!!)
        params.put("status", "active,completed,intended")

        // extraParams is optional here, and a null value simply leaves the defaults in place.
        if (extraParams != null) {
            params.putAll(extraParams)
        }

        var theUrl = fullUrl


        if (api.isMock() == true) {
            //we replace ref base replace as soon as we want to mock
            //first we have to extract the original address of the
            //reference
            val anIndex = fullUrl.indexOf("https://")
            if (anIndex == -1) {
                val hxhr = HxBundleResponse()
                hxhr.statusCode = 400
                hxhr.error = "no https:// found on the reference url"
                return hxhr
            }
            val lastIndex = fullUrl.indexOf("/", anIndex + 8)
            if (lastIndex != -1) {
                val original: String = fullUrl.substring(0, lastIndex)

                //and we build the replacement
                theUrl = fullUrl.replace(original, api.getBaseUrl())
            }

        }


        val p = get.execute(
            theUrl, params, headers
        )


        var hxBundleResponse = HxBundleResponse()
        hxBundleResponse.statusCode = p.first

        if (hxBundleResponse.statusCode == 200) {
            hxBundleResponse.data = p.second
        }


        return hxBundleResponse

    }


    /**
     * First-page fetch used by get(). On 401 or 403 it refreshes once with reAuth, updates auth in
     * place, stores the new token JSON in hxBundleResponse.auth and retries. A failed refresh
     * throws HxException with reAuth's status, and a missing refresh token throws 403. Any other
     * status, error or not, is returned with its body so get() can judge it.
     */
    private fun getResource(
        resourceType: String, auth: HumanaAuth, params: HashMap<String, String>
    ): HxBundleResponse {
        var hxBundleResponse = HxBundleResponse()

        try {

            var mainHxResponse = execute(
                auth, resourceType, params
            )

            Log.d(TAG, mainHxResponse.first.toString());

            // The body is stored for non-forbidden errors as well. get() then uses that body as
            // the message of the HxException it throws.
            if (isForbidden(mainHxResponse.first)) {


                if (auth.refresh_token != null) {

                    val auth2Pair: Pair<Int, String?> = reAuth(auth)

                    //if we have 200 in auth2Pair
                    //we have the new token
                    if (auth2Pair.first == 200) {
                        val auth2Json = auth2Pair.second;
                        if (auth2Json != null) {
                            auth.update(auth2Json)

                            // hxBundleResponse.auth carries the refreshed token JSON back to
                            // whoever called get(). The first page records it here, and later
                            // pages record it in getDataForLink.
                            hxBundleResponse.auth = auth2Pair.second

                            mainHxResponse = execute(
                                auth, resourceType, params
                            )

                            if (mainHxResponse.first == 200) {
                                hxBundleResponse.data = mainHxResponse.second
                                hxBundleResponse.statusCode = mainHxResponse.first
                            } else {

                                hxBundleResponse.statusCode = mainHxResponse.first

                            }

                        }
                    } else {

                        // Unlike getDataForLink, a failed refresh throws here, and the exception
                        // carries reAuth's own status code.
                        throw HxException(
                            auth2Pair.first, "revalidate"
                        )

                    }
                } else {

                    throw HxException(
                        403,
                        "access token empty"
                    )

                }


            } else {
                // Any non-forbidden status lands here, including 404 or 500. The caller decides
                // what to do with it.
                hxBundleResponse.statusCode = mainHxResponse.first
                hxBundleResponse.data = mainHxResponse.second

                //we have the data

            }


        } catch (e: SocketTimeoutException) {

            if (api.isVerbose()) {

                Log.d("verbose", "SocketTimeoutException=" + e.message)
                Log.d("HumanaApi", "SocketTimeoutException=" + e.message)
            }
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {

            if (api.isVerbose()) {

                Log.d("verbose", "timeoutException=" + e.message)
                Log.d("HumanaApi", "timeoutException=" + e.message)
            }
            throw HxException(408, e.message)
        } catch (e: CancellationException) {

            if (api.isVerbose()) {

                Log.d("verbose", "CancellationException=" + e.message)
                Log.d("HumanaApi", "CancellationException=" + e.message)
            }

            throw e

        } catch (e: HxException) {

            if (api.isVerbose()) {

                Log.d("verbose", "HxException=" + e.statusCode + ",message=" + e.message)
                Log.d("HumanaApi", "HxException=" + e.statusCode + ",message=" + e.message)
            }

            throw e

        } catch (e: Exception) {

            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }



        return hxBundleResponse


    }


    /**
     * Fetches a next-page URL as given, with no base and no extra parameters, using the same
     * refresh-once pattern. After a retry the status comes from the retried reply, and on failure
     * that reply's body goes into error rather than data.
     */
    private fun getDataForLink(
        url: String,
        auth: HumanaAuth
    ): HxBundleResponse {
        var hxBundleResponse = HxBundleResponse()

        try {

            var mainHxResponse = getResultForLink(
                auth,
                url
            )

            if (isForbidden(mainHxResponse.first)) {

                if (auth.refresh_token != null) {

                    val auth2Pair: Pair<Int, String?> = reAuth(auth)

                    //if we have 200 in auth2Pair
                    //we have the new token
                    if (auth2Pair.first == 200) {
                        val auth2Json = auth2Pair.second;
                        if (auth2Json != null) { //we have the auth

                            auth.update(auth2Json)

                            hxBundleResponse.auth = auth2Pair.second;

                            mainHxResponse = getResultForLink(auth, url)
                            // The status is set before the success check, so get() sees the
                            // retried reply's real status either way.
                            hxBundleResponse.statusCode = mainHxResponse.first

                            if (isOk(mainHxResponse.first)) {

                                //success
                                hxBundleResponse.data = mainHxResponse.second

                            } else {

                                mainHxResponse.second?.let { hxBundleResponse.error = it }

                            }


                        }
                    }
                } else {
                    throw HxException(
                        403,
                        "access token empty"
                    )
                }


            } else {

                // Without a refresh, data is stored even for an error status. get() checks the
                // status and throws before using it.
                hxBundleResponse.statusCode = mainHxResponse.first
                hxBundleResponse.data = mainHxResponse.second


                if (api.isVerbose()) {
                    Log.d("verbose", "success returned building hxBundleResponse with 200 ok")
                    Log.d(
                        "HumanaApi",
                        "success returned building hxBundleResponse with 200 ok"
                    )
                }

                //we have the data

            }


        } catch (e: SocketTimeoutException) {

            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {

            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {

            Log.d(TAG, "HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {

            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }



        return hxBundleResponse



    }

    /**
     * GETs an absolute link with bearer auth and no query parameters. A null body becomes an empty
     * string. It does no refresh of its own, so callers handle 401 and 403.
     */
    fun getResultForLink(
        auth: HumanaAuth,
        link: String
    ): Pair<Int, String> {

        val headers = HashMap<String, String>()

        headers["Content-Type"] = "application/json"

        headers["charset"] = "UTF-8"

        headers.put("Authorization", "Bearer " + auth.access_token)


        return get.execute(
            link,
            hashMapOf<String, String>(),
            headers
        ).let { Pair(it.first, it.second ?: "") }

    }

    /**
     * Finds the URL of the next page in a bundle's link array. A body without link, or with
     * exactly one link, yields null. With two or more links, getNextUrlFromLink searches them. A
     * body that is not valid JSON throws JSONException.
     */
    private fun getNextLink(jsonStr: String?): String? {

        jsonStr?.let {

            val jsonrResp = JSONObject(it)

            //in order to get the next relation we have to query link[]
            if (jsonrResp.has("link")) {

                val link = jsonrResp.getJSONArray("link")

                // Exactly one link always ends in null, either at the return below or at the final
                // return, because the search further down needs more than one link.
                if (link != null && link.length() == 1) {

                    val firstLinkObject = link[0] as JSONObject

                    val relationVal = firstLinkObject["url"]

                    if (relationVal.equals("self")) {
                        //self is actually the current link
                        return null
                    }

                }

                // we look for the relation next among the links
                if (link != null && link.length() > 1) {


                    if (api.isVerbose()) {
                        Log.d("verbose", "getNextUrlFromLink()")
                        Log.d("HumanaApi", "nextLinkList=")
                    }
                    // Null when no entry has relation next, which get() treats as the last page.
                    val nextUrl = getNextUrlFromLink(link)


                    if (api.isVerbose()) {
                        Log.d("HumanaApi", "nextUrl=" + nextUrl)
                    }

                    // the value might not be available in which case it is null
                    return nextUrl


                }

            }

            return null

        } ?: run {
            return null
        }

    }


    /**
     * Scans the links from the first to the last for relation next and returns its url. Example:
     * [{relation: self}, {relation: next, url: X}] gives l = 1. At p = 0 self does not match and p
     * is not l yet, and at p = 1 the next entry returns X. Without a next entry the last iteration
     * returns null.
     */
    private fun getNextUrlFromLink(link: JSONArray): String? {

        var index = link.length() - 1
        var theUrl: String? = null
        var p = 0
        var l = index

        //here we go through the links from the start
        //until the relation next is found
        // [{self,something},{other-thing,something},{next,something}]
        while (p <= l) {
            val stringToLook = link.get(p) as JSONObject

            // Indexing a JSONObject calls get, which throws JSONException for an entry without
            // relation and aborts the search.
            val it = stringToLook["relation"]

            if (it.equals("next")) {

                theUrl = stringToLook.getString("url")
                if (api.isVerbose()) {

                    Log.d("HumanaApi", "getNextUrl returned url=" + theUrl)

                }

                return theUrl
            } else {

                //if we reached the end an url matching next was not found
                //we return null at the end
                if (p == l) {

                    // This returns on the last element, so the loop's own exit and the final
                    // return are only reached for an empty array.
                    return null

                }

            }
            p++
        }


        return null

    }

    /**
     * Returns error and error_description from a redirect whose URI contains the client's redirect
     * URI and that carries an error parameter. A matching redirect without error, a non-matching
     * URI, or an intent without data all yield null. Throws CLIENT_INFO_NOT_SET when data is
     * present but clientInfo is null.
     */
    fun getIntentError(
        intent: Intent
    ): HumanaAuthIntentError? {


        val uri = intent.getData()

        uri?.let {


            // An intent without data returns null before this check, so clientInfo is only
            // required when there is a URI to test.
            if (clientInfo == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a HumanaClientInfo instance"
                )
            } else {
                val clientInfo = clientInfo as HumanaClientInfo

                val redirectUri = clientInfo.redirectUri ?: "";

                val uriAsStr = it.toString();


                // The match is a substring test on the whole URI string, so query parameters or
                // fragments after the redirect URI do not prevent a match.
                if (uriAsStr.indexOf(redirectUri) != -1) {
                    Log.d(TAG, "uri=" + uri)

                    val _error: String? = it.getQueryParameter("error")
                    // error_description is optional. The returned error_message is null when the
                    // redirect does not carry it.
                    if (_error != null) {

                        val error_message: String? = it.getQueryParameter("error_description")
                        
                        val _e = HumanaAuthIntentError()
                        _e.error = _error
                        _e.error_message = error_message

                        return _e

                    }
                } else {

                    return null
                }
            }


        } ?: run {


            return null
        }

        return null

    }

    /**
     * Uses the same redirect match as getIntentError and isMyIntent. A matching redirect returns a
     * HumanaAuth built with its no-argument constructor, and code and state are only logged.
     * Non-matching or data-less intents return null.
     */
    fun onNewIntent(
        intent: Intent
    ): HumanaAuth? {


        val uri = intent.getData()

        uri?.let {


            if (clientInfo == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a HumanaClientInfo instance"
                )
            } else {
                val clientInfo = clientInfo as HumanaClientInfo

                val redirectUri = clientInfo.redirectUri ?: "";

                val uriAsStr = it.toString()


                // The same substring match as getIntentError, so callers can test an intent with
                // isMyIntent first and get a consistent answer.
                if (uriAsStr.indexOf(redirectUri) != -1) {
                    Log.d(TAG, "uri=" + uri)


                    val code: String? = it.getQueryParameter("code")

                    val state: String? = it.getQueryParameter("state")
                    Log.d(TAG, "state=" + state)

                    Log.d(TAG, "code=" + code)

                    return HumanaAuth()

                } else {

                    return null
                }
            }


        } ?: run {


            return null
        }

        return null

    }


    /**
     * Tells whether an intent is this client's OAuth redirect, using the same substring test. A
     * missing data URI returns false, while a URI present together with an unset clientInfo throws
     * CLIENT_INFO_NOT_SET.
     */
    fun isMyIntent(
        intent: Intent
    ): Boolean {


        val uri = intent.getData()

        uri?.let {


            if (clientInfo == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a HumanaClientInfo instance"
                )
            } else {
                val clientInfo = clientInfo as HumanaClientInfo

                val redirectUri = clientInfo.redirectUri ?: "";

                val uriAsStr = it.toString();


                if (uriAsStr.indexOf(redirectUri) != -1) {

                    return true

                } else {

                    return false
                }
            }


        } ?: run {


            return false
        }

    }


    /**
     * Builds the authorization URL from careService.auth with client_id, redirect_uri,
     * response_type=code and, when non-empty, state. It also stores state in oauthState, so the
     * getAuthFor that handles the redirect must run later on this instance for the state to be
     * checked. Throws CARE_SERVICE_NOT_SET when no care service is set.
     */
    fun createOauthIntent(state: String): Uri {

        Log.d(TAG, "createOauthIntent()")

        val auth =
            if (careService != null) {

                Log.d(TAG, "care service set")
                careService!!.auth
            } else {
                Log.d(TAG, "createOauthIntent() careService not set it was null")
                throw HxException(
                    HxException.CARE_SERVICE_NOT_SET,
                    "CareService must be set prior to calling any Humana method, " +
                            "call getCareServices() rest endpoint for list of CareService response"
                )
            }

        // Stored before the URI is built and even when empty. An empty state therefore also clears
        // a previous one, which turns off the check in getAuthFor.
        oauthState = state

        // clientInfo is read with ?. and is not checked here, unlike the intent helpers, so this
        // method does not throw CLIENT_INFO_NOT_SET.
        val intentUriBuilder = Uri.parse(auth).buildUpon()
            .appendQueryParameter("client_id", clientInfo?.clientId)
            .appendQueryParameter("redirect_uri", clientInfo?.redirectUri)
            .appendQueryParameter(
                "response_type",
                "code"
            )

        // state is only added to the URL when it is non-empty, matching getAuthFor, which only
        // checks a non-empty stored state.
        if (state.isNotEmpty()) {
            intentUriBuilder.appendQueryParameter("state", state)
        }

        val intentUri = intentUriBuilder.build()


        if (api.isVerbose()) {
            Log.d(TAG, "intentUri=$intentUri")
            Log.d(TAG, "redirect uri=" + clientInfo?.redirectUri)
        }

        return intentUri

    }


    /**
     * Returns every page of a resource query. The first page comes from getResource, built from
     * base plus resourceType with a refresh on 401 or 403. A non-200 status throws HxException
     * with the body as its message, and a null body returns an empty list. Later pages follow next
     * links via getDataForLink until getNextLink returns null.
     */
    fun get(
        resourceType: String, auth: HumanaAuth, params: HashMap<String, String>
    ): List<HxBundleResponse> {
        Log.d("verbose", "get in HumanaApi()")

        val responseList = mutableListOf<HxBundleResponse>()

        //all the pages will be added to a list
        var hxResponse = getResource(resourceType, auth, params);

        // isOk accepts only 200, so 201 or 204 also throw here, carrying whatever body came back.
        if (!isOk(hxResponse.statusCode)) {

            throw HxException(hxResponse.statusCode, hxResponse.data)

        }


        // A 200 without a body yields an empty list, and createHealthData then parses nothing for
        // this resource type.
        if (hxResponse.data == null) {

            return responseList;
        }

        responseList.add(hxResponse);
        if (api.isVerbose()) {
            Log.d(
                "verbose",
                "getting data from next link hxResponse.data=" + hxResponse.data
            )
        }

        //and further pages we check if they have next
        var nextLink = getNextLink(hxResponse.data)

        // A single page is the common case, and the list returned holds just the first response.
        if (nextLink == null) {

            return responseList
        }



        // Example with pages P1, P2 and P3: P1 is added before the loop, P2 and P3 inside it, and
        // the loop ends when P3 has no next link, giving three entries.
        var finished = false;

        do {
            if (nextLink != null) {
                hxResponse = getDataForLink(nextLink, auth)

                // Later pages are checked against 200 exactly. getDataForLink sets the status
                // from the server reply on both the direct and the retried path.
                if (hxResponse.statusCode != 200) {

                    // we have an error here
                    // let's bubble up the error
                    throw HxException(hxResponse.statusCode, hxResponse.error)

                }

                // Each page is added only after its status check passes, so the list never holds a
                // failed page.
                responseList.add(hxResponse)
                //pass the nextLink
                nextLink = getNextLink(hxResponse.data)

                if (nextLink == null) {
                    finished = true

                }
            } else {
                finished = true

            }
        } while (finished == false)

        return responseList

    }


    /**
     * Maps obj.provider into a Provider. firstName, lastName and code default to empty strings,
     * type defaults to NPI-1, and the other fields default to null. Returns null when obj has no
     * provider key.
     */
    fun getEmrProvider(
        obj: JSONObject,
        sourceId: String
    ): Provider? {

        var provider: Provider? = null;

        if (obj.has("provider")) {

            val jsonProvider = obj.getJSONObject("provider")

            // getString on present keys throws for JSON null values only as far as org.json does.
            // Absent keys never throw here.
            val lastName: String = if (jsonProvider.has("lastName")) jsonProvider.getString("lastName") else ""
            val addressLine1: String? =
                if (jsonProvider.has(
                    OutputModelConstants.addressLine1
                )
            ) jsonProvider.getString(OutputModelConstants.addressLine1) else null
            val addressLine2: String? =
                if (jsonProvider.has(
                    OutputModelConstants.addressLine2
                )
            ) jsonProvider.getString(OutputModelConstants.addressLine2) else null
            val firstName: String = if (jsonProvider.has("firstName")) jsonProvider.getString("firstName") else ""
            val fax: String? = if (jsonProvider.has("fax")) jsonProvider.getString("fax") else null
            val licenseNumber: String? =
                if (jsonProvider.has("licenseNumber")) jsonProvider.getString("licenseNumber") else null
            val city: String? =
                if (jsonProvider.has(OutputModelConstants.city)) jsonProvider.getString(OutputModelConstants.city) else null
            val secondarySpecialties: String? =
                if (jsonProvider.has(
                    OutputModelConstants.classification
                )
            ) jsonProvider.getString(OutputModelConstants.classification) else null
            val legalCredential: String? =
                if (jsonProvider.has(
                    OutputModelConstants.legalCredential
                )
            ) jsonProvider.getString(OutputModelConstants.legalCredential) else null
            val phone: String? =
                if (jsonProvider.has(OutputModelConstants.phone)) jsonProvider.getString(OutputModelConstants.phone) else null
            val postalCode: String? =
                if (jsonProvider.has(
                    OutputModelConstants.postalCode
                )
            ) jsonProvider.getString(OutputModelConstants.postalCode) else null
            val state: String? =
                if (jsonProvider.has(OutputModelConstants.state)) jsonProvider.getString(OutputModelConstants.state) else null
            // The type key overrides the NPI-1 default. Any string the server sends is passed
            // through unchecked.
            val type: String =
                if (jsonProvider.has(OutputModelConstants.type)) jsonProvider.getString(OutputModelConstants.type) else "NPI-1"
            val code: String = if (jsonProvider.has("code")) jsonProvider.getString("code") else ""


            provider = Provider(
                type,
                firstName,
                lastName,
                addressLine1,
                addressLine2,
                city,
                secondarySpecialties,
                fax,
                legalCredential,
                licenseNumber,
                phone,
                postalCode,
                state,
                null,
                sourceId,
                code
            )
        }

        return provider;
    }

    /**
     * Maps the "providers" array. Entries without an "id" or a "lastName" are dropped.
     */
    fun getValdanixProviders(
        obj: JSONObject,
        sourceId: String
    ): List<Provider>? {
        // The result is null when obj has no providers key, and an empty list when the key exists
        // but every entry was dropped.
        var providers: ArrayList<Provider>? = null;

        if (obj.has("providers")) {

            if (api.isVerbose()) {
                Log.d("verbose", "found providers")
                Log.d("HumanaApi", "found providers")
            }

            providers = ArrayList<Provider>()
            val list: JSONArray = obj.getJSONArray("providers")

            var n = 0
            var l = list.length()
            while (n < l) {
                val jsonProvider = list.getJSONObject(n)

                val lastName: String? =
                    if (jsonProvider.has("lastName")) jsonProvider.getString("lastName") else null
                val firstName: String? =
                    if (jsonProvider.has("firstName")) jsonProvider.getString("firstName") else null
                val address: String? =
                    if (jsonProvider.has("addressLine1")) jsonProvider.getString("addressLine1") else null
                val address2: String? =
                    if (jsonProvider.has("addressLine2")) jsonProvider.getString("addressLine2") else null
                val secondarySpeciatilies: String? =
                    if (jsonProvider.has("classification")) jsonProvider.getString("classification") else null
                val legalCredential: String? =
                    if (jsonProvider.has("legalCredential")) jsonProvider.getString("legalCredential") else null

                val city: String? =
                    if (jsonProvider.has("city")) jsonProvider.getString("city") else null
                val phone: String? =
                    if (jsonProvider.has("phone")) jsonProvider.getString("phone") else null
                val postalCode: String? =
                    if (jsonProvider.has("postalCode")) jsonProvider.getString("postalCode") else null
                val providerState: String? =
                    if (jsonProvider.has("state")) jsonProvider.getString("state") else null
                val providerId: String? =
                    if (jsonProvider.has("id")) jsonProvider.getString("id") else null
                var role: Role? = null;

                // Both id and lastName are required. firstName and the remaining fields may be
                // null. Example: {id: 7, lastName: L} is kept, while {lastName: L} alone is
                // dropped.
                if (providerId != null && lastName != null) {

                    // A role object must carry both name and code. getString throws JSONException
                    // otherwise, which ends the whole mapping, not just this entry.
                    if (jsonProvider.has("role")) {

                        val roleJson = jsonProvider.getJSONObject("role")
                        val name: String = roleJson.getString("name")
                        val code: String = roleJson.getString("code")

                        role = Role(name, code)

                    }

                    providers.add(
                        Provider(
                            OutputModelConstants.provider,
                            firstName, lastName,
                            address, address2, city, secondarySpeciatilies, null,
                            legalCredential, null,
                            phone, postalCode, providerState, null,
                            sourceId,
                            providerId, role
                        )
                    )

                }


                n++
            }


        }

        return providers;
    }

    /**
     * In this call sourceId and providerId are passed in the same order as
     * getValdanixProviders.
     */
    fun getValdanixProvider(
        obj: JSONObject,
        sourceId: String
    ): Provider? {
        // Null is returned when obj has no provider key or the provider has no id.
        var provider: Provider? = null;

        if (obj.has("provider")) {

            if (api.isVerbose()) {
                Log.d("verbose", "found providers")
                Log.d("HumanaApi", "found providers")
            }


            val jsonProvider = obj.getJSONObject("provider")


            val lastName: String? =
                if (jsonProvider.has("lastName")) jsonProvider.getString("lastName") else null
            val firstName: String? =
                if (jsonProvider.has("firstName")) jsonProvider.getString("firstName") else null
            val address: String? =
                if (jsonProvider.has("addressLine1")) jsonProvider.getString("addressLine1") else null
            val address2: String? =
                if (jsonProvider.has("addressLine2")) jsonProvider.getString("addressLine2") else null
            val secondarySpeciatilies: String? =
                if (jsonProvider.has("classification")) jsonProvider.getString("classification") else null
            val legalCredential: String? =
                if (jsonProvider.has("legalCredential")) jsonProvider.getString("legalCredential") else null
            val city: String? =
                if (jsonProvider.has("city")) jsonProvider.getString("city") else null
            val phone: String? =
                if (jsonProvider.has("phone")) jsonProvider.getString("phone") else null
            val postalCode: String? =
                if (jsonProvider.has("postalCode")) jsonProvider.getString("postalCode") else null
            val providerState: String? =
                if (jsonProvider.has("state")) jsonProvider.getString("state") else null
            val providerId: String? =
                if (jsonProvider.has("id")) jsonProvider.getString("id") else null
            var role: Role? = null;

            // Only an id is needed to enter this branch, but the lastName ?: return null below
            // makes the whole method return null when lastName is missing. Example: {id: 7} yields
            // null.
            if (providerId != null) {

                if (jsonProvider.has("role")) {

                    val roleJson = jsonProvider.getJSONObject("role")
                    val name: String = roleJson.getString("name")
                    val code: String = roleJson.getString("code")

                    role = Role(name, code)

                }
                // The fax and license number positions are filled with null, as in
                // getValdanixProviders.
                provider = Provider(
                    OutputModelConstants.provider,
                    firstName, lastName ?: return null,
                    address, address2, city, secondarySpeciatilies, null,
                    legalCredential, null,
                    phone, postalCode, providerState, null,
                    sourceId, providerId,
                    role
                )

            }

        }

        return provider;
    }

    /**
     * Keeps only diagnoses that have id, text, shortText, a deduplication key and a complete
     * coding with code and system, while the coding name may be null. A diagnosis without hxCoding
     * leaves hxCoding null and is dropped as well. Returns null rather than an empty list when
     * none qualify.
     */
    fun getValdanixOtherDiagnosis(
        obj: JSONObject,
        sourceId: String
    ): List<Diagnosis>? {
        var otherDiagnosis: ArrayList<Diagnosis>? = null;

        if (obj.has("otherDiagnosis")) {

            if (api.isVerbose()) {
                Log.d("verbose", "found otherDiagnosis")
                Log.d("HumanaApi", "found otherDiagnosis");

            }


            val list = obj.getJSONArray("otherDiagnosis")
            var n = 0
            var l = list.length()


            while (n < l) {


                val jsonObjOtherDiagnosis = list.getJSONObject(n)

                val id: String? = if (jsonObjOtherDiagnosis.has(OutputModelConstants.id)) jsonObjOtherDiagnosis.getString(
                    OutputModelConstants.id
                ) else null
                val text: String? = if (jsonObjOtherDiagnosis.has(OutputModelConstants.text)) jsonObjOtherDiagnosis.getString(
                    OutputModelConstants.text
                ) else null
                val shortText: String? = if (jsonObjOtherDiagnosis.has(OutputModelConstants.shortText)) jsonObjOtherDiagnosis.getString(
                    OutputModelConstants.shortText
                ) else null
                val key: String? = if (jsonObjOtherDiagnosis.has(OutputModelConstants.deduplicationKey)) jsonObjOtherDiagnosis.getString(
                    OutputModelConstants.deduplicationKey
                ) else null
                val code: String?
                val system: String?
                val name: String?
                var hxCoding: HxCoding? = null;

                // An absent hxCoding is not skipped here, but it leaves hxCoding null, and the
                // completeness check below then drops the diagnosis.
                if (jsonObjOtherDiagnosis.has(OutputModelConstants.hxCoding)) {


                    val hxCodingJson: JSONObject = jsonObjOtherDiagnosis.getJSONObject(
                        OutputModelConstants.hxCoding
                    )

                    code = if (hxCodingJson.has(CommonConstants.code)) hxCodingJson.getString(
                        CommonConstants.code
                    ) else null
                    system = if (hxCodingJson.has(CommonConstants.system)) hxCodingJson.getString(
                        CommonConstants.system
                    ) else null
                    name = if (hxCodingJson.has(OutputModelConstants.name)) hxCodingJson.getString(
                        OutputModelConstants.name
                    ) else null


                    // A coding needs both code and system. name alone is not enough.
                    if (code != null && system != null) {

                        hxCoding = HxCoding(
                            code,
                            system,
                            name
                        )


                    } else {

                        // an incomplete coding skips this diagnosis
                        n++;
                        // n is advanced before continue. Otherwise the while loop would revisit
                        // the same entry forever.
                        continue


                    }

                }


                // All five values must be present, so a diagnosis missing, for example, shortText
                // is silently dropped.
                if (id != null
                    && text != null
                    && hxCoding != null
                    && shortText != null
                    && key != null
                ) {


                    var aDiagnosis = Diagnosis(
                        id,
                        text,
                        shortText,
                        hxCoding,
                        key
                    )

                    // The list is created on the first kept diagnosis, which is why the result
                    // stays null when none qualify.
                    if (otherDiagnosis == null) {

                        otherDiagnosis = ArrayList<Diagnosis>()

                    }

                    otherDiagnosis.add(aDiagnosis)


                }

                n++
            }


        }

        return otherDiagnosis;
    }

    /**
     * Requires businessName and id, and either one missing returns null. All other fields are
     * optional and default to null.
     */
    fun getValdanixOrganization(
        obj: JSONObject,
        sourceId: String
    ): Organization? {
        var organization: Organization? = null;

        if (obj.has("organization")) {

            if (api.isVerbose()) {
                Log.d("verbose", "found organization")
                Log.d("HumanaApi", "found organization")
            }


            var organizationJson = obj.getJSONObject("organization")

            // A missing name ends the method before id is read, so both keys must be present for
            // any result.
            if (!organizationJson.has("businessName")) {

                return null
            }

            val name: String = organizationJson.getString("businessName")

            if (!organizationJson.has("id")) {

                return null
            }

            val id: String = organizationJson.getString("id")

            val organizationAddress: String?
            val organizationAddress2: String?

            val organizationFax: String?
            val organizationCity: String?
            val organizationLicenseNumber: String?
            val organizationPhone: String?
            val orgPostalCode: String?
            val orgState: String?
            val orgTaxonomyCode: String?
            val orgClassification: String?

            organizationAddress =
                if (organizationJson.has("addressLine1")) organizationJson.getString("addressLine1") else null
            organizationAddress2 =
                if (organizationJson.has("addressLine2")) organizationJson.getString("addressLine2") else null
            organizationFax = if (organizationJson.has("fax")) organizationJson.getString("fax") else null
            organizationCity = if (organizationJson.has("city")) organizationJson.getString("city") else null
            organizationLicenseNumber =
                if (organizationJson.has("licenseNumber")) organizationJson.getString("licenseNumber") else null
            organizationPhone = if (organizationJson.has("phone")) organizationJson.getString("phone") else null
            orgPostalCode = if (organizationJson.has("postalCode")) organizationJson.getString("postalCode") else null
            orgState = if (organizationJson.has("state")) organizationJson.getString("state") else null
            orgTaxonomyCode =
                if (organizationJson.has("taxonomyCode")) organizationJson.getString("taxonomyCode") else null
            orgClassification =
                if (organizationJson.has("classification")) organizationJson.getString("classification") else null



            organization = Organization(
                OutputModelConstants.organization,
                name,
                organizationAddress, organizationAddress2,
                organizationCity, orgClassification, organizationFax, organizationLicenseNumber,
                organizationPhone, orgPostalCode, orgState, orgTaxonomyCode,
                sourceId, id
            )
        }

        return organization;
    }

    /**
     * Reads the coding server's dosage format. An entry is kept only when it has routeText,
     * timing.repeat, timing.text and repeat.period, and any missing piece silently drops that
     * entry. A missing period start or end defaults to CommonConstants.beginningOfTime, and
     * asNeeded defaults to false.
     */
    fun getValdanixDosageInstructions(
        obj: JSONObject
    ): List<DosageInstruction>? {
        var dosageInstructions: ArrayList<DosageInstruction>? = null;


        if (obj.has(CommonConstants.dosageInstructions)) {

            val array = obj.getJSONArray(
                CommonConstants.dosageInstructions
            )


            var n = 0
            var l = array.length()


            while (n < l) {

                val dosageInstructionsJson = array.getJSONObject(n);
                // getBoolean accepts a JSON boolean and also the strings true and false. Any other
                // value throws JSONException and ends the mapping.
                val asNeeded: Boolean =
                    if (dosageInstructionsJson.has("asNeeded")) dosageInstructionsJson.getBoolean(
                        "asNeeded"
                    ) else false

                // The route text is the outermost requirement, so an entry without routeText is
                // dropped before its timing is even read.
                if (dosageInstructionsJson.has("routeText")) {

                    val routeDescription: String? = dosageInstructionsJson.getString(
                        "routeText"
                    )


                    if (dosageInstructionsJson.has("timing")) {

                        val timingJson = dosageInstructionsJson.getJSONObject(
                            "timing"
                        )


                        if (timingJson.has("repeat")) {

                            val repeatJson = timingJson.getJSONObject(
                                "repeat"
                            )


                            if (timingJson.has("text")) {


                                val text: String? = timingJson.getString("text")


                                // getJSONObject never returns null, so only the period key decides
                                // whether an entry is produced here.
                                if (repeatJson != null && repeatJson.has("period")) {

                                    val period2Json = repeatJson.getJSONObject(
                                        "period"
                                    )

                                    // start and end fall back to the same beginningOfTime
                                    // constant, so an empty period gives both ends that value.
                                    var start: String = CommonConstants.beginningOfTime

                                    if (period2Json.has("start")) {

                                        start = period2Json.getString(
                                            "start"
                                        )


                                    }


                                    var end: String = CommonConstants.beginningOfTime


                                    if (period2Json.has("end")) {

                                        end = period2Json.getString(
                                            "end"
                                        )


                                    }

                                    val period2 = DatePeriod(
                                        start, end
                                    )

                                    val repeat2 = Repeat(
                                        period2
                                    )

                                    val timing2 = Timing(text, repeat2)

                                    val dosageInstruction: DosageInstruction = DosageInstruction(
                                        asNeeded, null, null, timing2, routeDescription
                                    )


                                    if (dosageInstructions == null) {

                                        dosageInstructions =
                                            ArrayList()
                                    }

                                    dosageInstructions.add(dosageInstruction)


                                }

                            }


                        }
                    }
                }
                n++
            }


        }

        return dosageInstructions;
    }

    /**
     * Reads FHIR dosageInstruction entries. With timing.code present, the entry needs
     * repeat.boundsPeriod, takes its text from code.text, and lets start and end default to
     * beginningOfTime. Without code, repeat.period must exist and boundsPeriod must hold both
     * start and end, and the timing text is the literal repeat. Entries lacking timing or repeat
     * are dropped.
     */
    fun getEmrDosageIntructions(
        obj: JSONObject
    ): List<DosageInstruction>? {
        var dosageInstructions: ArrayList<DosageInstruction>? = null;


        if (obj.has("dosageInstruction")) {

            val array = obj.getJSONArray("dosageInstruction")


            var n = 0
            var l = array.length()


            while (n < l) {

                val dosageInstructionsJson = array.getJSONObject(n);



                // FHIR names the flag asNeededBoolean, unlike the asNeeded key of the server
                // format above. A missing flag means false.
                val asNeeded: Boolean =
                    if (dosageInstructionsJson.has("asNeededBoolean")) dosageInstructionsJson.getBoolean(
                        "asNeededBoolean"
                    ) else false

                var route: JSONObject? =
                    if (dosageInstructionsJson.has("route")) dosageInstructionsJson.getJSONObject(
                        "route"
                    ) else null
                val routeDescription: String? =
                    if (route != null && route.has("text")) route.getString(
                        "text"
                    ) else null
                var text: String?

                if (dosageInstructionsJson.has("timing")) {

                    val timingJson = dosageInstructionsJson.getJSONObject(
                        "timing"
                    )

                    if (timingJson.has("repeat")) {

                        val repeatJson = timingJson.getJSONObject(
                            "repeat"
                        )

                        // The presence of code decides which of the two branches reads the entry,
                        // and the entry can only ever take one of them.
                        if (timingJson.has("code")) {
                            var codeJson = timingJson.getJSONObject(
                                "code"
                            )



                            // code.text is required here, and getString throws JSONException when
                            // the code object has no text.
                            text = codeJson.getString("text")


                            // With a code but no boundsPeriod, the entry is dropped, even though
                            // the timing text was read.
                            if (repeatJson != null && repeatJson.has("boundsPeriod")) {


                                val boundsPeriod = repeatJson.getJSONObject(
                                    "boundsPeriod"
                                )

                                var start: String =
                                    CommonConstants.beginningOfTime

                                if (boundsPeriod.has("start")) {

                                    var str = boundsPeriod.getString(
                                        "start"
                                    )



                                    start = str.trimDateStr()

                                }


                                var end: String = CommonConstants.beginningOfTime

                                if (boundsPeriod.has("end")) {

                                    var str = boundsPeriod.getString(
                                        "end"
                                    )



                                    end = str.trimDateStr()

                                }

                                val period2 = DatePeriod(
                                    start, end
                                )

                                val repeat2 =
                                    Repeat(
                                        period2
                                    )

                                val timing2 = Timing(
                                    text, repeat2
                                )

                                val dosageInstruction =
                                    DosageInstruction(
                                        asNeeded,
                                        null, null, timing2, routeDescription
                                    )


                                if (dosageInstructions == null) {
                                    dosageInstructions =
                                        ArrayList()
                                }

                                dosageInstructions.add(dosageInstruction)


                            }


                        } else if (repeatJson.has("period")) {

                            // In this branch the dates come from boundsPeriod, and the presence of
                            // repeat.period is the gate.
                            var frequency = 0
                            if (repeatJson.has("frequency")) frequency = repeatJson.getInt("frequency")

                            var boundsPeriod: JSONObject? = null;
                            if (repeatJson.has("boundsPeriod")) {
                                boundsPeriod = repeatJson.getJSONObject("boundsPeriod")
                            }


                            var start2: String? = null;
                            if (boundsPeriod != null && boundsPeriod.has("start")) {
                                start2 = boundsPeriod.getString("start").trimDateStr()

                            }

                            var end2: String? = null;
                            if (boundsPeriod != null && boundsPeriod.has("end")) {
                                end2 = boundsPeriod.getString("end").trimDateStr()

                            }

                            var period2: DatePeriod? = null

                            // Unlike the code branch, both dates are required here. A boundsPeriod
                            // with only start produces no entry.
                            if (end2 != null && start2 != null) {

                                period2 = DatePeriod(
                                    start2, end2
                                )

                            }

                            if (period2 != null) {

                                val repeat2: Repeat =
                                    Repeat(period2)
                                // The timing text is the literal repeat, because this branch has
                                // no code text to use.
                                val timing2: Timing = Timing("repeat", repeat2)
                                val dosageInstruction: DosageInstruction = DosageInstruction(
                                    asNeeded, null, null, timing2,
                                    routeDescription
                                )


                                if (dosageInstructions == null) {
                                    dosageInstructions =
                                        ArrayList()
                                }


                                dosageInstructions.add(dosageInstruction)


                            }


                        }
                    }
                }

                n++
            }


        }

        return dosageInstructions;
    }

    /**
     * Accepts either dosage or dosageInstruction, and dosageInstruction wins when both exist
     * because it is read second. Within timing, a repeat with boundsPeriod or a plain code each
     * produce an entry that carries doseQuantity.value when present. A timing.repeat without
     * boundsPeriod produces none.
     */
    fun getEmrDosage(
        obj: JSONObject
    ): List<DosageInstruction>? {
        var dosageInstructions: ArrayList<DosageInstruction>? = null;

        var array: JSONArray? = null;

        if (obj.has("dosage")) {

            array = obj.getJSONArray("dosage")
        }

        // Overwrites the array read from dosage whenever both keys are present.
        if (obj.has("dosageInstruction")) {

            array = obj.getJSONArray("dosageInstruction")
        }

        if (array != null) {


            var n = 0
            var l = array.length()


            while (n < l) {

                val dosageInstructionsJson = array.getJSONObject(n);


                var theQuantity: Quantity? = null


                val asNeeded: Boolean =
                    if (dosageInstructionsJson.has("asNeededBoolean")) dosageInstructionsJson.getBoolean(
                        "asNeededBoolean"
                    ) else false

                var route: JSONObject? =
                    if (dosageInstructionsJson.has("route")) dosageInstructionsJson.getJSONObject(
                        "route"
                    ) else null
                val routeDescription: String? =
                    if (route != null && route.has("text")) route.getString(
                        "text"
                    ) else null
                var text: String?

                if (dosageInstructionsJson.has("timing")) {

                    val timingJson = dosageInstructionsJson.getJSONObject(
                        "timing"
                    )


                    // doseQuantity is only read for entries that have timing, and entries without
                    // timing are dropped anyway.
                    if (dosageInstructionsJson.has("doseQuantity")) {

                        var doseQuantity =
                            dosageInstructionsJson.getJSONObject(
                                "doseQuantity"
                            )

                        // value must be present and numeric. getDouble throws JSONException
                        // otherwise, which ends the whole mapping.
                        val quantityNumber = doseQuantity.getDouble("value")

                        theQuantity = Quantity(
                            quantityNumber,
                            null, null, null
                        )
                    }

                    // When repeat is present, a code on the same timing only supplies text. The
                    // code-only branch below is then not taken.
                    if (timingJson.has("repeat")) {

                        val repeatJson = timingJson.getJSONObject(
                            "repeat"
                        )


                        val codeJson = if (timingJson.has("code")) timingJson.getJSONObject(
                            "code"
                        ) else null


                        // Here code is optional, and a missing one leaves the timing text null,
                        // unlike getEmrDosageIntructions, whose code branch requires it.
                        text = codeJson?.getString("text")


                        // Without boundsPeriod a repeat produces no entry, even when a code is
                        // present.
                        if (repeatJson != null && repeatJson.has("boundsPeriod")) {


                            val boundsPeriod = repeatJson.getJSONObject(
                                "boundsPeriod"
                            )

                            var start: String =
                                CommonConstants.beginningOfTime

                            if (boundsPeriod.has("start")) {

                                var str = boundsPeriod.getString(
                                    "start"
                                )



                                start = str.trimDateStr()

                            }


                            var end: String = CommonConstants.beginningOfTime

                            if (boundsPeriod.has("end")) {

                                var str = boundsPeriod.getString(
                                    "end"
                                )



                                //we need to trim the date
                                end = str.trimDateStr()

                            }



                            val period2 = DatePeriod(
                                start, end
                            )

                            val repeat2 =
                                Repeat(
                                    period2
                                )

                            val timing2 = Timing(
                                text, repeat2
                            )

                            val dosageInstruction =
                                DosageInstruction(
                                    asNeeded,
                                    theQuantity, null, timing2, routeDescription
                                )


                            if (dosageInstructions == null) {
                                dosageInstructions =
                                    ArrayList()
                            }

                            dosageInstructions.add(dosageInstruction)


                        }


                    } else if (timingJson.has("code")) {

                        // This else belongs to the repeat check, so a code-only timing yields an
                        // entry with a null Repeat.
                        val codeJson = timingJson.getJSONObject(
                            "code"
                        )


                        text = codeJson.getString("text")

                        // Without a repeat there is no period, so Timing gets only the code text.
                        val timing2 = Timing(
                            text, null
                        )

                        val dosageInstruction = DosageInstruction(
                            asNeeded,
                            theQuantity, null, timing2, routeDescription
                        )


                        if (dosageInstructions == null) {
                            dosageInstructions = ArrayList()
                        }

                        dosageInstructions.add(dosageInstruction)

                    }
                }

                n++
            }


        }

        return dosageInstructions;
    }

    /**
     * Forwards to the shared Get helper created in init, which serves every GET made by this
     * instance.
     */
    fun onDestroy() {
        get.onDestroy()
    }

    fun getCareService(): CareService? {
        return careService
    }

    /**
     * The setter named in the CARE_SERVICE_NOT_SET message in createHealthData. It writes the same
     * property as the JvmName-renamed accessor.
     */
    fun setCareService(careService: CareService) {
        this.careService = careService
    }


    /**
     * Both 401 and 403 count, so either status triggers the single refresh-and-retry in the
     * fetchers.
     */
    fun isForbidden(statusCode: Int): Boolean {

        if (statusCode == 403 || statusCode == 401) {
            return true
        }
        return false
    }

    /**
     * Only exactly 200 counts as success, so get() and getDataForLink treat 201 or 204 as
     * failures.
     */
    fun isOk(statusCode: Int): Boolean {

        if (statusCode == 200) {
            return true
        }
        return false
    }

    /**
     * Switches createHealthData to the offline path. Nothing in this class clears it, so later
     * calls on this instance keep using the mock.
     */
    fun setMock(mockJson: String) {

        this.mockJson = mockJson;
    }


    /**
     * Consulted only on the live path, in place of the coding server call. It has no effect while
     * mockJson is set.
     */
    fun setMockCodesResponse(mockCodesJson: String) {

        this.mockCodesJson = mockCodesJson
    }


    /**
     * Sets the value getAuthFor compares against. A later createOauthIntent call overwrites it
     * with its own state.
     */
    fun setOauthState(state: String) {

        oauthState = state;
    }

    fun setScope(scope: String) {

        this.scope = scope
    }

    companion object

}
