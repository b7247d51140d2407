/*
 * Shows a non-cancelable alert dialog hosting an inflated progress layout with a message and a
 * cancel control, and lets the caller change the message or dismiss it. The layout is inflated
 * once per instance and reused across show calls. show detaches it from any earlier parent and
 * stores the dialog, which update and cancel check so they do nothing after dismissal or while the
 * activity finishes.
 */
package com.valdanix.ibb.refresh.authorize

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdanix.iBlueButton.R
import org.jetbrains.anko.alert

class ProgressWithMessageUpdate(val activity: AppCompatActivity, val root: ViewGroup) {
    interface CancelListener {
        fun onProgressCancelled()
    }

    private val inflater = LayoutInflater.from(activity)
    private val view = inflater.inflate(R.layout.progress_dialog, root, false)

    private var dialogInterface: DialogInterface? = null

    fun show(message: String?, listener: CancelListener) {
        val cancelTv = view.findViewById<View>(R.id.cancel)
        val messageTv = view.findViewById<TextView>(R.id.message_tv)

        cancelTv.apply {
            this.setOnClickListener {
                // Tapping cancel only notifies the listener; the dialog stays up until cancel() is
                // called.
                listener.onProgressCancelled()
            }
            visibility = View.VISIBLE
        }

        messageTv.text = message
        (view.parent as? ViewGroup)?.removeView(view)

        dialogInterface = activity.alert {
            // Back presses and outside taps cannot dismiss the dialog.
            isCancelable = false
            customView = view
        }.show()
    }

    fun update(message: String) {
        // The work is posted to the UI thread, so update can be called from background threads.
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            if (dialogInterface == null) return@runOnUiThread
            val view = view
            view ?: return@runOnUiThread
            (view.findViewById<TextView>(R.id.message_tv)).text = message
        }
    }

    fun cancel() {
        if (!activity.isFinishing && dialogInterface != null) {
            val dialogInterface = dialogInterface
            dialogInterface?.dismiss()
        }

        // This is cleared even while the activity is finishing, so later update calls become
        // no-ops.
        this.dialogInterface = null
    }


}
