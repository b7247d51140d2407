/*
 * Updates one procedure in the in-memory health data on a background thread, saves all of the
 * health data, and reports the result to a listener on the UI thread. saveHxProcedureAsyc merges
 * the procedure into the annotated procedures by id, then serializes everything with Gson and
 * passes it to api.storeHxHealthData with the AES encrypter. Use the four-argument constructor,
 * because the empty one leaves api, hxProcedure and listener unset.
 */
package com.valdanix.ibb.summary.async_tasks

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.public_models.common.HxHealthData
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.HxProcedure
import org.jetbrains.anko.doAsync

class ProceduresAsyncTask() {
    private var activity: FragmentActivity? = null

    lateinit var api: Api
    lateinit var hxProcedure: HxProcedure
    lateinit var listener: LocalListener

    constructor(
        api: Api,
        activity: FragmentActivity?,
        hxProcedure: HxProcedure,
        listener: LocalListener
    ) : this() {
        this.api = api
        this.hxProcedure = hxProcedure
        this.listener = listener
        this.activity = activity
    }

    interface LocalListener {
        fun onSuccess()
        fun onFailure()
    }

    fun saveHxProcedureAsyc() {
        // doAsync gives null when activity is null, so nothing runs and onFailure is called below
        // on the caller's thread.
        val job = activity?.doAsync {
            // A null or empty id skips the merge, so only the current data is saved.
            hxProcedure.id?.takeIf { it.isNotEmpty() }?.let { id ->
                val found = api.dataManager.hxHealthData?.annotated?.procedures?.any {
                    // Matches by exact id. The first such entry gets the update.
                    it.id == id
                }

                if (found == true) {
                    val procedures = api.dataManager.hxHealthData?.annotated?.procedures!!
                    // Only private and inError are copied onto the first entry with this id.
                    procedures.first { it.id == id }
                        .`private` = hxProcedure.`private`
                    procedures.first { it.id == id }
                        .inError = hxProcedure.inError
                } else {
                    // If annotated or its procedures list is null, nothing is appended, but
                    // resources are still synced.
                    api.dataManager.hxHealthData?.annotated?.procedures?.add(hxProcedure.copy())
                    updateProceduresList()
                }

            }

            // Any exception while serializing or storing leads to onFailure. Both callbacks are
            // posted to the UI thread, and neither is sent if activity is null by then.
            try {
                val healthDataType = object : TypeToken<HxHealthData>() {}.type
                val gson = Gson()
                val healthDataString = gson.toJson(api.dataManager.hxHealthData, healthDataType)
                api.storeHxHealthData(
                    api.dataManager.hxHealthData,
                    healthDataString,
                    api.aesEncrypter
                )

                activity?.runOnUiThread {
                    listener.onSuccess()
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    listener.onFailure()
                }
            }
        }

        if (job == null) {
            listener.onFailure()
        }
    }

    private fun updateProceduresList() {
        // indexOf yields null when any link in the chain is null, and -1 when no equal entry
        // exists. Only a real index updates the flags.
        val indexOfProcedure =
            api.dataManager.hxHealthData?.resources?.procedures?.indexOf(hxProcedure)

        if (indexOfProcedure != null && indexOfProcedure >= 0) {
            api.dataManager.hxHealthData?.resources?.procedures?.get(indexOfProcedure)?.inError =
                hxProcedure.inError
            api.dataManager.hxHealthData?.resources?.procedures?.get(indexOfProcedure)?.let {
                it.`private` =
                    hxProcedure.`private`
            }
        }
    }

    companion object {
        private const val TAG = "ProceduresAsyncTask"
    }
}
