/*
 * Lets the user enter, save or clear a self-entered systolic and diastolic blood pressure reading
 * in a dialog. onActivityCreated takes the Api from the application object. onCreateView prefills
 * the two fields from a parcelable passed under "key_data" and wires the buttons. Saving runs
 * validEntries first, then saveData writes the reading both into the data manager and as JSON into
 * shared preferences. Delete stores a no-argument reading the same way. Each path out dismisses
 * the dialog before it reports to the Listener.
 */
package com.valdanix.ibb.summary.lab_results.vital_signs.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.valdanix.iBlueButton.R
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.models.SelfEnteredBloodPressure

class BloodPressureSelfEnteredDialog : DialogFragment() {

    /**
     * Set in onActivityCreated; saveData and deleteData both use it, so they depend on that
     * callback having run.
     */
    private lateinit var api: Api
    private var bloodPressure: SelfEnteredBloodPressure? = null
    /**
     * True only when the field was prefilled with a non-empty value, and set back to false by the
     * field's TextWatcher once the field is emptied.
     */
    private var systolicField: Boolean = false
    private var diastolicField: Boolean = false
    /**
     * Must be supplied through setListener before any button is pressed, because reading an unset
     * lateinit property throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: Listener

    /**
     * Returns a fresh dialog, not this one, so arguments and the listener must be set on the
     * returned instance.
     */
    fun newInstance() = BloodPressureSelfEnteredDialog()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        api = (activity?.application as TheApplication).api
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog)
        isCancelable = true
    }

    override fun onCreateDialog(savedInstance: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstance)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments
        if (args != null) {
            // Without arguments bloodPressure stays null, and both fields open empty.
            bloodPressure = args.getParcelable<SelfEnteredBloodPressure>("key_data")
        }

        val view = inflater.inflate(R.layout.blood_pressure_self_enter_dialog, null)
        val root: View = view.findViewById(R.id.root)

        val systolicEditText = root.findViewById<EditText>(R.id.systolic_et)
        val diastolicEditText = root.findViewById<EditText>(R.id.diastolic_et)
        val saveButton = root.findViewById<ImageView>(R.id.save_iv)
        val cancelButton = root.findViewById<ImageView>(R.id.cancel_iv)
        val deleteButton = root.findViewById<ImageView>(R.id.delete_iv)

        if (bloodPressure != null) {
            systolicField = false
            // Only non-empty values are copied in, and setSelection moves the cursor after the
            // prefilled text so typing appends to it.
            if (bloodPressure!!.systolic.isNotEmpty()) {
                systolicField = true
                systolicEditText.setText(bloodPressure!!.systolic)
                systolicEditText.setSelection(systolicEditText.text.length)
            }
            diastolicField = false
            if (bloodPressure!!.diastolic.isNotEmpty()) {
                diastolicField = true
                diastolicEditText.setText(bloodPressure!!.diastolic)
                diastolicEditText.setSelection(diastolicEditText.text.length)
            }
        }

        saveButton.isClickable = true
        systolicEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Typing never sets the flag back to true; only an empty field changes it.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    systolicField = false
                }
            }
        })

        diastolicEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    diastolicField = false
                }
            }
        })

        saveButton.setOnClickListener {
            val diastolic: String = diastolicEditText.text.toString()
            val systolic: String = systolicEditText.text.toString()
            // Validation runs before saving and its result is passed along; on failure
            // validEntries has already shown a toast, and saveData then returns without storing
            // anything.
            saveData(diastolic, systolic, validEntries(root))
        }

        cancelButton.setOnClickListener {
            onDismiss()
        }

        // The current text is used only to refuse a delete when both fields are empty.
        deleteButton.setOnClickListener {
            val diastolic: String = diastolicEditText.text.toString()
            val systolic: String = systolicEditText.text.toString()
            deleteData(diastolic, systolic)
        }

        dialog?.setTitle(null)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        return view
    }

    /**
     * Looks the two fields up again under root and applies the checks in order; the first one that
     * fails shows its toast and returns false. For example, "abc"/"80" fails the numeric check,
     * 170/90 fails "Systolic too high", and 120/80 passes every check.
     */
    private fun validEntries(root: View): Boolean {
        val systolicEditText = root.findViewById<EditText>(R.id.systolic_et)
        val diastolicEditText = root.findViewById<EditText>(R.id.diastolic_et)
        val diastolic: String = diastolicEditText.text.toString()
        val systolic: String = systolicEditText.text.toString()

        if (diastolic.toDoubleOrNull() == null || systolic.toDoubleOrNull() == null) {
            Toast.makeText(context, "Please enter values for both Systolic and Diastolic", Toast.LENGTH_SHORT).show()
            return false
        }

        // Comes before the single checks so that a reading failing both, such as 160/50, gets one
        // combined message.
        if (systolic.toDouble() > 150 && diastolic.toDouble() < 60) {
            Toast.makeText(context, "Systolic too high and diastolic too low", Toast.LENGTH_SHORT).show()
            return false
        }

        if (systolic.toDouble() > 150) {
            Toast.makeText(context, "Systolic too high", Toast.LENGTH_SHORT).show()
            return false
        }

        if (diastolic.toDouble() < 60) {
            Toast.makeText(context, "Diastolic too low", Toast.LENGTH_SHORT).show()
            return false
        }

        // Equal values are not caught here; 100/100 gets through and then fails the ratio check
        // with 1.0.
        if (systolic.toDouble() < diastolic.toDouble()) {
            Toast.makeText(context, "Systolic needs to be greater than Diastolic", Toast.LENGTH_SHORT).show()
            return false
        }

        val ratio = systolic.toDouble() / diastolic.toDouble()

        // The bound is inclusive: 120/80 gives 1.5 and passes, while 130/100 gives exactly 1.3 and
        // is rejected.
        if (ratio <= 1.3) {
            Toast.makeText(context, "Systolic to diastolic ratio too low", Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    private fun onDismiss() {
        dismissDialog()
        listener.onCancel()
    }

    /**
     * The order is to build the reading, store it in memory and in preferences, dismiss the
     * dialog, and only then tell the listener.
     */
    private fun saveData(diastolic: String, systolic: String, validEntry: Boolean) {
        if (!validEntry) {
            return
        }

        val selfEnteredBloodPressure = SelfEnteredBloodPressure(
            diastolic,
            systolic
        )
        // The in-memory copy and the stored JSON come from the same object, so they hold the same
        // values.
        val json = api.gson.toJson(selfEnteredBloodPressure)
        api.dataManager.bloodPressure = selfEnteredBloodPressure
        api.sharedPreferencesUtils.saveSelfEnteredBloodPressure(json)

        Log.d(TAG, "json output")
        dismissDialog()
        listener.onSaveRequested(diastolic, systolic)
    }

    private fun deleteData(diastolic: String, systolic: String) {
        // A delete goes ahead when only one field has text.
        if (diastolic.isEmpty() && systolic.isEmpty()) {
            Toast.makeText(context, "Nothing to delete", Toast.LENGTH_SHORT).show()
            return
        }

        // A no-argument reading replaces the stored one in both the data manager and preferences.
        val selfEnteredBloodPressure = SelfEnteredBloodPressure()
        val json = api.gson.toJson(selfEnteredBloodPressure)
        api.dataManager.bloodPressure = selfEnteredBloodPressure
        api.sharedPreferencesUtils.saveSelfEnteredBloodPressure(json)

        Log.d(TAG, "json output")
        dismissDialog()
        listener.onDelete()
    }

    /**
     * Calls dismiss only while the fragment holds a Dialog.
     */
    private fun dismissDialog() {
        if (dialog != null) {
            dismiss()
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    interface Listener {
        fun onCancel()
        fun onSaveRequested(diastolic: String, systolic: String)
        fun onDelete()
    }

    companion object {
        private const val TAG = "BloodPressureSelfEnteredDialog"
    }
}
