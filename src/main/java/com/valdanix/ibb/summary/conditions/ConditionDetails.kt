/*
 * Shows one deduplicated condition, chosen by an index passed in the launching intent, as a list
 * of its duplicate entries, and lets the user delete them. onCreate looks the condition up in the
 * data manager's deduplicated list and builds the adapter, which calls back into onDelete.
 * onDelete removes the entry in memory and from the self-entered manager, then starts a background
 * task that stores the self-entered data and saves the deduplicated list, cancelling the progress
 * indicator from the task's callbacks. A back press posts a change event when no duplicates
 * remain.
 */
package com.valdanix.ibb.summary.conditions

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.events.DedupedConditionsChangedEvent
import com.valdanix.ibb.models.Condition
import com.valdanix.ibb.models.DeduplicatedCondition
import com.valdanix.ibb.summary.listeners.ConditionDeleteListener
import com.valdanix.ibb.widgets.Decorator
import org.greenrobot.eventbus.EventBus

/**
 * Condition [Activity] implementation for detailed view of conditions.
 */
class ConditionDetails : BaseActivity(), ConditionDeleteListener {
    /**
     * Stays null only when the intent carried no index; onCreate then returns before the adapter
     * and the back callback are set up.
     */
    private var deduplicatedCondition: DeduplicatedCondition? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var adapter: ConditionDetailsAdapter? = null
    /**
     * Read from the "self_entered" extra, defaulting to false, and handed to the adapter.
     */
    private var selfEntered = false
    private lateinit var api: Api

    /**
     * Registered only once a condition has been loaded. When every duplicate has been deleted it
     * posts DedupedConditionsChangedEvent on the default EventBus before finishing; otherwise it
     * just finishes.
     */
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (deduplicatedCondition!!.duplicates.size == 0) {
                EventBus.getDefault().post(DedupedConditionsChangedEvent())
            }

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ViewDataBinding>(
            this,
            R.layout.conditions_detail
        )
        recyclerView = findViewById<View>(R.id.recycler_view) as RecyclerView?
        layoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = layoutManager

        api = (application as TheApplication).api

        // -1 marks a missing extra. Any other value is a position in the deduplicated list, e.g. 2
        // selects the third entry.
        val index = intent.getIntExtra("key_data", -1)

        if (index == -1) {
            // no condition index passed, nothing to show
            return
        }

        val dedups = api.dataManager.deduplicatedConditions
        // There is no bounds or null check, so the list must exist and the index must fall inside
        // it.
        deduplicatedCondition = dedups!![index]
        selfEntered = intent.getBooleanExtra("self_entered", false)
        createAdapter()

        // The callback is tied to this activity's lifecycle, so it is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onResume() {
        super.onResume()
        handleResume()
    }

    private fun handleResume() {
        // Runs on every resume, so the toolbar is set up again each time the activity comes back
        // to the foreground.
        setupActionBar()
    }

    private fun setupActionBar() {
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setTitle(R.string.condition_detail)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        val id = item.itemId
        // The up arrow enabled in setupActionBar finishes directly and does not go through the
        // back callback, so no change event is posted on this path.
        result = if (id == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
        return result
    }

    private fun createAdapter() {
        // The adapter gets the deduplicated condition that onDelete edits, and gets this activity
        // as the delete listener.
        adapter = ConditionDetailsAdapter(
            api, this,
            deduplicatedCondition, selfEntered, this
        )
        val decorator =
            Decorator(this, R.drawable.decorator_separator_medications)
        recyclerView!!.addItemDecoration(decorator)
        recyclerView!!.adapter = adapter
    }

    /**
     * The adapter calls this with the stored condition, the child entry to drop and the adapter
     * row it occupied.
     */
    override fun onDelete(
        localCondition: Condition, childDeduplicatedCondition: DeduplicatedCondition,
        row: Int
    ) {

        Log.d(TAG, "onDelete: ")

        // This progress indicator is cancelled by the save task's listener callbacks.
        showProgress()

        // remove the entry from the deduplicated condition and from the self-entered manager
        deduplicatedCondition!!.duplicates.remove(childDeduplicatedCondition)

        // The deletion happens in memory here; the stores are written later by the background
        // task.
        val selfEnteredManager = api.dataManager.selfEnteredManager
        selfEnteredManager!!.deleteCondition(localCondition)

        // The adapter has already taken the row out of its list, so the list is told now, before
        // the save runs.
        adapter!!.notifyItemRemoved(row)
        saveDeduplicatedConditions(api, row)
    }

    interface LocalListener {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * The listener only cancels the progress indicator and logs the result.
     */
    fun saveDeduplicatedConditions(api: Api, row: Int) {
        SaveDedupedConditionAsyncTask(
            api, object : LocalListener {
                override fun onSuccess() {
                    Log.d(TAG, "onSuccess: ")
                    cancelProgress()
                }

                override fun onFailure() {
                    Log.d(TAG, "onFailure: ")
                    cancelProgress()
                }
            }).execute()

    }

    /**
     * A nested class rather than an inner one, so it reaches the activity only through the
     * listener it is given.
     */
    private class SaveDedupedConditionAsyncTask(
        private val api: Api,
        private val listener: LocalListener
    ) : AsyncTask<Void, Void, Void>() {

        /**
         * Runs on the main thread after doInBackground returns and calls onSuccess whether or not
         * the save threw.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)

            listener.onSuccess()
        }

        /**
         * Stores the self-entered data with the api's AES encrypter first, then saves the whole
         * deduplicated list. An exception from the save is logged and reported through onFailure
         * on this background thread.
         */
        override fun doInBackground(vararg params: Void): Void? {

            Log.d(TAG, "doInBackground: save deduped meds")

            val selfEnteredManager = api.dataManager
                .selfEnteredManager
            val aesEncrypter = api.aesEncrypter
            selfEnteredManager!!.store(aesEncrypter)

            val conditions = api.dataManager.deduplicatedConditions

            try {
                api.conditionsApi.saveEncryptedDeduplicatedConditions(conditions)
            } catch (e: Exception) {
                Log.d(TAG, "doInBackground: " + e.message)
                listener.onFailure()
            }

            return null
        }
    }

    companion object {

        private const val TAG = "ConditionDetails"
    }
}
