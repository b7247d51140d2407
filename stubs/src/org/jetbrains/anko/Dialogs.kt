/*
 * Stand-in for anko-commons' dialogs (org.jetbrains.anko:anko-commons is not served by Maven
 * Central). Called members only: alert builds an android.app.AlertDialog through
 * android.app.AlertDialog.Builder; indeterminateProgressDialog shows an android.app.ProgressDialog.
 */
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.annotation.StringRes

/** Builds a dialog of type [D]; show() creates and shows it. */
interface AlertBuilder<out D : DialogInterface> {
    var title: CharSequence
    var message: CharSequence
    var isCancelable: Boolean
    var customView: View

    fun positiveButton(buttonText: String, onClicked: (dialog: D) -> Unit)
    fun positiveButton(@StringRes buttonTextResource: Int, onClicked: (dialog: D) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: D) -> Unit)
    fun negativeButton(@StringRes buttonTextResource: Int, onClicked: (dialog: D) -> Unit)

    fun show(): D
}

/** An AlertBuilder backed by android.app.AlertDialog.Builder. */
class AndroidAlertBuilder(ctx: Context) : AlertBuilder<AlertDialog> {
    /**
     * The write-only getters below throw UnsupportedOperationException, while anko's throw
     * AnkoException.
     */
    private val builder = AlertDialog.Builder(ctx)

    // As in anko, the settings are written only: reading one throws.
    override var title: CharSequence
        get() = throw UnsupportedOperationException("title is write-only")
        set(value) { builder.setTitle(value) }

    override var message: CharSequence
        get() = throw UnsupportedOperationException("message is write-only")
        set(value) { builder.setMessage(value) }

    override var isCancelable: Boolean
        get() = throw UnsupportedOperationException("isCancelable is write-only")
        set(value) { builder.setCancelable(value) }

    override var customView: View
        get() = throw UnsupportedOperationException("customView is write-only")
        set(value) { builder.setView(value) }

    override fun positiveButton(buttonText: String, onClicked: (dialog: AlertDialog) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog as AlertDialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: AlertDialog) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog as AlertDialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: AlertDialog) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog as AlertDialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: AlertDialog) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog as AlertDialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

/** An alert with [message] and, when given, [title]; [init] adds buttons and settings. */
fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: AlertBuilder<DialogInterface>.() -> Unit
): AlertBuilder<DialogInterface> {
    return AndroidAlertBuilder(this).apply {
        if (title != null) {
            this.title = title
        }
        this.message = message
        init()
    }
}

/** An alert that [init] sets up entirely. */
fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> {
    return AndroidAlertBuilder(this).apply { init() }
}

/** Shows a spinner progress dialog with [message] and [title]. */
fun Context.indeterminateProgressDialog(message: CharSequence, title: CharSequence): ProgressDialog {
    // Both texts are required here and no init block runs, while anko takes both as optional.
    return ProgressDialog(this).apply {
        isIndeterminate = true
        setProgressStyle(ProgressDialog.STYLE_SPINNER)
        setMessage(message)
        setTitle(title)
        show()
    }
}
