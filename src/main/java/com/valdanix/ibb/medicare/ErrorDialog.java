/*
 * Shows a dialog without a window title bar, filled with a title and a message taken from its
 * arguments Bundle under the TITLE and MESSAGE keys. The title defaults to "Error" and the message
 * to an empty string, and the dialog closes when the OK button is pressed.
 */
package com.valdanix.ibb.medicare;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;

@SuppressWarnings("ALL")
public class ErrorDialog extends DialogFragment
        implements CompoundButton.OnCheckedChangeListener,
                   View.OnClickListener {

    public final static String MESSAGE = "message";
    public final static String TITLE   = "title";

    public ErrorDialog() {
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window's own title bar so only the layout's title view shows.
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown, because a null Bundle makes the
        // getString calls throw NullPointerException.
        Bundle   bundle = this.getArguments();
        View     view   = inflater.inflate(R.layout.error_dialog, parent);
        TextView title  = view.findViewById(R.id.title);
        TextView msg    = view.findViewById(R.id.message);

        Button ok = view.findViewById(R.id.ok);



        String titl = bundle.getString(TITLE);
        if (titl != null) { title.setText(titl); }
        else {
            title.setText("Error");
        }
        String mesg = bundle.getString(MESSAGE);
        if (mesg != null) { msg.setText(mesg); }
        else {
            msg.setText("");
        }

        // getDialog() is non-null here because onCreateDialog runs before onCreateView when the
        // fragment is shown as a dialog.
        this.getDialog().setTitle(null);



        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        return view;

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Only logs the new checked state; nothing here changes the dialog.
        Log.w("on click", "clicked:" + b);

    }

    @Override
    public void onClick(View v) {
        // Dismisses the dialog, as the OK button's own listener does.
        this.dismiss();
    }
}
