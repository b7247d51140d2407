/*
 * Downloads a Humana patient resource and all of its FHIR ExplanationOfBenefit bundles, following
 * each bundle's "next" link page by page and refreshing the token once if a later page is refused.
 * The patient and the list of bundles go into the humanaManager data wrapper on api.dataManager. A
 * second flow reads Blue Button user info, refreshing and storing the token when needed. It then
 * pages through EOB bundles, and each page has its dates shifted and identifiers masked by
 * deidentify before it is uploaded as a numbered chunk. Those uploads run inside an HxServices
 * transaction that is bracketed by setSupport and removeSupport. Both download loops rely on
 * getNextUrlFromLink, and smaller helpers check for, delete or read stored record files.
 */
package com.valdanix.ibb.api.humana

import android.util.Log
import com.google.gson.Gson
import com.valdanix.ExecuteException
import com.valdanix.android.hxservices.Get
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.PostForm
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.Transaction
import com.valdanix.android.hxservices.public_models.common.Patient
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth
import com.valdanix.android.hxservices.public_models.humana.HumanaClientInfo
import com.valdanix.android.hxservices.update
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.SharedPreferencesUtils
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.eob.Bundle
import com.valdanix.ibb.api.models.eob.Link
import com.valdanix.ibb.api.models.medicare.MedicareUserInfo
import com.valdanix.ibb.common.MedicareActivityHelper
import com.valdanix.ibb.util.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.nio.charset.Charset
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Every network call goes through HxServices Get or PostForm objects, and each returns a pair
 * whose first value is the HTTP status and whose second is the body.
 */
class HumanaApi(private val api: Api) {
    private val sharedPreferencesUtils: SharedPreferencesUtils = api.sharedPreferencesUtils
    private var dev: Boolean = false

    /**
     * Returns null on success, after storing the patient and every downloaded bundle in the data
     * wrapper, and otherwise returns an ApiError. The calls run in order: the patient request,
     * then the first EOB page, then one request per "next" link. A 401 or 403 in either of the
     * first two stages removes the stored auth, but a refused later page triggers one refresh
     * instead.
     */
    @Throws(InterruptedIOException::class, IOException::class, InterruptedException::class, ExecuteException::class, HxException::class)
    fun getMedicalRecords(
        clientInfo: HumanaClientInfo,
        careService: CareService,
        authInfo: HumanaAuth,
        listener: MedicareActivityHelper.MedicareListener
    ): ApiError? {
        api.trace(TAG," getMedicalRecords()")
        val bearer = "Bearer " + authInfo.access_token
        listener.updateProgress("Getting Patient information")
        api.trace(TAG," HxServices get()")
        val get = Get(HxServices.api)
        val patientUrl = careService.base + "Patient/" + authInfo.patient
        // The traced URL carries fixed text in place of the patient id, so the real id is only
        // used in the request itself.
        api.trace(TAG,careService.base+"Patient/"+"PATIENT_HIDDEN")
        val param = HashMap<String, String>()
        // A null patient id in authInfo throws here, before any request is sent.
        param["patient"] = authInfo.patient!!
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        headers["Authorization"] = bearer
        val pair = get.execute(api, patientUrl, param, headers)

        var code1 = pair.first
        // Either status clears this user's "humana_auth_info" entry and stops before any EOB
        // request.
        if ((code1 == 401) || (code1 == 403)) {
            api.sharedPreferencesUtilsKeys.removeAuth(api.userid,"humana_auth_info")
            return ApiError(code1, "Unauthorized")
        }

        // Any other failed status, or a null result from Gson for an empty body, is reported as an
        // unknown account.
        val patient = if (code1 == 200) Gson().fromJson(pair.second,Patient::class.java) else null
        if (patient != null) {
            api.trace(TAG,"setPatient with userInfo")
            // The patient is stored before any EOB is fetched, so a later EOB failure still leaves
            // this patient in the wrapper.
            api.dataManager.humanaManager!!.dataWrapper.patient = patient
        } else {
            api.trace(TAG,"userInfo not found")
            return ApiError(ApiError.PATIENT_NOT_FOUND, "User account not found or password incorrect")
        }

        // Pages are appended in download order. The list reaches the wrapper only when the loop
        // ends normally, so every early return leaves the previous bundleList in place.
        val bundles : ArrayList<Bundle?> = ArrayList()
        listener.updateProgress("Getting EOB from Humana")

        val get2 = Get(HxServices.api)
        api.trace(TAG,"getting EOB")
        val url = careService.base+"ExplanationOfBenefit/"

        // The maps from the patient request are reused. The patient key now holds the id returned
        // by the server, a token entry is added, and the Content-Type and charset headers are
        // carried over unchanged.
        param["patient"] = patient.id

        headers["Authorization"] = bearer
        param["token"] = authInfo.access_token!!
        val pair2 = get2.execute(api, url, param, headers)

        api.trace(TAG,"getting EOB first pair")
        var bundle: Bundle? = null
        var code2 = pair2.first
        if (code2 == 200) {
            bundle = Gson().fromJson<Bundle>(pair2.second, Bundle::class.java)
            api.trace(TAG, "adding bundle")
            bundles.add(bundle)

            // Starts at 2 because the first page is already in hand, so the first followed link
            // reports count=2, the next count=3, and so on.
            var count = 2
            var link: MutableList<Link>? = null
            var nextUrl: String? = null
            var done = false

            // Only a bundle with more than one link can yield a next URL. A single "self" link, a
            // single link of any other kind or a null link list all leave nextUrl null, so the
            // loop below runs once and stops at its final else.
            if (bundle!!.link != null && bundle.link.size == 1 &&  bundle.link[0].relation == "self") {
                api.trace(TAG, "link= self")
            } else if (bundle!!.link != null && bundle.link.size > 1) {
                for (i in 0..(bundle!!.link.size - 1)) api.trace(TAG, "bundle link size > 1 link=" + i + " value=" + bundle!!.link[i].relation)
                api.trace(TAG, "link self (1.1) bundle.link=" + bundle.link)
                nextUrl = getNextUrlFromLink(bundle.link)
                api.trace(TAG, "after getting next url")
            }

            api.trace(TAG, "going into do loop")
            // Each pass with a non-null nextUrl fetches exactly one page. The params are cleared
            // because the next URL already carries its own query, and the headers are rebuilt from
            // the current token.
            do {
                if (nextUrl != null) {
                    listener.updateProgress("Downloading medical history EOB count=" + count++)
                    param.clear()
                    api.trace(TAG, "get.execute for nextUrl=" + nextUrl)
                    headers.clear()
                    headers["Authorization"] = "Bearer " + authInfo.access_token
                    headers["Content-Type"] = "application/json"
                    headers["charset"] = "UTF-8"
                    val pair2_4 = get2.execute(api, nextUrl, param, headers)
                    api.trace(TAG, "nextUrl pair.first=" + pair2_4.first)
                    if (pair2_4.first == 200) {
                        // Cleared first so a page that fails to parse cannot leave the previous
                        // bundle in place to be followed again.
                        bundle = null
                        try {
                            api.trace(TAG, "before converting bundle from json")
                            // A null body is skipped rather than parsed, and bundle is then left
                            // null so the link check below ends the loop.
                            if (pair2_4.second != null) {
                                bundle = Gson().fromJson<Bundle>(pair2_4.second, Bundle::class.java)
                                api.trace(TAG, "after converting bundle from json")
                                bundles.add(bundle)
                            } else {
                                api.trace(TAG, "pair.second is null not converting not adding bundle")
                            }
                        } catch (e3: Exception) {
                            api.trace(TAG, "error getting Bundle from this json " + e3.message)
                        }

                        // Only a bundle with several links and a non-empty "next" link keeps the
                        // loop going; any other bundle, or none, ends it.
                        if ((bundle != null) && ((bundle!!.link != null) && (bundle!!.link.size == 1) && (bundle!!.link[0].relation == "self"))) {
                            // A page with only a self link is added and then ends the loop.
                            api.trace(TAG, "link self (2) link releation=" + bundle!!.link[0].relation)
                            done = true
                        } else if ((bundle != null) && (bundle!!.link != null) && (bundle!!.link.size > 1)) {
                            link = bundle!!.link
                            api.trace(TAG, "link self (3) bundle.relation=" + link!![0].relation + "  bundle.link=" + link[0].url)
                            nextUrl = getNextUrlFromLink(link)
                            // An empty next URL also sets done. The trace below still runs, but
                            // the loop ends at the while check.
                            if ((nextUrl == null) || (nextUrl == "")) {
                                api.trace(TAG, "nextUrl=empty")
                                done = true
                            }

                            if (nextUrl != null) {
                                api.trace(TAG, "nextUrl=$nextUrl")
                            } else {
                                api.trace(TAG, "nextUrl is empty")
                                done = true
                            }
                        } else {
                            done = true
                        }
                    } else {
                        // code2 now holds this page's status, and that status is what the
                        // Unauthorized errors below report.
                        code2 = pair2_4.first
                        api.trace(TAG, "adding bundle code=$code2")

                        // A refused page gets one refresh attempt, and only when a refresh token
                        // exists.
                        if ((code2 == 401) || (code2 == 403)) {
                            var success = false
                            api.trace(TAG, "UNAUTHORIZED finding refresh token")
                            if (authInfo.refresh_token != null) {
                                api.trace(TAG, "using refresh token to get new authentication")
                                val humanaApi = HxServices.api.humanaApi
                                // The refresh goes through the humanaApi on HxServices.api, not
                                // through this instance, and it returns the new status and the
                                // auth body as a pair.
                                val pair3 = humanaApi.reAuth2(careService, clientInfo, authInfo)
                                code1 = pair3.first
                                api.trace(TAG, "reauth code=$code1")

                                if (code1 == 200) {
                                    api.trace(TAG, "reauth auth ok")
                                    val second = pair3.second
                                    if (second != null) {
                                        api.trace(TAG, "reauth second is not null updating auth with new codes")
                                        // authInfo receives the refreshed values, and the rebuilt
                                        // Authorization header below reads its access_token
                                        // afterwards.
                                        authInfo.update(second)
                                        param.clear()
                                        api.trace(TAG, "get.execute for nextUrl=" + nextUrl!!)
                                        headers.clear()
                                        headers["Authorization"] = "Bearer " + authInfo.access_token
                                        headers["Content-Type"] = "application/json"
                                        headers["charset"] = "UTF-8"
                                        api.trace(TAG, "using new authorization to get nextUrl=$nextUrl")
                                        // The retried page is added when it parses, and the loop
                                        // then follows its next link, if any.
                                        val pair2_3 = get2.execute(nextUrl, param, headers)
                                        if (pair2_3.first == 200) {
                                            try {
                                                api.trace(TAG, "on second converting json to Bundle")
                                                val bundle1 = Gson().fromJson<Bundle>(pair2_3.second, Bundle::class.java)
                                                api.trace(TAG, "converted pair.second to new Bundle from json")
                                                bundles.add(bundle1)
                                                // continue jumps to the while check while done is
                                                // still false. If the retried page has no "next"
                                                // link, nextUrl becomes null and the following pass
                                                // ends the loop through the outer else.
                                                nextUrl = if (bundle1 != null && bundle1.link != null) getNextUrlFromLink(bundle1.link) else null
                                                continue
                                            } catch (e2: Exception) {
                                                api.trace(TAG, "on second attempt there was an exception " + e2.message)
                                            }

                                        }
                                        // Reached when the refresh worked but the retried page was
                                        // not 200 or failed to parse. That case falls through to
                                        // the INCOMPLETE_DATA return below rather than to
                                        // Unauthorized.
                                        success = true
                                    }
                                } else {
                                    api.trace(TAG, "Unauthorized returning ApiError so user must re-authorize with browser")
                                    // A failed refresh reports the page's original status, not the
                                    // refresh status, and unlike the first two stages it leaves
                                    // the stored auth in place.
                                    return ApiError(code2, "Unauthorized")
                                }
                            }

                            // Still false when there is no refresh token or the refresh returned
                            // no body.
                            if (!success) {
                                api.trace(TAG, "Unauthorized returning ApiError so user must re-authorize with browser(2)")
                                return ApiError(code2, "Unauthorized")
                            }
                        }
                        //error on second call
                        api.trace(TAG, "adding bundle 2 INCOMPLETE_DATA")
                        // Every other non-200 page ends here, including a failed retry after a
                        // refresh, so such a page error discards everything downloaded so far.
                        return ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again")
                    }
                } else {
                    done = true
                    api.trace(TAG, "done")
                }
            } while (!done)

            listener.updateProgress("Processing information...")
            api.trace(TAG,"setting bundle list")
            // Replaces any earlier list with the pages from this run.
            api.dataManager.humanaManager!!.dataWrapper.bundleList = bundles
            api.trace(TAG,"returning null")
            return null
        } else {
            // A failed first EOB page removes the stored auth in both branches. Only the returned
            // error differs: Unauthorized with the status for 401 or 403, and INCOMPLETE_DATA for
            // anything else.
            code1 = pair2.first
            api.trace(TAG,"pair getFirst()=$code1")
            return if ((code1 == 401) || (code1 == 403)) {
                api.trace(TAG,"unauthorized")
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid,"humana_auth_info")
                api.trace(TAG,"removing token")
                ApiError(code1, "Unauthorized")
            } else {
                val err = ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again")
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid,"humana_auth_info")
                api.trace(TAG,"error incomplete data")
                err
            }
        }
    }

    /**
     * For each user profile, deletes my_records/humana_records.enc under filesDir/profileId.
     * java.io.File resolves the leading slash in the child path against the parent directory. Any
     * exception is logged and ends the loop, so later profiles are not visited.
     */
    fun deleteMedicareRecords() {
        try {
            for (profile in api.profiles.userProfiles) {
                val dataDirectory = File(api.filesDir, profile.profileId)
                if (dataDirectory.exists()) {
                    val medicareFile = File(dataDirectory, "/my_records/humana_records.enc")
                    if (medicareFile.exists())
                        medicareFile.delete()
                }
            }
        } catch (e: Exception) {
            Log.d(TAG,"e=${e.message}")
        }
    }

    /**
     * True as soon as any profile directory holds the records file. False when none does, or when
     * an exception interrupts the scan.
     */
    fun hasMedicareRecords(): Boolean {
        try {
            for (profile in api.profiles.userProfiles) {
                val dataDirectory = File(api.filesDir, profile.profileId)
                if (dataDirectory.exists()) {
                    val medicareFile = File(dataDirectory, "/my_records/humana_records.enc")
                    if (medicareFile.exists())
                        return true
                }
            }
            return false
        } catch (e: Exception) {
            Log.d(TAG,"e=${e.message}")
            return false
        }
    }

    /**
     * Uploads de-identified EOB pages to HxServices and returns null on success or an ApiError
     * otherwise. The finally block runs removeSupport on every exit, including early returns and
     * exceptions, and that exit can come before setSupport has run.
     */
    @Throws(Exception::class, InterruptedIOException::class, IOException::class)
    fun getMedicareSupportRecords(authInfo: HumanaAuth, listener: SupportListener?): ApiError? {
        try {
            val bearer = "Bearer " + authInfo.access_token
            val get = Get(HxServices.api)
            val headers = HashMap<String, String>()
            val authHeaders = HashMap<String, String>()
            headers["Content-Type"] = "application/json"
            headers["charset"] = "UTF-8"
            authHeaders["Authorization"] = bearer
            // The first user-info call uses the token as given, and only a non-200 status leads
            // into the refresh branch below.
            val pair1 = get.execute("https://api.bluebutton.cms.gov/v1/connect/userinfo", headers, authHeaders)
            var code = pair1.first
            var responseStr = pair1.second
            var userInfo: MedicareUserInfo? = null
            if (code == 200) {
                userInfo = Gson().fromJson<MedicareUserInfo>(responseStr, MedicareUserInfo::class.java)
            } else {

                //Authenticate Medicare ID  get Authorization, or refresh auth
                val clientSecret = "YOUR_CLIENT_SECRET"
                val clientId = "YOUR_CLIENT_ID"
                val clientCred = "${clientId}:${clientSecret}"
                // The client id and secret are joined with a colon and base64-encoded into a Basic
                // header. NO_WRAP keeps a line break out of the header value.
                val authStr = "Basic "+android.util.Base64.encodeToString(clientCred.toByteArray(),android.util.Base64.NO_WRAP)

                val postForm = PostForm(HxServices.api)
                val param = HashMap<String, String>()
                val headers2 = HashMap<String, String>()

                // param is sent as the form body, with the client credentials in the Basic header.
                param["grant_type"] = "refresh_token"
                param["refresh_token"] = authInfo.refresh_token ?: ""
                // A null scope throws here, before the token request is sent.
                param["scope"] = authInfo.scope!!
                headers2["Authorization"] = authStr
                val pair2 = postForm.execute("https://api.bluebutton.cms.gov/v1/o/token", null,headers2, param)

                responseStr = pair2.second;
                if (pair2.first == 200) {
                    val humanaAuth = Gson().fromJson(responseStr, HumanaAuth::class.java)
                    // The refreshed auth is saved for this user through the AES encrypter.
                    // authHeaders switches to the new token, and the later EOB requests reuse it.
                    api.sharedPreferencesUtilsKeys.storeHumanaAuth(api.userid,api.aesEncrypter,humanaAuth)
                    authHeaders.remove("Authorization")
                    val bearer2 = "Bearer " + humanaAuth.access_token
                    authHeaders["Authorization"] = bearer2
                    val pair3 = get.execute("https://api.bluebutton.cms.gov/v1/connect/userinfo", headers, authHeaders)
                    if (pair3.first == 200) {
                        userInfo = Gson().fromJson<MedicareUserInfo>(pair3.second, MedicareUserInfo::class.java)
                    } else {
                        return ApiError(ApiError.USER_MUST_REAUTHENTICATE, "Auth failure")
                    }
                } else {
                    return ApiError(ApiError.USER_MUST_REAUTHENTICATE, "Auth failure")
                }

            }
            // A user-info body without a patient ends the call before any transaction is started.
            if (userInfo == null || userInfo.patient == null) {
                return ApiError(ApiError.PATIENT_NOT_FOUND, "User account not found or password incorrect")
            }

            // patientId is read from the medicare manager's stored user info. If it is null, the
            // !! at the first EOB request throws, and the finally block still removes support.
            val patientId = api.dataManager.medicareManager!!.dataWrapper.userInfo.patient

            // Holds whichever bearer token last succeeded, original or refreshed.
            val bearer2 = authHeaders["Authorization"]!!
            val get2 = Get(HxServices.api)
            val headers5 = HashMap<String, String>()
            val authHeaders5 = HashMap<String, String>()
            headers5["Content-Type"] = "application/json"
            headers5["charset"] = "UTF-8"
            authHeaders5["Authorization"] = bearer2
            val pair5 = get2.execute("https://api.bluebutton.cms.gov/v1/connect/userinfo", headers5, authHeaders5)
            // A non-200 status here also returns before any transaction is started.
            if(pair5.first == 200) {
                val patient = Gson().fromJson<Patient>(pair5.second, Patient::class.java);
            } else {
                return ApiError(ApiError.PATIENT_NOT_FOUND, "Could not find Patient")
            }

            // setSupport runs before the transaction starts and is paired with removeSupport in
            // the finally block.
            HxServices.api.setSupport()
            val transaction = HxServices.api.startTransaction()

            // Only the first page request adds the count of 50, the patient id and a start index
            // of 0. The loop removes them so that each next URL supplies its own paging values.
            authHeaders5["_count"] = "50"
            authHeaders5["patient_id"] = patientId!!
            authHeaders5["startIndex"] = "0"
            val pair3 = get2.execute("https://api.bluebutton.cms.gov/v1/fhir/ExplanationOfBenefit/", headers5, authHeaders5)
            code = pair3.first
            responseStr = pair3.second
            var eob: Bundle?
            var nextUrl: String? = null
            if (code == 200) {
                eob = Gson().fromJson<Bundle>(responseStr, Bundle::class.java)
                // A bundle without a total throws here, after the transaction has been started.
                val total = eob.total!!
                var chunkIndex = 1

                // Dates are shifted and identifiers masked before serialization, so only the
                // altered JSON is uploaded.
                deidentify(eob)

                val eobJson = Gson().toJson(eob, Bundle::class.java)
                HxServices.api.uploadChunk(transaction.txid!!,eobJson,chunkIndex, HxServices.ChunkType.CT_MEDICARE_EOB)
                // A lone self link leaves nextUrl null, so the loop below ends on its first pass.
                if ((eob.link != null) && (eob.link.size == 1) && (eob.link[0].relation == "self")) {
                } else if ((eob.link != null) && (eob.link.size > 1)) {
                    nextUrl = getNextUrlFromLink(eob.link)
                }

                var page = total / 50;
                var done = false
                do {
                    if(nextUrl!=null) {
                        if(authHeaders5.containsKey("_count")) {
                            authHeaders5.remove("_count");
                        }
                        if(authHeaders5.containsKey("patient_id")) {
                            authHeaders5.remove("patient_id");
                        }
                        if(authHeaders5.containsKey("startIndex")) {
                            authHeaders5.remove("startIndex");
                        }
                        val pair4 = get2.execute(nextUrl, headers5, authHeaders5);
                        if (pair4.first == 200) {
                            eob = Gson().fromJson<Bundle>(pair4.second, Bundle::class.java);
                            deidentify(eob);
                            val eobJson = Gson().toJson(eob, Bundle::class.java)
                            // Chunks are numbered from 1 and each later page pre-increments the
                            // index. Three pages upload chunks 1, 2 and 3, and endTransaction then
                            // receives 3.
                            HxServices.api.uploadChunk(transaction.txid!!,eobJson,++chunkIndex, HxServices.ChunkType.CT_MEDICARE_EOB)
                            if ((eob.link != null) && (eob.link.size == 1) && (eob.link[0].relation == "self")) {
                                done = true
                            } else if ((eob.link != null) && (eob.link.size > 1)) {
                                nextUrl = getNextUrlFromLink(eob.link)
                            } else {
                                done = true
                            }
                        } else {
                            // Chunks already uploaded stay uploaded, because endTransaction is
                            // only reached when the loop finishes.
                            return ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again")
                        }
                    } else {
                        done = true
                    }
                } while(!done)

                // Passes the number of the last chunk, which is also the count of chunks uploaded.
                val response =  HxServices.api.endTransaction(transaction.txid!!, chunkIndex);
                val code2 = response.first;
                val response2 = response.second;

            } else {
                return ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again")
            }

            return null;

        } finally {
            HxServices.api.removeSupport();
        }

    }

    /**
     * Draws one random shift per call, and therefore per page, so dates within a page keep their
     * spacing but different pages move by different amounts. Joda's plus(long) adds milliseconds,
     * so the range 10,000,000,000 to 90,000,000,000 moves each date forward by about 116 to 1042
     * days. For example, a shift of 10,000,000,000 turns 2020-01-15 into 2020-05-09. Results are
     * printed as yyyy-MM-dd, which drops any time of day. A null bundle throws at the entry loop.
     */
    private fun deidentify(eob: Bundle?) {
        val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
        val shift = kotlin.random.Random.nextLong(10000000000L,90000000000L);
        for (entry in eob!!.entry) {
            if (entry.resource.billablePeriod != null) {
                // When a billable period is present, both its start and its end are parsed and
                // shifted.
                val oldDate = DateTime.parse(entry.resource.billablePeriod!!.start);
                val newDate = oldDate.plus(shift);
                entry.resource.billablePeriod!!.start = dateFormatter.print(newDate);

                val endDate = DateTime.parse(entry.resource.billablePeriod!!.end);
                val newEndDate = endDate.plus(shift);
                entry.resource.billablePeriod!!.end = dateFormatter.print(newEndDate);
            }

            for (item in entry.resource.item) {
                if (item.servicedDate != null) {
                    val servicedDateDate = DateTime.parse(item.servicedDate);
                    val newServicedDateDate = servicedDateDate.plus(shift);
                    item.servicedDate = dateFormatter.print(newServicedDateDate);
                }
                if (item.servicedPeriod != null) {

                    // The end and the start of a serviced period move by the same shift, so the
                    // length of the period is kept.
                    val oldServicedPeriodEndDate = DateTime.parse(item.servicedPeriod!!.end);
                    val newServicedPeriodEndDate = oldServicedPeriodEndDate.plus(shift);
                    item.servicedPeriod!!.end = dateFormatter.print(newServicedPeriodEndDate);

                    val oldServicedPeriodStartDate = DateTime.parse(item.servicedPeriod!!.start);
                    val newServicedPeriodStartDate = oldServicedPeriodStartDate.plus(shift);
                    item.servicedPeriod!!.start = dateFormatter.print(newServicedPeriodStartDate);
                }
            }

            if (entry.resource.procedure != null) {
                for (procedure in entry.resource.procedure!!) {
                    val oldDateTime = DateTime.parse(procedure.date)
                    procedure.date = dateFormatter.print(oldDateTime.plus(shift));
                }
            }

            if (entry.resource.facility != null && entry.resource.facility!!.identifier != null) {
                // Facility and care-team provider identifiers are overwritten with the same fixed
                // value, so distinct facilities or providers can no longer be told apart.
                entry.resource.facility!!.identifier !!.value = "9999999999";
            }

            if (entry.resource.careTeam != null) {
                for (careTeam in entry.resource.careTeam!!) {
                    if (careTeam.provider != null && careTeam.provider!!.identifier != null) {
                        careTeam.provider!!.identifier!!.value = "9999999999";
                    }
                }
            }
            // Gson skips null fields by default, so the uploaded JSON for each entry carries no
            // patient field at all.
            entry.resource.patient = null;
        }

    }

    /**
     * Returns the URL of the first link whose relation is "next", compared without regard to case,
     * or null if there is none. A null list throws here, so every caller checks for null first.
     */
    private fun getNextUrlFromLink(link: MutableList<Link>?): String? {
        for (i in link!!.indices) {
            if (link[i].relation.equals("next",true)) {
                return link[i].url
            }
        }
        return null
    }

    /**
     * Reads the file at the path from Utils().eob into a byte array sized by available(), decodes
     * it as UTF-8 and returns it. Any IOException is printed and turns into a null result.
     */
    fun loadFromExternalStorage(): String? {
        var jsonString: String? = null
        try {
            val utils = Utils()
            val path = utils.eob
            val file = File(path)
            val `is` = FileInputStream(file)
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            jsonString = String(buffer, Charset.forName("UTF-8"))

        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return jsonString
    }

    /**
     * Reads the given file the same way as loadFromExternalStorage, with the same UTF-8 decoding
     * and the same null result on IOException.
     */
    private fun loadFromInternalStorage(file: File): String? {
        var jsonString: String? = null
        try {
            val `is` = FileInputStream(file)
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            jsonString = String(buffer, Charset.forName("UTF-8"))

        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return jsonString
    }

    /**
     * Copies the file in 1024-byte blocks until read returns -1. ByteArrayOutputStream.toString()
     * then decodes the bytes with the platform default charset, and an IOException yields null.
     */
    private fun loadFromInternalStorage2(file: File): String? {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {

            inputStream = FileInputStream(file)
            outputStream = ByteArrayOutputStream()

            var read: Int = 0
            val buffer = ByteArray(1024)
            read = inputStream.read(buffer)
            while (read != -1) {

                outputStream.write(buffer, 0, read)
                read = inputStream.read(buffer)
            }
            return outputStream.toString()
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        } finally {
            // Both streams are closed on every exit, including the null return after an
            // IOException.
            try {
                inputStream?.close()
                outputStream?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

    }

    /**
     * Callbacks for progress text, a finished Transaction, and an error with an optional HTTP
     * status and message.
     */
    interface SupportListener {
        fun updateProgress(message: String)
        fun onComplete(t: Transaction)
        fun onError(httpStatus: Int?, message: String?)
    }

    companion object {
        /**
         * Tag used for both the api.trace calls and the Log.d calls in this class.
         */
        private const val TAG = "HumanaApi"
    }
}
