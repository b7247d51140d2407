/*
 * Asks the user for a record name in a dialog and passes a cleaned-up name to a Listener supplied
 * by the caller. onCreate sets the style and fetches the Api from the application, and
 * onCreateView connects the save and cancel buttons. Each button calls the listener and then
 * dismisses the dialog. Save requires at least three characters after trimming and replaces spaces
 * with underscores.
 */
package com.valdanix.ibb.my_records;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MyRecordsFileNameDialog extends DialogFragment {
    private static final String TAG = MyRecordsFileNameDialog.class.getSimpleName();
    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");
    private boolean nameField;
    private Api api;
    private Listener listener;

    /**
     * Save and cancel callbacks; closing the dialog by touching outside it or pressing back calls
     * neither one.
     */
    public interface Listener {
        void onSaveRequested(final String name);
        void onUserCancels();
    }

    public static MyRecordsFileNameDialog newInstance() {
        MyRecordsFileNameDialog result = new MyRecordsFileNameDialog();
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        // Casts the hosting activity's Application to TheApplication, so the dialog must be
        // attached to an activity of this app when it is created.
        api = ((TheApplication)getActivity().getApplication()).getApi();
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        // The window feature must be requested before the dialog's content is set, which happens
        // after onCreateDialog returns.
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.my_records_enter_name_dialog, null);

        View root = result.findViewById(R.id.root);
        EditText nameTv = root.findViewById(R.id.name_tv);
        TextView errorTv = root.findViewById(R.id.name_error_tv);
        Button saveBtn, cancelBtn;

        saveBtn = root.findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: input "  my x ray " trims to "my x ray" (8 characters), passes the
                // check and becomes "my_x_ray"; input " ab " trims to "ab" and shows the error
                // instead.
                String name = nameTv.getText().toString().trim();
                if (name.length() < 3) {
                    errorTv.setVisibility(View.VISIBLE);
                    errorTv.setText(getResources().getString(R.string.photo_name_less_than_3));
                    return;
                }
                // Only plain spaces are replaced; tabs and other whitespace inside the name are
                // kept.
                String fileName = name.replaceAll(" ", "_");
                // setListener must have been called before either button is tapped, because both
                // buttons call the listener directly.
                listener.onSaveRequested(fileName);
                dismiss();
            }
        });

        cancelBtn = root.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUserCancels();
                dismiss();
            }
        });

        getDialog().setTitle(null);
        // A touch outside cancels the dialog without calling onUserCancels.
        getDialog().setCanceledOnTouchOutside(true);

        return result;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    /**
     * Forwards the name as given, without the length check or space replacement that the save
     * button applies.
     */
    private void renameFile(String name) {
        listener.onSaveRequested(name);
        Log.d(TAG, "saveData");
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
