/*
 * Shows one hospitalization stay in a read-only dialog and lets the user change two flags on it:
 * reported in error and private. onCreate gets the shared Api. onCreateView reads the record and
 * its row from the arguments, takes a snapshot, resolves provider NPI data, sets the checkboxes,
 * fills the views through updateData and then attaches the checkbox listeners. The listeners only
 * record that a box was touched and its last state, so nothing is written until onDismiss. There
 * saveData copies the touched values onto the record and passes it, with the snapshot, to a
 * background save task whose success or failure is reported back by row through Listener.
 */
package com.valdanix.ibb.summary.medical_history.dialogs;

import android.app.Dialog;
import android.content.Context;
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
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.AdmittingDiagnosis;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Hospitalization;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.async_tasks.HospitalAndRehabAsyncTasks;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HospitalizationsDialog extends DialogFragment {

    private static final String TAG = "HospitalizationsDialog";

    /**
     * Receives the row after a save attempt finishes. It must be set through setListener before
     * the dialog is dismissed with a change, because both save callbacks call it without a null
     * check.
     */
    private Listener listener;
    private Context context;
    private Api api;
    /**
     * The record being shown, unparcelled from the arguments; saveData changes it in place before
     * handing it to the save task.
     */
    private Hospitalization hospitalization;
    /**
     * Copy made by a Gson round trip before any edits, passed to the save task alongside the
     * edited record.
     */
    private Hospitalization clonedHospitalization;
    private BillablePeriod changedBillablePeriod;
    private Utils utils;
    /**
     * Provider lookup built from this one record and keyed by NPI; updateData reads the facility
     * and admitting-physician entries from it.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;
    /**
     * Position of the record in the caller's list, echoed back unchanged through
     * Listener.onDataChanged.
     */
    private int row;
    private SummaryButton.RecordType recordType;
    /**
     * Becomes true once the user toggles the reported-in-error box, with the box's latest value
     * kept in inErrorCheckedState; entryPrivate and entryPrivateCheckedState pair the same way for
     * the private box.
     */
    private boolean inError;
    private boolean inErrorCheckedState;
    private boolean entryPrivate;
    private boolean entryPrivateCheckedState;
    /**
     * Third change flag read by hasDataChanged; when it is true, saveData replaces the billable
     * period with changedBillablePeriod.
     */
    private boolean dateChanged;
    private boolean changed;

    public static HospitalizationsDialog newInstance() {
        HospitalizationsDialog fragment = new HospitalizationsDialog();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);

        // The Api is taken from the application object, so the hosting activity's application must
        // be TheApplication; onCreateView needs api for cloning, the NPI lookup and diagnosis
        // text.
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
        // The caller must supply arguments with a parcelable under key_data and an int under
        // key_row; without arguments getArguments returns null and the next line throws.
        Bundle bundle = getArguments();
        hospitalization = bundle.getParcelable("key_data");
        row = bundle.getInt("key_row");

        // Keep a cloned copy in case we need to revert back.
        clonedHospitalization = hospitalization.clone(api.getGson());

        // Create single item list used for getting map of npi data to display.
        List<Object> altNpiDataList = new ArrayList<Object>();
        // createNpiMap takes a list of records, so the single hospitalization is wrapped in one.
        altNpiDataList.add(hospitalization);
        npiProvidersMap = api.createNpiMap(new ArrayList<Object>(altNpiDataList));

        utils = new Utils();

        View rootView = inflater.inflate(R.layout.hospitalizations_dialog, container);

        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);


        // Reported in error starts checked only for a value equal to HMContext.TRUE, ignoring
        // case; null or any other value leaves it unchecked.
        String inError = hospitalization.getInError();
        if (inError != null && HMContext.TRUE.equalsIgnoreCase(inError.toString()))
            ((CheckBox)rootView.findViewById(R.id.reported_in_error)).setChecked(true);
        else
            ((CheckBox)rootView.findViewById(R.id.reported_in_error)).setChecked(false);

        // Private has the opposite default: a null state counts as private, so a record with no
        // value shows the box checked, and only a non-null value other than TRUE unchecks it.
        String privateState = hospitalization.getPrivateState();
        if (privateState == null || HMContext.TRUE.equalsIgnoreCase(privateState.toString()))
            ((CheckBox)rootView.findViewById(R.id.entry_private)).setChecked(true);
        else
            ((CheckBox)rootView.findViewById(R.id.entry_private)).setChecked(false);


        // Views are filled and the boxes are set before setClickHandlers runs, so the setChecked
        // calls above never reach the change listeners and are not counted as user edits.
        updateData(rootView);
        setClickHandlers(rootView);

        // The change flags are cleared after the listeners are attached, so each new view starts
        // with no pending change; this.inError is needed because the local inError string shadows
        // the field.
        this.inError = false;
        entryPrivate = false;

        return rootView;
    }


    /**
     * Each listener records only that its box was touched and its latest checked state; the record
     * itself is not changed until saveData runs on dismiss.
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
        // A save starts only if a box was toggled or dateChanged is set; otherwise dismissing
        // writes nothing.
        if (hasDataChanged())
            saveData();
        // The base class handler runs whether or not a save was started.
        super.onDismiss(dialog);
    }

    /**
     * Copies only the touched values onto the record, as HMContext.TRUE or FALSE strings, so an
     * untouched flag keeps the record's existing value. For example, checking private on a record
     * whose state is null stores TRUE, while the in-error value stays as it was.
     */
    private void saveData() {

        if (inError)
            hospitalization.setInError(inErrorCheckedState ? HMContext.TRUE : HMContext.FALSE);

        if (entryPrivate)
            hospitalization.setPrivateState(entryPrivateCheckedState ? HMContext.TRUE : HMContext.FALSE);

        if (dateChanged) {
            hospitalization.setBillablePeriod(changedBillablePeriod);
        }

        // Call the background task to save the currently displayed data.
        new HospitalAndRehabAsyncTasks().saveHospitalAndRehab(api, hospitalization, clonedHospitalization,
                new HospitalAndRehabAsyncTasks.LocalListener() {
                    // Success and failure both report the same row, so the caller refreshes that
                    // row either way and cannot tell the two outcomes apart from this callback.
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
     * Fills the read-only fields from the current record and the NPI map; each optional section is
     * made visible only when it has text and is hidden otherwise.
     */
    public void updateData(View view) {
        // An NPI with no map entry gives null, which leaves that name and telephone number null.
        NpiProvider hospitalProvider = npiProvidersMap.get(new NpiKey(hospitalization.getFacilityNpi()));
        NpiProvider admittingPhysicianProvider = npiProvidersMap.get(new NpiKey(hospitalization.getProviderNpi()));

        String hospitalFacilityName = null;
        String admittingPhysicianName = null;

        String hospitalTelephoneNumber = null;
        String admittingPhysicianTelephoneNumber = null;

        if (hospitalProvider != null) {
            hospitalFacilityName = hospitalProvider.getLegalBusinessName();
            hospitalTelephoneNumber = hospitalProvider.getPhone();
        }

        if (admittingPhysicianProvider != null) {
            // The physician name is built from first name, last name and credentials, while the
            // facility uses its legal business name as it is.
            admittingPhysicianName = utils.formatProviderName(
                    admittingPhysicianProvider.getLegalFirstName(),
                    admittingPhysicianProvider.getLastName(), admittingPhysicianProvider.getLegalCredentials());
            admittingPhysicianTelephoneNumber = admittingPhysicianProvider.getPhone();
        }

        // Format telephone numbers.
        hospitalTelephoneNumber = utils.formatTelephoneNumberFor(hospitalTelephoneNumber);
        String formattedPhysicianTelephoneNumber = utils.formatTelephoneNumberFor(admittingPhysicianTelephoneNumber);

        // Admission and discharge dates come from the start and end of the billable period; with
        // no billable period, both text views keep their layout text.
        if (hospitalization.getBillablePeriod() != null) {
            TextView admissionDate = (TextView) view.findViewById(R.id.admission_date_tv);
            admissionDate.setText(hospitalization.getBillablePeriod().start);
        }

        if (hospitalization.getBillablePeriod() != null) {
            TextView dischargeDate = (TextView) view.findViewById(R.id.discharge_date_tv);
            dischargeDate.setText(hospitalization.getBillablePeriod().end);
        }

        // Set facility name, if any.
        if (!TextUtils.isEmpty(hospitalFacilityName)) {
            view.findViewById(R.id.facility_container).setVisibility(View.VISIBLE);
            TextView hospitalFacilityNameTv = (TextView) view.findViewById(R.id.facility_name_tv);
            hospitalFacilityNameTv.setText(hospitalFacilityName);
        } else {
            view.findViewById(R.id.facility_container).setVisibility(View.GONE);
        }

        // Set the principal diagnosis, if any.
        PrincipalDiagnosis principalDiagnosis = hospitalization.getPrincipalDiagnosis();
        // Set to true only when the principal diagnosis code is non-empty and the conditions
        // lookup reports it found; it decides whether the admitting diagnosis is considered.
        Boolean principalDiagnosisDisplayed = false;

        if (principalDiagnosis != null) {
            if (!TextUtils.isEmpty(principalDiagnosis.getCode())) {
                // The code is turned into display text through the conditions API; a null result,
                // or one not marked as found, hides the section instead of showing the raw code.
                ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
                if (cp != null && cp.getFound()) {
                    principalDiagnosisDisplayed = true;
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


        // Set the admitting diagnosis, if any.  Only shown when no principal diagnosis is displayed.
        AdmittingDiagnosis admittingDiagnosis = hospitalization.getAdmittingDiagnosis();
        // The admitting diagnosis is only a fallback. It is looked up only when no principal
        // diagnosis was shown, and when one was, this method does not set the admitting
        // container's visibility at all.
        if (!principalDiagnosisDisplayed) {
            if (admittingDiagnosis != null) {
                if (!TextUtils.isEmpty(admittingDiagnosis.getCode())) {
                    ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(admittingDiagnosis.getCode());
                    if (cp != null && cp.getFound()) {
                        view.findViewById(R.id.admitting_diagnosis_container).setVisibility(View.VISIBLE);
                        TextView admittingDiagnosisTextView = (TextView) view.findViewById(R.id.admitting_diagnosis_tv);
                        admittingDiagnosisTextView.setText(cp.getDisplayText());
                    } else {
                        // No display text found for the code.
                        view.findViewById(R.id.admitting_diagnosis_container).setVisibility(View.GONE);
                    }
                } else {
                    // No diagnosis code present.
                    view.findViewById(R.id.admitting_diagnosis_container).setVisibility(View.GONE);
                }
            } else {
                // No admitting diagnosis information.
                view.findViewById(R.id.admitting_diagnosis_container).setVisibility(View.GONE);
            }
        }

        // Set admitting physician, if any.
        if (!TextUtils.isEmpty(admittingPhysicianName)) {
            view.findViewById(R.id.admitting_physician_container).setVisibility(View.VISIBLE);
            TextView admittingPhysicianTextView = (TextView) view.findViewById(R.id.admitting_physician_tv);
            admittingPhysicianTextView.setText(admittingPhysicianName);
        } else {
            view.findViewById(R.id.admitting_physician_container).setVisibility(View.GONE);
        }

        // Set telephone number, if any.
        if (!TextUtils.isEmpty(admittingPhysicianTelephoneNumber)) {
            // Visibility is decided by the raw physician number, but the text shown is the
            // formatted one.
            view.findViewById(R.id.telephone_container).setVisibility(View.VISIBLE);
            TextView telephoneTextView = (TextView)view.findViewById(R.id.telephone_tv);
            telephoneTextView.setText(formattedPhysicianTelephoneNumber);
        } else {
            view.findViewById(R.id.telephone_container).setVisibility(View.GONE);
        }

    }


    /**
     * A single touched flag is enough to trigger a save, even if the box ended up back in its
     * starting state; checking and then unchecking in error still saves FALSE.
     */
    private boolean hasDataChanged() {
        return inError || entryPrivate || dateChanged;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the caller to refresh the given row after a save attempt, whether it
     * succeeded or failed.
     */
    public interface Listener {
        void onDataChanged(int row);
    }

}
