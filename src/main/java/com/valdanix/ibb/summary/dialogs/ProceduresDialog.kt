/*
 * Shows one procedure's date, name, status and provider in a dialog, with two check boxes for its
 * in-error and private flags. onCreateView reads the row and the procedure from the arguments,
 * fills in the views, sets the boxes from the procedure, and only then attaches change listeners.
 * Those listeners record each box's latest state and mark that box as touched. On dismissal, if
 * either box was touched, saveData copies the touched flags into the procedure and starts
 * ProceduresAsyncTask, whose callbacks report the row to the Listener given through setListener.
 */
package com.valdanix.ibb.summary.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.HxProcedure
import com.valdanix.ibb.summary.async_tasks.ProceduresAsyncTask
import com.valdanix.ibb.util.Utils

class ProceduresDialog : DialogFragment() {

    private lateinit var listener: Listener
    /**
     * Becomes true once the in-error box has been toggled in the current view; inErrorCheckedState
     * holds its latest value.
     */
    private var inError = false
    private var entryPrivate = false
    private var inErrorCheckedState = false
    private var entryPrivateCheckedState = false
    /**
     * The caller's row for this procedure, read from "key_row" and passed back through
     * onDataChanged.
     */
    private var row = 0

    private var hxProcedure: HxProcedure? = null
    private var asyncTask: ProceduresAsyncTask? = null
    private var utils: Utils? = null
    private lateinit var api: Api

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // api is lateinit and set only here, and saveData relies on it when the dialog is
        // dismissed.
        api = (activity?.application as TheApplication).api
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with FEATURE_NO_TITLE in onCreateDialog and setTitle(null) below, this keeps
        // the dialog free of a title bar.
        setStyle(STYLE_NO_TITLE, R.style.SummaryDialog)
        isCancelable = true

        utils = Utils()
    }

    override fun onCreateDialog(savedInstance: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstance)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val args = arguments
        if (args != null) {
            // Without arguments, row stays 0 and hxProcedure stays null, so no fields are filled
            // in and saveData does nothing.
            row = args.getInt("key_row")
            hxProcedure = args
                .getParcelable("key_data")
        }

        if (dialog != null) {
            dialog!!.setTitle(null)
        }

        if (dialog != null) {
            dialog!!.setCanceledOnTouchOutside(true)
        }

        val v = inflater.inflate(R.layout.procedures_dialog, container)
        val inErrorCBox = v.findViewById<View>(R.id.reported_in_error) as CheckBox
        val privateCBox = v.findViewById<View>(R.id.entry_private) as CheckBox
        // The boxes are set before their listeners exist, so this initial state is not counted as
        // a change.
        inErrorCBox.isChecked = false
        privateCBox.isChecked = false

        hxProcedure?.let {
            if (it.inError)
                inErrorCBox.isChecked = true

            if (it.private) {
                privateCBox.isChecked = true
            }
        }

        // Fields that are null or empty keep the layout's default text.
        updateData(v)

        setClickHandlers(v)

        // Clears the touched flags after setup, so only toggles made in this view count.
        inError = false
        entryPrivate = false
        return v
    }

    private fun setClickHandlers(v: View) {

        val inErrorCBox = v.findViewById<View>(R.id.reported_in_error) as CheckBox
        val privateCBox = v.findViewById<View>(R.id.entry_private) as CheckBox

        // Every toggle marks the flag, even one back to the original value. Checking and then
        // unchecking gives inError true with state false, so a save still runs and writes false.
        inErrorCBox.setOnCheckedChangeListener { _, isChecked ->
            inErrorCheckedState = isChecked
            inError = true
        }

        privateCBox.setOnCheckedChangeListener { _, isChecked ->
            entryPrivateCheckedState = isChecked
            entryPrivate = true
        }
    }

    /**
     * Runs on any dismissal, including a cancel by touching outside the dialog.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (hasDataChanged()) {
            saveData()
        }
        // Passing this to the base class makes sure the fragment is removed when the dialog
        // itself is dismissed.
        super.onDismiss(dialog)
    }

    private fun saveData() {

        hxProcedure?.let {

            // Only touched flags are copied; an untouched flag keeps the procedure's current
            // value.
            if (inError) {
                it.inError = inErrorCheckedState
            }

            if (entryPrivate) {
                it.private = entryPrivateCheckedState
            }

            // Both callbacks report the same row, so the caller refreshes whether the save
            // succeeded or failed. Failure is posted to the UI thread, while success is called
            // directly.
            val localListener = object : ProceduresAsyncTask.LocalListener {
                override fun onSuccess() {
                    listener.onDataChanged(row)
                }

                override fun onFailure() {
                    activity?.runOnUiThread { listener.onDataChanged(row) }
                }
            }

            asyncTask =
                ProceduresAsyncTask(
                    api,
                    activity,
                    it,
                    localListener
                ).also { task ->
                    task.saveHxProcedureAsyc()
                }
        }
    }

    private fun updateData(v: View) {
        hxProcedure?.let {
            val dateTv = v.findViewById<View>(R.id.date_tv) as TextView
            val procedureTv = v.findViewById<View>(R.id.procedure_tv) as TextView
            val statusTv = v.findViewById<View>(R.id.status_tv) as TextView
            val providerTv = v.findViewById<View>(R.id.provider_tv) as TextView
            val providerContainer = v.findViewById<View>(R.id.provider_container) as ViewGroup

            val date = it.date
            val procedure = it.name
            val status = it.status

            if (date != null && date.isNotEmpty()) {
                dateTv.text = date
            }
            if (procedure != null && procedure.isNotEmpty()) {
                procedureTv.text = procedure
            }
            if (status != null && status.isNotEmpty()) {
                statusTv.text = status
            }

            val provider = it.provider

            // The whole provider container is hidden when there is no provider.
            if (provider != null) {
                providerContainer.visibility = View.VISIBLE
                providerTv.text = provider.providerName
            } else {
                providerContainer.visibility = View.GONE
            }
        }
    }

    private fun hasDataChanged(): Boolean {
        return inError || entryPrivate
    }

    interface Listener {
        fun onDataChanged(row: Int)
    }

    /**
     * Must be called before a dismissal that saves, because listener is lateinit and is read in
     * the task callbacks.
     */
    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * An instance method, so it can only be called on an existing dialog; it returns a fresh one
     * with no arguments.
     */
    fun newInstance(): ProceduresDialog {
        return ProceduresDialog()
    }
}
