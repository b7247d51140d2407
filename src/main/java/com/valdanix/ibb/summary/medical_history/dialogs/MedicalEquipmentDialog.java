/*
 * Shows one medical equipment record in a read-only dialog and lets the user change its
 * reported-in-error and private flags. onCreateView reads the record and its row from the
 * arguments, takes a snapshot, builds an NPI lookup for the supplier, sets both checkboxes and
 * fills the views through updateData, and only then attaches the listeners. The listeners just
 * note that a box was touched and its last state. On dismiss, saveData writes those values to the
 * record and passes it, with the snapshot, to a background save task whose outcome is reported
 * back by row through Listener.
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

import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.MedicalEquipment;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.async_tasks.MedicalEquipmentAsyncTasks;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MedicalEquipmentDialog extends DialogFragment {

    private static final String TAG = "MedicalEquipmentDialog";

    /**
     * Must be set through setListener before a change is saved, because both save callbacks call
     * it without a null check.
     */
    private Listener listener;
    private Api api;
    private MedicalEquipment medicalEquipment;
    /**
     * Gson copy of the record taken before any edits and passed to the save task together with the
     * edited record.
     */
    private MedicalEquipment clonedHMedicalEquipment;
    private Utils utils;
    /**
     * NPI lookup built from this single record; only the supplier entry is read from it.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;
    private int row;
    /**
     * True once the user toggles the reported-in-error box, with its last value in
     * inErrorCheckedState; entryPrivate and entryPrivateCheckedState track the private box the
     * same way.
     */
    private boolean inError;
    private boolean inErrorCheckedState;
    private boolean entryPrivate;
    private boolean entryPrivateCheckedState;

    public static MedicalEquipmentDialog newInstance() {
        MedicalEquipmentDialog fragment = new MedicalEquipmentDialog();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);

        // The fragment must be hosted by an activity whose application is TheApplication; api is
        // needed later for cloning, the NPI map and diagnosis text.
        TheApplication theApplication = (TheApplication) getActivity().getApplication();
        api = theApplication.getApi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must hold the record under key_data and the row under key_row; with no
        // arguments the next line throws.
        Bundle bundle = getArguments();
        medicalEquipment = bundle.getParcelable("key_data");
        row = bundle.getInt("key_row");

        // Keep a cloned copy in case we need to revert back.
        clonedHMedicalEquipment = medicalEquipment.clone(api.getGson());

        // Create single item list used for getting map of npi data to display.
        List<Object> altNpiDataList = new ArrayList<Object>();
        // createNpiMap works on a list, so the one record is wrapped before the call.
        altNpiDataList.add(medicalEquipment);
        npiProvidersMap = api.createNpiMap(new ArrayList<Object>(altNpiDataList));

        utils = new Utils();

        View rootView = inflater.inflate(R.layout.medical_equipment_dialog, container);

        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);

        // In error starts checked only when the stored value equals HMContext.TRUE, ignoring case;
        // null or anything else leaves it unchecked.
        String inError = medicalEquipment.getInError();
        if (inError != null && HMContext.TRUE.equalsIgnoreCase(inError.toString()))
            ((CheckBox)rootView.findViewById(R.id.reported_in_error)).setChecked(true);
        else
            ((CheckBox)rootView.findViewById(R.id.reported_in_error)).setChecked(false);

        // A null private state is treated as private and shows the box checked; only a non-null
        // value other than TRUE unchecks it.
        String entryPrivate = medicalEquipment.getPrivateState();
        if (entryPrivate == null || HMContext.TRUE.equalsIgnoreCase(entryPrivate.toString()))
            ((CheckBox)rootView.findViewById(R.id.entry_private)).setChecked(true);
        else
            ((CheckBox)rootView.findViewById(R.id.entry_private)).setChecked(false);


        // Setting the boxes before the listeners are attached keeps these initial setChecked calls
        // from being counted as edits.
        updateData(rootView);
        setClickHandlers(rootView);

        // Clears the change flags for the new view; both fields need this. because the local
        // inError and entryPrivate strings shadow them.
        this.inError = false;
        this.entryPrivate = false;

        return rootView;
    }


    /**
     * The listeners only record touch and state; the record is updated later, in saveData.
     */
    private void setClickHandlers(View view) {

        ((CheckBox)view.findViewById(R.id.reported_in_error)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                inErrorCheckedState = isChecked;
                inError = true;
            }
        });

        ((CheckBox)view.findViewById(R.id.entry_private)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                entryPrivateCheckedState = isChecked;
                entryPrivate = true;
            }
        });

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Saves only when at least one box was toggled.
        if (hasDataChanged())
            saveData();
        // The base class handler runs whether or not a save was started.
        super.onDismiss(dialog);
    }


    /**
     * Writes only the flags the user touched, as HMContext.TRUE or FALSE; an untouched flag keeps
     * the record's current value.
     */
    private void saveData() {

        if (inError)
            medicalEquipment.setInError(inErrorCheckedState ? HMContext.TRUE : HMContext.FALSE);

        if (entryPrivate)
            medicalEquipment.setPrivateState(entryPrivateCheckedState ? HMContext.TRUE : HMContext.FALSE);

        // Call the background task to save the currently displayed data.
        new MedicalEquipmentAsyncTasks().saveMedicalEquipment(api, medicalEquipment, clonedHMedicalEquipment,
                new MedicalEquipmentAsyncTasks.LocalListener() {
                    // Both outcomes notify the listener with the same row, so the caller refreshes
                    // it whether or not the save worked.
                    @Override
                    public void onSuccess() {
                        listener.onDataChanged(row);
                    }
                    @Override
                    public void onFailure() {
                        listener.onDataChanged(row);
                    }
                });

    }


    /**
     * Fills the date, diagnosis and supplier sections from the record and the NPI map, hiding a
     * section's container when it has nothing to show.
     */
    public void updateData(View view) {
        // When the supplier is missing from the map, the supplier and telephone containers are
        // left as the layout defines them, because their visibility is set only inside the
        // non-null branch below.
        NpiProvider supplierProvider = npiProvidersMap.get(new NpiKey(medicalEquipment.getSupplierNpi()));

        // Display date, if any.
        if (medicalEquipment.getServicedPeriod() != null) {
            // This runs only when a serviced period exists, so with none, date_tv keeps its layout
            // text; an empty end date shows N/A, and a non-empty one is shown unchanged.
            if (!TextUtils.isEmpty(medicalEquipment.getServicedPeriod().end)) {
                TextView datePrescribed = (TextView) view.findViewById(R.id.date_tv);
                datePrescribed.setText(medicalEquipment.getServicedPeriod().end);
            } else {
                TextView datePrescribed = (TextView) view.findViewById(R.id.date_tv);
                datePrescribed.setText("N/A");
            }
        }

        // Set the medical equipment diagnosis, if any.
        PrincipalDiagnosis principalDiagnosis = medicalEquipment.getPrincipalDiagnosis();
        if (principalDiagnosis != null) {
            if (!TextUtils.isEmpty(principalDiagnosis.getCode())) {
                // The diagnosis is shown as display text from the conditions API, and the section
                // is hidden when the lookup returns null or reports the code not found.
                ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
                if (cp != null && cp.getFound()) {
                    view.findViewById(R.id.principal_diagnosis_container).setVisibility(View.VISIBLE);
                    TextView principalDiagnosisTextView = (TextView) view.findViewById(R.id.principal_diagnosis_tv);
                    principalDiagnosisTextView.setText(cp.getDisplayText());
                } else {
                    // No display text found for the code.
                    view.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
                }
            } else {
                // No diagnosis code present.
                view.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
            }
        } else {
            // No principal diagnosis information.
            view.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
        }

        // Set name of supplier of the medical equipment.
        if (supplierProvider != null) {
            String supplierName = supplierProvider.getLegalBusinessName();
            String supplierTelephoneNumber = supplierProvider.getPhone();
            // Here both the emptiness check and the text shown use the formatted number.
            supplierTelephoneNumber = utils.formatTelephoneNumberFor(supplierTelephoneNumber);

            // Display supplier name, if known/present.
            if (!TextUtils.isEmpty(supplierName)) {
                view.findViewById(R.id.supplier_container).setVisibility(View.VISIBLE);
                TextView supplierNameTextView = (TextView) view.findViewById(R.id.supplier_tv);
                supplierNameTextView.setText(supplierName);
            } else {
                view.findViewById(R.id.supplier_container).setVisibility(View.GONE);
            }

            // Display supplier telephone number, if known/present.
            if (!TextUtils.isEmpty(supplierTelephoneNumber)) {
                view.findViewById(R.id.telephone_container).setVisibility(View.VISIBLE);
                TextView telephoneTextView = (TextView) view.findViewById(R.id.telephone_tv);
                telephoneTextView.setText(supplierTelephoneNumber);
            } else {
                view.findViewById(R.id.telephone_container).setVisibility(View.GONE);
            }
        }

    }


    /**
     * One touched flag is enough to save, even if the box was toggled back to its original state.
     */
    private boolean hasDataChanged() {
        return inError || entryPrivate;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the caller to refresh the given row once a save attempt ends, with either
     * outcome.
     */
    public interface Listener {
        void onDataChanged(int row);
    }

}
