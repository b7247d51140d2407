/*
 * Shows a three-button dialog about Medicare records and deletes those records in the background
 * when the user agrees.
 */
package com.valdanix.ibb

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valdanix.ibb.api.Api
import org.jetbrains.anko.doAsync

class KotlinUtils constructor(var activity: AppCompatActivity, var api: Api) {

    fun showMedicareDataBreachDialog(message: String) { // Create dialog
        val alertDialog = AlertDialog.Builder(activity).create()
        // Setting Dialog Title
        alertDialog.setTitle("Alert!")
        // Setting Dialog Message
        alertDialog.setMessage(message)

        // Setting Yes Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes") { dialog, which ->
            deleteMedicareRecords()
            // Yes and No both record that the dialog was shown; Remind me later records nothing
            // and leaves that flag unset.
            api.sharedPreferencesUtils.setMedicareDataBreachShown()
            dialog.dismiss()
        }
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No") { dialog, which ->
            api.sharedPreferencesUtils.setMedicareDataBreachShown()
        }

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Remind me later") { dialog, which -> //do nothing
        }

        // Showing Alert Message
        alertDialog.show()
    }

    fun deleteMedicareRecords() {
        // doAsync runs the deletion off the main thread; nothing here waits for it or reports its
        // result.
        activity.doAsync {
            api.medicareApi.deleteMedicareRecords()
        }

    }
}
