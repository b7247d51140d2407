/*
 * Shows one outpatient visit in a no-title dialog and lets the user flag it as reported in error
 * or private. onCreateView reads the visit and its row from the arguments and keeps a clone of the
 * unedited visit. It builds a provider lookup map for that one visit and fills the views through
 * updateData. The checkbox listeners record whether each box was touched and its last state.
 * onDismiss then either closes quietly or calls saveData, which writes the flags, saves through
 * OutpatientVisitsAsyncTasks, tells the Listener which row changed and closes the dialog.
 */
package com.valdanix.ibb.summary.medical_history.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.OutpatientVisit;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.async_tasks.OutpatientVisitsAsyncTasks;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutpatienVisitsDialog extends DialogFragment {
    @SuppressWarnings("unused")
    private static final String TAG = OutpatienVisitsDialog.class.getSimpleName();

    /**
     * Receives the row index after a save attempt; it must be set through setListener before a
     * save completes, because both save callbacks call it without a null check.
     */
    private Listener listener;
    private Api api;
    private Utils utils;
    private OutpatientVisit outpatientVisit;
    /**
     * Copy of the visit taken before any edits, passed to the save task alongside the edited
     * visit.
     */
    private OutpatientVisit clonedOutpatientVisit;
    private Map<NpiKey, NpiProvider> npiProvidersMap;
    private int row;

    /**
     * True once the user has toggled the in-error box; the box's latest value is kept in
     * inErrorCheckedState.
     */
    private boolean inError;
    private boolean inErrorCheckedState;
    /**
     * True once the user has toggled the private box; the box's latest value is kept in
     * entryPrivateCheckedState.
     */
    private boolean entryPrivate;
    private boolean entryPrivateCheckedState;


    public interface Listener {
        void onDataChanged(int row);
    }

    public OutpatienVisitsDialog() {
    }

    public static OutpatienVisitsDialog newInstance() {
        return new OutpatienVisitsDialog();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.SummaryDialog;
        setStyle(style, theme);
        setCancelable(true);

        // The Api comes from the application object, so the hosting activity's application must be
        // a TheApplication.
        api = ((TheApplication) getActivity().getApplication()).getApi();
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The arguments must hold a parcelable visit under key_data and an int under key_row; a
        // missing bundle or visit fails here or at the clone below.
        outpatientVisit = bundle.getParcelable("key_data");
        row = bundle.getInt("key_row");

        // The clone is taken before saveData edits outpatientVisit, so it keeps the stored values.
        clonedOutpatientVisit = outpatientVisit.clone(api.getGson());

        List<OutpatientVisit> list = new ArrayList<>();
        list.add(outpatientVisit);
        // The NPI map is built from a one-element list, so it only has entries for this visit's
        // provider.
        npiProvidersMap = api.createNpiMap(new ArrayList<>(list));

        utils = new Utils();

        View view = inflater.inflate(R.layout.outpatient_visits_dialog, container);
        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);

        String inError = outpatientVisit.getInError();
        // Any case of the TRUE value checks the box; null or any other value leaves it unchecked.
        if (inError != null && HMContext.TRUE.equalsIgnoreCase(inError.toString())) {
            CheckBox checkBox = view.findViewById(R.id.reported_in_error);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = view.findViewById(R.id.reported_in_error);
            checkBox.setChecked(false);
        }

        // A missing private state counts as private
        String privateState = outpatientVisit.getPrivateState();
        if (privateState != null && !HMContext.TRUE.equalsIgnoreCase(privateState.toString())) {
            CheckBox checkBox = view.findViewById(R.id.entry_private);
            checkBox.setChecked(false);
        } else {
            CheckBox checkBox = view.findViewById(R.id.entry_private);
            checkBox.setChecked(true);
        }

        // Both boxes are set before setClickHandlers attaches the listeners, so these initial
        // setChecked calls do not mark the entry as changed.
        updateData(view);

        setClickHandlers(view);

        // The touched flags start false so that hasDataChanged reports only changes the user
        // makes.
        this.inError = false;
        entryPrivate = false;

        return view;
    }

    private void setClickHandlers(final View view) {
        CheckBox checkBox;

        checkBox = view.findViewById(R.id.reported_in_error);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking and then unchecking still leaves inError true, so the entry saves with
                // FALSE even if it started as FALSE.
                inErrorCheckedState = isChecked;
                inError = true;
            }
        });

        checkBox = view.findViewById(R.id.entry_private);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                entryPrivateCheckedState = isChecked;
                entryPrivate = true;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Save only when the state of a checkbox has been changed
        if (getActivity() != null && getActivity().isChangingConfigurations() || isStateSaved()) {
            super.onDismiss(dialog);
        } else if (hasDataChanged()) {
            // saveData closes the dialog itself from its callbacks once the save finishes.
            saveData();
        } else {
            dismiss();
        }
    }

    private void saveData() {
        // Set reported_in_error and/or private depending on checked state

        if (inError) {
            outpatientVisit.setInError(inErrorCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (entryPrivate) {
            outpatientVisit.setPrivateState(entryPrivateCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        new OutpatientVisitsAsyncTasks().saveOutpatientVisit(api, outpatientVisit, clonedOutpatientVisit,
            new OutpatientVisitsAsyncTasks.LocalListener() {
                // Success and failure take the same path: the listener refreshes the row and the
                // dialog closes.
                @Override
                public void onSuccess() {
                    listener.onDataChanged(row);
                    dismiss();
                }

                @Override
                public void onFailure() {
                    listener.onDataChanged(row);
                    dismiss();
                }
            });
    }

    public void updateData(View view) {

        NpiKey npiKey = new NpiKey(outpatientVisit.getProviderNpi());
        // Provider name, type and telephone stay null unless this visit's NPI is found in the map,
        // and null values hide their rows below.
        NpiProvider provider = npiProvidersMap.get(npiKey);

        String providerName = null;
        String providerType = null;
        String providerTelephone = null;

        if (provider != null) {
            providerName = utils.formatProviderName(
                provider.getLegalFirstName(),
                provider.getLastName(),
                provider.getLegalCredentials());
            providerTelephone = utils.formatTelephoneNumberFor(provider.getPhone());
            providerType = provider.getClassification();
        }

        // A null billable period leaves the date row as the layout defines it; a period with an
        // empty end hides the row.
        if (outpatientVisit.getBillablePeriod() != null) {
            if (!TextUtils.isEmpty(outpatientVisit.getBillablePeriod().end)) {
                TextView dateTV = view.findViewById(R.id.date_tv);
                dateTV.setText(outpatientVisit.getBillablePeriod().end);
            } else {
                view.findViewById(R.id.date_container).setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(providerName)) {
            view.findViewById(R.id.provider_container).setVisibility(View.VISIBLE);
            TextView providerTV = view.findViewById(R.id.provider_tv);
            providerTV.setText(providerName);
        } else {
            view.findViewById(R.id.provider_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(providerType)) {
            view.findViewById(R.id.provider_type_container).setVisibility(View.VISIBLE);
            TextView providerTypeTV = view.findViewById(R.id.provider_type_tv);
            providerTypeTV.setText(providerType);
        } else {
            view.findViewById(R.id.provider_type_container).setVisibility(View.GONE);
        }

        PrincipalDiagnosis principalDiagnosis = outpatientVisit.getPrincipalDiagnosis();
        // The diagnosis is shown only when there is a code and the conditions lookup returns a
        // found result; in every other case its row is hidden.
        if (principalDiagnosis != null) {
            if (!TextUtils.isEmpty(principalDiagnosis.getCode())) {
                ConditionsProcedures conditionsProcedures =
                    api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
                if (conditionsProcedures != null && conditionsProcedures.getFound()) {
                    view.findViewById(R.id.principal_diagnosis_container).setVisibility(View.VISIBLE);
                    TextView principalDiagnosisTV = view.findViewById(R.id.principal_diagnosis_tv);
                    principalDiagnosisTV.setText(conditionsProcedures.getDisplayText());
                } else {
                    view.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
                }
            } else {
                view.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(providerTelephone)) {
            view.findViewById(R.id.telephone_container).setVisibility(View.VISIBLE);
            TextView providerTelephoneTV = view.findViewById(R.id.telephone_tv);
            providerTelephoneTV.setText(providerTelephone);
        } else {
            view.findViewById(R.id.telephone_container).setVisibility(View.GONE);
        }
    }

    private boolean hasDataChanged() {
        // True if either box was touched, even if its final state equals the original.
        return inError || entryPrivate;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
