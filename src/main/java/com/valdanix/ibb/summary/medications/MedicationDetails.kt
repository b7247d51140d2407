/*
 * Shows the entries of one deduplicated medication, picked by an index from the launching intent,
 * and lets the user delete a self-entered one. onCreate resolves the entry from api.dataManager
 * and builds the adapter, which calls back into onDelete. onDelete edits the entry's duplicates,
 * deletes the local medication and redraws the list, then queues a background task that stores the
 * self-entered data and saves the encrypted deduplicated list; a progress indicator stays up until
 * that task reports back. On back press the activity posts a change event when no duplicates
 * remain.
 */
package com.valdanix.ibb.summary.medications

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.events.DedupedMedicationsChangedEvent
import com.valdanix.ibb.models.DeduplicatedMedication
import com.valdanix.ibb.models.Medication
import com.valdanix.ibb.summary.listeners.MedicationDeleteListener
import com.valdanix.ibb.widgets.Decorator
import org.greenrobot.eventbus.EventBus

class MedicationDetails : BaseActivity(), MedicationDeleteListener, LifecycleOwner {

    private var recyclerView: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var adapter: MedicationDetailsAdapter? = null
    private lateinit var api: Api
    /**
     * Resolved in onCreate from the data manager's list; onDelete removes children from its
     * duplicates list and the back callback reads its size.
     */
    private var deduplicatedMedication: DeduplicatedMedication? = null
    /**
     * Read from the "self_entered" extra, false when absent, and only handed to the adapter.
     */
    private var selfEntered: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.medications_detail)
        recyclerView = findViewById(R.id.recycler_view)
        layoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = layoutManager

        api = (application as TheApplication).api

        val index = intent.getIntExtra("key_data", -1)
        // -1 means no index was passed: the list stays empty, no adapter is built and the back
        // callback is not registered, so default back handling applies.
        if (index == -1) return

        val dedupeMeds = api.dataManager.deduplicatedMedications
        // The index is a position in the data manager's list; a null list or an out-of-range index
        // throws here.
        this.deduplicatedMedication = dedupeMeds!![index]
        this.selfEntered = intent.getBooleanExtra("self_entered", false)

        createAdapter()
        // Registered with this activity as lifecycle owner, so it is dropped when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onResume() {
        super.onResume()
        handleResume()
    }

    private fun handleResume() {
        setupActionBar()
    }

    private fun setupActionBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(R.string.medication_detail)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // The up arrow finishes directly, without the change event the back callback may post.
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun createAdapter() {
        // The activity is passed twice, as a context and as the MedicationDeleteListener whose
        // onDelete handles row deletions.
        adapter = MedicationDetailsAdapter(api, this, deduplicatedMedication, selfEntered, this)
        val dividerItemDecoration = Decorator(this, R.drawable.decorator_separator_medications)
        recyclerView!!.addItemDecoration(dividerItemDecoration)
        recyclerView!!.adapter = adapter
    }

    override fun onDelete(
        localMedication: Medication,
        childDeduplicatedMedication: DeduplicatedMedication,
        row: Int
    ) {
        Log.d(TAG, "onDelete: ")
        // Progress is shown first and hidden only by the save task's listener; the child leaves
        // the parent's duplicates and the local record is deleted before the save is queued, so
        // the stored state includes both removals.
        showProgress()
        deduplicatedMedication!!.duplicates.remove(childDeduplicatedMedication)
        val selfEnteredManager = api.dataManager.selfEnteredManager
        selfEnteredManager!!.deleteMedication(localMedication)
        // The adapter has already taken the row out of its list, so the list is told now, before
        // the save runs, whatever the save's outcome.
        adapter!!.notifyItemRemoved(row)
        saveDeduplicatedMedications(api, row)
    }

    fun saveDeduplicatedMedications(api: Api, row: Int) {
        // Both listener paths only hide the progress; nothing here restores the deleted row or
        // medication when the save fails.
        val task =
            SaveDedupedMedicationAsyncTask(api, object : MedicationDetails.LocalListener {
                override fun onSuccess() {
                    Log.d(TAG, "onSuccess: ")
                    cancelProgress()
                }

                override fun onFailure() {
                    Log.d(TAG, "onFailure: ")
                    cancelProgress()
                }
            })
        task.execute()
    }

    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // An empty duplicates list means every child was deleted; the event is posted on the
            // default EventBus before finishing, and is not posted while any duplicate remains.
            if (deduplicatedMedication!!.duplicates.size == 0) {
                EventBus.getDefault().post(DedupedMedicationsChangedEvent())
            }
            this@MedicationDetails.finish()
        }
    }

    /**
     * Outcome callbacks for SaveDedupedMedicationAsyncTask; both are implemented to cancel the
     * progress indicator.
     */
    interface LocalListener {
        fun onSuccess()
        fun onFailure()
    }

    private class SaveDedupedMedicationAsyncTask(
        private val api: Api,
        private val listener: MedicationDetails.LocalListener
    ) :
        AsyncTask<Void, Void, Void?>() {
        /**
         * Runs on a worker thread: self-entered data is stored first, encrypted with
         * api.aesEncrypter, then the deduplicated list is sent through drugApi.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            Log.d(TAG, "doInBackground: save deduped meds")
            val selfEnteredManager = api.dataManager.selfEnteredManager
            selfEnteredManager!!.store(api.aesEncrypter)
            val deduplicatedMedications = api.dataManager.deduplicatedMedications
            // Only the drugApi save is wrapped; its exception is logged and reported through
            // onFailure from this worker thread.
            try {
                api.drugApi.saveEncryptedDeduplicatedMedications(deduplicatedMedications)
            } catch (e: Exception) {
                Log.d(TAG, "doInBackground: " + e.message)
                listener.onFailure()
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // Runs on the main thread once doInBackground returns, which also happens after a
            // caught save failure.
            listener.onSuccess()
        }
    }

    companion object {
        private const val TAG = "MedicationDetails"
    }
}
