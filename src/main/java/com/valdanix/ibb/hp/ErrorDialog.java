package com.valdanix.ibb.hp;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;

/**
 * Helper class that displays an error message.
 */
public class ErrorDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Argument keys for the Bundle passed in with setArguments.
     */
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    /**
     * Requires arguments to be set, otherwise bundle is null and getString throws. A missing title
     * shows "Error", and a missing message shows empty text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // No attachToRoot flag is passed, so the view attaches to container when container is
        // non-null.
        View v = inflater.inflate(R.layout.error_dialog,container);
        TextView titleView = (TextView) v.findViewById(R.id.title);
        TextView errorText = (TextView) v.findViewById(R.id.message);
        Button ok = (Button) v.findViewById(R.id.ok);
        String title = bundle.getString(TITLE);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText("Error");
        }
        String message = bundle.getString(MESSAGE);
        if (message != null) {
            errorText.setText(message);
        } else {
            errorText.setText("");
        }

        getDialog().setTitle(null);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

    // react to checkbox being clicked
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Log.w("on click","clicked:" + b);
    }

    // react to the dialog close button
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
