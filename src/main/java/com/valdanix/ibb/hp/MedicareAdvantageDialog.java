/*
 * Shows a title-less, cancelable dialog asking the user to acknowledge a Medicare Advantage
 * notice. Tapping the update area saves the acknowledgement in shared preferences, tells the
 * listener, and closes the dialog. onCreate fetches the Api from the application before the view
 * is built. setListener must be called before the tap, since the click handler calls the listener
 * directly.
 */
package com.valdanix.ibb.hp;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;

public class MedicareAdvantageDialog extends DialogFragment {
    private static final String TAG = MedicareAdvantageDialog.class.getSimpleName();
    private Api api;
    private Dialog dialog;
    private Listener listener;

    public static MedicareAdvantageDialog newInstance() {
        return new MedicareAdvantageDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TheApplication mApplication = (TheApplication) getActivity().getApplication();
        api = mApplication.getApi();
        setCancelable(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists here, after onCreateDialog has run, so its window can be sized to wrap
        // its content.
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.medicare_advantage_dialog, null);
        ViewGroup updateContainer = rootView.findViewById(R.id.update_container);
        updateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The acknowledgement is stored before the listener is told, so the listener can
                // already read it from preferences.
                api.getSharedPreferencesUtils().setMedicareAdvantageAcknowledged();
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
