/*
 * Lets the user type free-text side effects in a dialog, prefilled from the "key_data" string
 * argument, and reports the result through a Listener. The OK button is enabled only while the
 * field holds text, and pressing it passes the trimmed text to onSaveRequested before dismissing.
 * Every dismissal, whether by OK, cancel, back or an outside touch, ends in onDismiss, which calls
 * onCancel. So after OK the listener gets onSaveRequested first and then onCancel. setListener
 * must be called before the dialog can be dismissed, because both callbacks call the listener
 * directly.
 */
package com.valdanix.ibb.summary.dialogs;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;

public class MedicationSelfEnteredSideEffectsDialog extends DialogFragment {
    private static final String TAG = MedicationSelfEnteredSideEffectsDialog.class.getSimpleName();
    private EditText sideEffectField;
    private Listener listener;
    private Api api;

    public static MedicationSelfEnteredSideEffectsDialog newInstance() {
        return new MedicationSelfEnteredSideEffectsDialog();
    }

    public MedicationSelfEnteredSideEffectsDialog() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.SummaryDialog);
        final Application application = getActivity().getApplication();
        api = ((TheApplication) application).getApi();
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // getArguments() is dereferenced directly, so the caller must supply an arguments bundle.
        // A missing or empty "key_data" leaves the field blank and the OK button in its layout
        // state.
        final String data = arguments.getString("key_data");
        final View view = inflater.inflate(R.layout.medication_self_enter_side_effects_dialog, null);
        final View root = view.findViewById(R.id.root);

        sideEffectField = root.findViewById(R.id.side_effect_et);

        if (!TextUtils.isEmpty(data)) {
            sideEffectField.setText(data);
            // Moves the cursor to the end of the prefilled text so typing appends to it.
            sideEffectField.setSelection(sideEffectField.getText().length());
            root.findViewById(R.id.ok).setEnabled(true);
        }

        sideEffectField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character counts here, including spaces, so "  " enables OK even though the
                // click handler then trims it and passes "" to the listener.
                if (s.length() == 0) {
                    (root.findViewById(R.id.ok)).setEnabled(false);
                } else {
                    (root.findViewById(R.id.ok)).setEnabled(true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        root.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = sideEffectField.getText().toString().trim();
                saveData(text);
                // dismiss() leads to onDismiss, so onCancel follows the save callback.
                dismiss();
            }
        });
        root.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal path, including after a save.
        listener.onCancel();
    }

    private void saveData(String text) {
        listener.onSaveRequested(text);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSaveRequested(String text);
        void onCancel();
    }
}
