/*
 * Looks up health-topic links from the MedlinePlus Connect service and hands each chosen link's
 * href, with the caller's title, to an Api.UrlListener. Each method builds GET query parameters,
 * runs the request in an async block on Dispatchers.Default inside a GlobalScope launch, and
 * parses a 200 response body with Gson into a FeedWrapper. getByText picks one link by matching
 * entry titles against the input text, while getData reports every link it receives. A
 * CoroutineExceptionHandler turns any thrown error into a 404 ApiError for the listener, so
 * callbacks arrive off the main thread.
 */
package com.valdanix.ibb.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.valdanix.android.hxservices.Get
import com.valdanix.android.hxservices.HxServices
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.hp.FeedWrapper
import java.util.HashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class Medline {

    companion object {
        /**
         * Shared log tag for every Log.d call below; being a var, reassigning it changes the tag
         * for all instances.
         */
        var TAG = "Medline"
    }

    /**
     * Queries by display name (text) plus code (vcs) and reports at most one link through
     * onSuccess, or "not found" through onFailure.
     */
    fun getByText(
        title: String,
        text: String,
        vcs: String,
        knowledgeResponseType: String,
        urlListener: Api.UrlListener,
        ) {
        // Both branches send the same 404 with the throwable's message, so any failure looks alike
        // to the listener. This includes a null-pointer failure from the !! operators below when
        // the feed, an entry title or a link list is missing.
        val ceh = CoroutineExceptionHandler { context, throwable ->
            if (throwable is ApiException) {
                urlListener.onFailure(ApiError(404, throwable.message))

            } else {
                urlListener.onFailure(ApiError(404, throwable.message))

            }

        }

        // GlobalScope.async is not a child of this launch, so its failure stays in the Deferred
        // until job.await() rethrows it here, where ceh handles it.
        GlobalScope.launch(ceh) {
            val job = GlobalScope.async(Dispatchers.Default) {
                val get = Get(
                    api = HxServices.api,
                )
                var params: HashMap<String, String> = HashMap<String, String>()
                val headers: HashMap<String, String> = HashMap<String, String>()
                params.put("mainSearchCriteria.v.dn",  text)
                params.put("mainSearchCriteria.v.c", vcs)
                params.put("knowledgeResponseType",knowledgeResponseType)
                headers["Content-Type"] = "application/json"
                val result = get.execute(
                    "https://connect.medlineplus.gov/service",
                    params ,
                    headers
                )

                // Any other status skips parsing, so neither onSuccess nor onFailure is called.
                if (result.first == 200) {
                    val gson = Gson()
                    val mFeed = gson.fromJson(result.second, FeedWrapper::class.java)
                    if (mFeed != null) {
                        // A single entry is taken as the answer without checking its title; its
                        // first link is reported.
                        if (mFeed.feed?.entry?.size == 1) {
                            val link: FeedWrapper.Link = mFeed.feed?.entry!![0].link!![0]
                            urlListener.onSuccess(link.href!!, title)
                            return@async

                        }
                        var found = false
                        for (entry in mFeed.feed?.entry!!) {
                            if (found) {
                                break
                            }
                            Log.d(TAG, "entry.title.value.lowercase()= ${entry.title?.value!!.lowercase()}")
                            Log.d(TAG, "entry.title.type= ${entry.title?.type}")
                            Log.d(TAG, "input text =${text}")
                            // Tests, ignoring case, whether the entry title occurs inside the
                            // input text. For example, text "Type 2 Diabetes Mellitus" and title
                            // "Diabetes" give index 7, a match, while a title longer than the text
                            // gives -1.
                            var index: Int = text.lowercase().indexOf(entry.title?.value!!.lowercase())
                            Log.d(TAG, "index=${index}")

                            if (index != -1) {
                                // Only the first link of the first matching entry is reported:
                                // found is set, onSuccess fires, and both loops then stop.
                                for (link in entry.link!!) {
                                    Log.d(TAG, "link href=${link.href}")
                                    found = true
                                    if (found) {
                                        urlListener.onSuccess(link.href!!, title)
                                        break
                                    }
                                }

                            }
                        }
                        if (found) {
                            return@async
                        }
                    }
                    // Reached when the feed parses to null, the entry list is empty, or no title
                    // matched.
                    urlListener.onFailure(ApiError(404, "not found"))

                }
            }
            job.await()
            print(Unit)
        }

    }


    /**
     * Queries by code system (vcs) and code; unlike getByText, it does no title matching.
     */
    fun getData(
        title: String,
        vcs: String,
        code: String,
        knowledgeResponseType: String,
        urlListener: Api.UrlListener,


        ) {
        // Failures in this lookup are forwarded to urlListener as a 404 ApiError.
        val ceh = CoroutineExceptionHandler { context, throwable ->
            if (throwable is ApiException) {
                val statusCode = throwable.httpStatusCode
                urlListener.onFailure(ApiError(404, throwable.message))
                Handler(Looper.getMainLooper()).post(Runnable {
                })
            } else {
                urlListener.onFailure(ApiError(404, throwable.message))
                Handler(Looper.getMainLooper()).post(Runnable {
                })

            }

        }

        GlobalScope.launch(ceh) {
            val job = GlobalScope.async(Dispatchers.Default) {
                val get = Get(
                    api = HxServices.api,
                )
                var params: HashMap<String, String> = HashMap<String, String>()
                val headers: HashMap<String, String> = HashMap<String, String>()
                params.put("mainSearchCriteria.v.cs", vcs)
                params.put("mainSearchCriteria.v.c", code)
                params.put("knowledgeResponseType",knowledgeResponseType)
                headers["Content-Type"] = "application/json"
                val result = get.execute(
                    "https://connect.medlineplus.gov/service",
                    params ,
                    headers
                )

                if (result.first == 200) {
                    val gson = Gson()

                    val mFeed = gson.fromJson(result.second, FeedWrapper::class.java)
                    if (mFeed != null) {
                        Log.d(TAG, "vcs=${vcs}, number of entries for ${code}, num=${mFeed.feed?.entry?.size}")
                        var found = false
                        // Every link of every entry is passed to onSuccess, so the listener can be
                        // called several times. For example, two entries with one and two links
                        // give three calls.
                        for (entry in mFeed.feed?.entry!!) {
                            Log.d(TAG, "entry title=${entry.title}")
                            Log.d(TAG, "number of links=${entry.link?.size}")
                            for (link in entry.link!!) {
                                Log.d(TAG, "link href=${link.href}")
                                found = true
                                urlListener.onSuccess(link.href!!, title)
                            }
                        }
                        if (found) {
                            return@async
                        }
                    }
                    // Called only when the feed is null or no entry has any link.
                    urlListener.onFailure(ApiError(404, "not found"))
                }
            }
            // Rethrows a failure from the async block, so it reaches ceh.
            job.await()
            print(Unit)
        }
    }

}
