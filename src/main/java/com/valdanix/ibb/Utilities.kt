/*
 * Groups helpers that work through one Context: reading an asset file as text, mapping a
 * coding-system string to a short standard name, showing and closing modal dialogs, and
 * normalizing date strings to midnight of their calendar date. The dialog helpers share the
 * dialogInterface field. showOKDialog and every showProgress overload store the dialog they open
 * there, and cancelProgress or the OK button dismisses it and clears the field. Each show call
 * overwrites the field, so only the most recently shown dialog can be closed through this class.
 * createProgressDialog and checkDate reuse the same layout and date logic but keep no state.
 */
package com.valdanix.ibb

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.iBlueButton.R
import org.jetbrains.anko.alert
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.io.IOException

class Utilities(var context: Context) {
    /**
     * Handle of the last dialog shown by this instance; null when none has been shown or after it
     * has been dismissed.
     */
    private var dialogInterface: DialogInterface? = null

    /**
     * Reads the whole asset at path as UTF-8 text, the default charset of bufferedReader; a
     * missing asset makes open throw IOException, which reaches the caller.
     */
    @Throws(IOException::class)
    fun getJson(path: String): String {
        val manager = context.resources.assets

        // use closes the reader even when readText throws or the block returns early.
        manager.open(path).bufferedReader().use {
            return it.readText()
        }
    }

    /**
     * Matching is case-insensitive substring search, tested in this order, and the first hit wins.
     * Order matters: "ndc_trunc" contains "ndc", so it is tested before "ndc". Likewise anything
     * containing "use_text" never reaches "text". Null or unmatched input returns null.
     */
    fun getStandard(system: String?): String? {
        var standard: String? = null
        // The is-check also smart-casts system to a non-null value for the contains calls below.
        if (system is CharSequence) {

                if (system.contains("cvx", true)) {
                standard = "cvx"
            } else if (system.contains("snomed", true)) {
                standard = "snomed"
            } else if (system.contains("acode", true)) {
                standard = "acode"
            } else if (system.contains("icd10", true)) {
                standard = "icd10"
            } else if (system.contains("icd9", true)) {
                standard = "icd9"
            } else if (system.contains("rxnorm", true)) {
                standard = "rxnorm"
            } else if (system.contains("ndc_trunc", true)) {
                standard = "ndc_trunc"
            } else if (system.contains("ndc", true)) {
                standard = "ndc"
            } else if (system.contains("use_text", true)) {
                standard = "use_text"
            } else if (system.contains("hx", true)) {
                standard = "hx"
            } else if (system.contains("text", true)) {
                standard = "text"
            } else if (system.contains("hcpcs", true)) {
                standard = "hcpcs"
            }
        }
        return standard
    }

    /**
     * Shows a non-cancelable message dialog whose OK button dismisses it through dismissDialog,
     * then recolors that button.
     */
    fun showOKDialog(message: String, title: String) {
        val ad = context.alert(message, title) {
            isCancelable = false
            context.setTheme(R.style.AlertDialogCustom)
            positiveButton("OK") {
                dismissDialog()
            }
        }.show() as AlertDialog
        // getButton only returns the button once the dialog has been shown, so the color is
        // applied after show().
        val posButton = ad.getButton(AlertDialog.BUTTON_POSITIVE)
        posButton.setTextColor(ContextCompat.getColor(ad.context, R.color.alert_text_color))
        dialogInterface = ad
    }

    fun showProgress(title: String, message: String, color: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        val titleTV = view.findViewById<TextView>(R.id.title_tv)
        val messageTV = view.findViewById<TextView>(R.id.message_tv)

        // color is a color resource id, resolved to an actual color before it is applied to both
        // texts.
        titleTV.setTextColor(ContextCompat.getColor(context, color))
        messageTV.setTextColor(ContextCompat.getColor(context, color))

        // The title view is made visible explicitly; the message-only overload does not, so there
        // the title keeps the layout's own visibility.
        titleTV.visibility = View.VISIBLE
        titleTV.text = title
        messageTV.text = message
        // With isCancelable false, back presses and outside touches do not close it, so it stays
        // until cancelProgress is called.
        dialogInterface = context.alert {
            isCancelable = false
            customView = view
        }.show()
    }

    fun showProgress(title: Int, message: String, color: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        val titleTV = view.findViewById<TextView>(R.id.title_tv)
        val messageTV = view.findViewById<TextView>(R.id.message_tv)

        titleTV.setTextColor(ContextCompat.getColor(context, color))
        messageTV.setTextColor(ContextCompat.getColor(context, color))

        titleTV.visibility = View.VISIBLE
        titleTV.text = context.getString(title)
        messageTV.text = message
        dialogInterface = context.alert {
            isCancelable = false
            customView = view
        }.show()
    }

    fun showProgress(title: Int, message: Int, color: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        val titleTV = view.findViewById<TextView>(R.id.title_tv)
        val messageTV = view.findViewById<TextView>(R.id.message_tv)

        titleTV.setTextColor(ContextCompat.getColor(context, color))
        messageTV.setTextColor(ContextCompat.getColor(context, color))

        titleTV.visibility = View.VISIBLE
        titleTV.text = context.getString(title)
        // getText keeps any styling in the string resource, whereas the title goes through
        // getString as plain text.
        messageTV.text = context.getText(message)
        dialogInterface = context.alert {
            isCancelable = false
            customView = view
        }.show()
    }

    /**
     * Message-only variant: title_tv is left untouched and no color is applied.
     */
    fun showProgress(message: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        view.findViewById<TextView>(R.id.message_tv).text = message
        dialogInterface = context.alert {
            isCancelable = false
            customView = view
        }.show()
    }

    fun showProgress(title: String, message: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        val titleTV = view.findViewById<TextView>(R.id.title_tv)
        val messageTV = view.findViewById<TextView>(R.id.message_tv)

        titleTV.visibility = View.VISIBLE
        titleTV.text = title
        messageTV.text = message
        dialogInterface = context.alert {
            isCancelable = false
            customView = view
        }.show()
    }

    fun showProgress(title: Int, message: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        val titleTV = view.findViewById<TextView>(R.id.title_tv)
        val messageTV = view.findViewById<TextView>(R.id.message_tv)

        titleTV.visibility = View.VISIBLE
        titleTV.text = context.getString(title)
        messageTV.text = message
        dialogInterface = context.alert {
            isCancelable = false
            customView = view
        }.show()
    }

    fun showProgress(title: Int, message: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        val titleTV = view.findViewById<TextView>(R.id.title_tv)
        val messageTV = view.findViewById<TextView>(R.id.message_tv)

        titleTV.visibility = View.VISIBLE
        titleTV.text = context.getString(title)
        messageTV.text = context.getText(message)
        dialogInterface = context.alert {
            isCancelable = false
            customView = view
        }.show()
    }

    /**
     * With no stored dialog this only clears the field; clearing it also keeps a second call from
     * dismissing the same dialog again.
     */
    fun cancelProgress() {
        dialogInterface?.dismiss()
        dialogInterface = null
    }

    /**
     * Same steps as cancelProgress; used as the OK button's action in showOKDialog.
     */
    private fun dismissDialog() {
        dialogInterface?.dismiss()
        dialogInterface = null
    }

    /**
     * Turns an ISO-8601 date or date-time string into midnight of its written calendar date in the
     * default time zone; any string DateTime.parse rejects gives midnight of 1930-01-01 instead.
     */
    fun createDateTime(dateStr: String): DateTime {
        val pattern = "yyyy-MM-dd"
        val dtf = DateTimeFormat.forPattern(pattern)

        // Drop the time of day by printing and re-parsing with the date-only pattern
        var dt: DateTime? = null
        try {
            // Printing uses the offset parsed from the string, so the calendar date is the one written.
            val dateOnly: String = dtf.print(DateTime.parse(dateStr))

            // Example: "2019-03-05T23:30:00-08:00" prints as "2019-03-05" and re-parses to
            // 2019-03-05T00:00 in the default zone, whatever that zone's offset is.
            dt = dtf.parseDateTime(dateOnly)
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "exception=" + e.message)
            dt = dtf.parseDateTime("1930-01-01")   //default
        }

        // dt is assigned on both paths, so the assertion holds unless the fallback parse itself
        // throws.
        return dt!!
    }

    companion object {
        private val TAG = "Utilities"
    }

    /**
     * Builds but does not show a dialog around the progress layout, using the given context rather
     * than the field; the caller owns it and must show and dismiss it, and listener runs when it
     * is cancelled.
     */
    fun createProgressDialog(
        context: Context,
        message: String?,
        listener: DialogInterface.OnCancelListener): androidx.appcompat.app.AlertDialog {
        val progressDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
        val messageTextView = view.findViewById<TextView>(R.id.message_tv)

        // With a null message, the message view keeps the layout's default text.
        if (message != null) {
            messageTextView.text = message
        }


        progressDialogBuilder.setView(view)

        val progressDialog = progressDialogBuilder.create()
        progressDialog.setOnCancelListener(listener)

        return progressDialog
    }

    /**
     * Returns the health object's date normalized by createDateTime, or midnight of 1930-01-01 in
     * the default zone when the date string is empty or parsing throws.
     */
    fun checkDate(healthObject: HealthObject): DateTime {
        var healthObjectDate = DateTime.parse("1930-01-01")
        // Empty dates skip parsing entirely, so they take the default without a log line.
        if (healthObject.date().isNotEmpty()) {
            try {
                healthObjectDate = createDateTime(healthObject.date())
            } catch (e: java.lang.Exception) {
                Log.d(TAG, "checkDate: bad time format ${e.message}")
            }

        }
        return healthObjectDate
    }
}
