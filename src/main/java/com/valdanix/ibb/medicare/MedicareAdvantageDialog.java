/*
 * Shows a dialog with no title bar whose only action is a tappable container. Tapping it records
 * the acknowledgment through the Api's shared-preferences helper, notifies the registered listener
 * and closes the dialog. The Api is fetched in onCreate for the click handler to use later, and
 * the window is sized to its content each time the fragment starts.
 */
package com.valdanix.ibb.medicare;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;

/*
 * File Description:
 *   Dialog the user acknowledges to confirm the Medicare Advantage notice.
 * */
public class MedicareAdvantageDialog extends DialogFragment {

    private final static String TAG = MedicareAdvantageDialog.class.getSimpleName();

    /**
     * Assigned only in onStart; the local variable of the same name in onCreateDialog does not set
     * it.
     */
    private Dialog dialog;
    private Api api;
    private Listener listener;

    public static MedicareAdvantageDialog newInstance() {
        MedicareAdvantageDialog fragment = new MedicareAdvantageDialog();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The fragment must be attached to an activity whose application is a TheApplication, or
        // the cast throws ClassCastException.
        api = ((TheApplication)getActivity().getApplication()).getApi();

        // Back press can close the dialog without the click handler running, so nothing is stored
        // and the listener is not called in that case.
        setCancelable(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        dialog = getDialog();
        // getDialog() is null when the fragment is not being shown as a dialog, and sizing is
        // skipped then.
        if (dialog == null || dialog.getWindow() == null)
            return;
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.medicare_advantage_dialog, null);

        ViewGroup continueLayout = rootView.findViewById(R.id.update_container);
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.getSharedPreferencesUtils().setMedicareAdvantageAcknowledged();
                // setListener must have been called before the tap, because there is no null check
                // here. The acknowledgment is already stored by the time the listener runs.
                listener.onAcknowledge();
                dismiss();
            }
        });

        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }

        return rootView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
    public interface Listener {
        void onAcknowledge();
    }
}
