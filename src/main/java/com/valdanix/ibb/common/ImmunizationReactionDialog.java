/*
 * Dialog fragment that collects a free-text immunization reaction and hands it to the caller's
 * Listener. Typing any character enables Save, and Save passes the text to onDataChanged and then
 * dismisses. Dismissing by other means also saves when the text is longer than 3 characters,
 * unless the dismissal comes from a configuration change or from state already being saved.
 * setListener must be called before either save path can run.
 */
package com.valdanix.ibb.common;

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

import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;

/*
 * Dialog for entering an immunization reaction.
 */
public class ImmunizationReactionDialog extends DialogFragment {

    private static final String TAG = "TheAllergyDialog";

    private Api api;

    /**
     * No arguments bundle is attached, so getArguments returns null for instances made here.
     */
    public static ImmunizationReactionDialog newInstance() {
        ImmunizationReactionDialog f = new ImmunizationReactionDialog();
        return f;
    }

    /**
     * saveData calls this without a null check, so it must be set before the dialog is shown.
     */
    private Listener listener;

    public interface Listener {

        public void onDataChanged(String reaction);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title style, the window feature in onCreateDialog and setTitle(null) together
        // keep any title bar off the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);

        api = ((TheApplication) getActivity().getApplication()).getApi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return d;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments();

        final View view = inflater.inflate(R.layout.side_effect_dialog, container);

        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });


        //enable save only when a reaction is entered
        ((EditText)view.findViewById(R.id.reaction)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character, even a space, enables Save, whereas the dismiss path below only
                // saves text longer than 3 characters.
                if (s.toString().length() > 0) {
                    getView().findViewById(R.id.save).setEnabled(true);
                } else {
                    getView().findViewById(R.id.save).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        bindView(view);

        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);

        return view;
    }

    private void bindView(View view) {
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Reads the text before deciding, so the view must still exist when the dismissal arrives.
        EditText reation = (EditText) getView().findViewById(R.id.reaction);
        String reactionTXT = reation.getText().toString();
        // A non-empty reaction longer than 3 characters is saved on dismiss; otherwise the
        // dialog is just dismissed.
        if (getActivity() != null && getActivity().isChangingConfigurations() || isStateSaved()) {
            super.onDismiss(dialog);
        } else if(!TextUtils.isEmpty(reactionTXT) && reactionTXT.length() > 3) {
            // saveData reports the text and dismisses the fragment itself.
            saveData();
        } else {
            dismiss();
        }
    }

    /**
     * Reports the raw, untrimmed text with no length check, as used by the Save button, then
     * dismisses.
     */
    private void saveData() {


        EditText reation = (EditText) getView().findViewById(R.id.reaction);
        String reactionTXT = reation.getText().toString();

        listener.onDataChanged(reactionTXT);
        dismiss();
    }
}
