/*
 * A dialog fragment that shows the TRICARE instructions layout without a title bar, sized to its
 * content. The back button closes it, but a touch outside does not. Tapping the continue area
 * first dismisses the dialog and then calls `Listener.onAcknowledge`, so the caller creates it
 * with `newInstance`, registers its listener with `setListener`, and then shows it.
 */
package com.valdanix.ibb.tricare;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;

/*
 * File Description:
 *   Explains how to download the record from TRICARE Online; on acknowledge the caller opens the
 *   TRICARE Online site.
 * */
public class TricareInstructionsDialog extends DialogFragment {

    private final static String TAG = TricareInstructionsDialog.class.getSimpleName();

    /**
     * When this is null, tapping continue only dismisses the dialog.
     */
    private Listener listener;

    public static TricareInstructionsDialog newInstance() {
        TricareInstructionsDialog fragment = new TricareInstructionsDialog();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows the back button to close the dialog. Closing on an outside touch is turned off
        // separately in `onStart`.
        setCancelable(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Returns without sizing when the fragment has no dialog or the dialog has no window yet.
        if (dialog == null || dialog.getWindow() == null)
            return;
        // Sizes the window to the inflated content, because the root view is inflated without a
        // parent and its own XML layout size is ignored.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before any content is added to the window. DialogFragment sets its content only
        // after `onCreateDialog` returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null as the parent discards the root's layout parameters, which leaves the
        // sizing to the window.
        View rootView = inflater.inflate(R.layout.tricare_instructions_dialog, null);

        ViewGroup continueLayout = rootView.findViewById(R.id.continue_container);
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so the dialog is already closing when the caller
                // opens the site.
                dismiss();
                if (listener != null) {
                    listener.onAcknowledge();
                }
            }
        });

        return rootView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onAcknowledge();
    }
}
