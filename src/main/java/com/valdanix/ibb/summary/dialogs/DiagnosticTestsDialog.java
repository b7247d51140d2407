/*
 * Shows the details of one diagnostic test, passed in the arguments under key_data, with its list
 * position under key_row. It shows the date, provider, facility, phone and reason, looking the
 * provider up in an NPI map built from this one test. It also offers in-error and private check
 * boxes. Box changes are only stored in fields. When the dialog is dismissed and either box was
 * touched, the new flags are written onto the test and saved through DiagnosticTestsAsyncTasks,
 * together with a copy taken before any edit. After the save, the Listener gets the row whether
 * saving succeeded or failed.
 */
package com.valdanix.ibb.summary.dialogs;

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
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.summary.async_tasks.DiagnosticTestsAsyncTasks;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticTestsDialog extends DialogFragment {


    private static final String TAG = DiagnosticTestsDialog.class.getSimpleName();

    private Api api;
    private Utils utils;
    private Listener listener;
    private int row;
    private DiagnosticTest diagnosticTest;
    /**
     * A copy made before any edit and handed to the save task alongside the edited test.
     */
    private DiagnosticTest clonedDiagnosticTest;
    /**
     * The CheckedState fields hold the latest box value, while inError and entryPrivate only
     * record that a box was changed since the view was built.
     */
    private boolean inErrorCheckedState;
    private boolean inError;
    private boolean entryPrivateCheckedState;
    private boolean entryPrivate;
    private Map<NpiKey, NpiProvider> npiProvidersMap;

    public static DiagnosticTestsDialog newInstance() {
        DiagnosticTestsDialog frag = new DiagnosticTestsDialog();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove default dialog title
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);

        final TheApplication app = (TheApplication) getActivity().getApplication();
        api = app.getApi();


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Needs arguments holding a DiagnosticTest under key_data; key_row falls back to 0 when
        // absent.
        diagnosticTest = args.getParcelable("key_data");
        row = args.getInt("key_row");


        // Cloned through Gson before any flag is changed, so the copy keeps the stored values.
        clonedDiagnosticTest = diagnosticTest.clone(api.getGson());
        // reconcile providers to get facility type, name
        List<DiagnosticTest> diagnosticTests = new ArrayList<>();
        diagnosticTests.add(diagnosticTest);


        // The map is built from this single test only, to resolve its provider NPI.
        npiProvidersMap = api.createNpiMap(new ArrayList(diagnosticTests));
        utils = new Utils();


        final View dialogView = inflater.inflate(R.layout.diagnostic_tests_dialog, container);
        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);

        String inError = diagnosticTest.getInError();
        // Only a value equal to HMContext.TRUE, ignoring case, checks the box; null leaves it
        // unchecked.
        if (inError != null && HMContext.TRUE.equalsIgnoreCase(inError.toString())) {
            ((CheckBox) dialogView.findViewById(R.id.reported_in_error)).setChecked(true);
        } else {
            ((CheckBox) dialogView.findViewById(R.id.reported_in_error)).setChecked(false);
        }
        String entryPrivate = diagnosticTest.getPrivateState();
        // Unlike in-error, a missing private state counts as private and checks the box.
        if (entryPrivate == null || HMContext.TRUE.equalsIgnoreCase(entryPrivate.toString())) {
            ((CheckBox) dialogView.findViewById(R.id.entry_private)).setChecked(true);
        } else {
            ((CheckBox) dialogView.findViewById(R.id.entry_private)).setChecked(false);
        }

        // Boxes are set before the change listeners are attached in setClickHandlers, so these
        // initial setChecked calls are not recorded as edits.
        updateData(dialogView);
        setClickHandlers(dialogView);

        // Reset after setup so hasDataChanged starts out false for this view.
        this.inError = false;
        this.entryPrivate = false;
        return dialogView;


    }

    private void setClickHandlers(View dialogView) {

        ((CheckBox) dialogView.findViewById(R.id.reported_in_error)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                inErrorCheckedState = b;
                // Marks a change even if the user toggles the box back to its starting value, so a
                // double toggle still triggers a save.
                inError = true;

            }
        });

        ((CheckBox) dialogView.findViewById(R.id.entry_private)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                entryPrivateCheckedState = isChecked;
                entryPrivate = true;
            }
        });
    }




    /**
     * Every way of closing the dialog, including back and outside touch, reaches onDismiss, so
     * edits are saved on any close.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Update in database
        if (hasDataChanged()) {
            saveData();
        }
        super.onDismiss(dialog);
    }

    private void saveData() {
        // Only a touched flag is overwritten; an untouched one keeps its stored value.
        if (inError) {
            diagnosticTest.setInError(inErrorCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (entryPrivate) {
            diagnosticTest.setPrivateState(entryPrivateCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }
        DiagnosticTestsAsyncTasks diagnosticTestsAsyncTasks = new DiagnosticTestsAsyncTasks();
        // Both callbacks call listener without a null check, so setListener must be called before
        // the dialog is dismissed with edits.
        diagnosticTestsAsyncTasks.saveDiagnosticTest(api, diagnosticTest, clonedDiagnosticTest, new DiagnosticTestsAsyncTasks.LocalListener() {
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
     * Fills the view from diagnosticTest; the provider name, phone and facility stay null when the
     * NPI map has no entry for the test's provider NPI.
     */
    public void updateData(View dialogView) {
        String providerTelephone = null;
        String facilityName = null;
        String providerName = null;


        NpiKey npiKey = new NpiKey(diagnosticTest.getProviderNpi());
        NpiProvider npiProvider = npiProvidersMap.get(npiKey);

        if (npiProvider != null) {
            providerName = utils.formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(), npiProvider.getLegalCredentials());
            providerTelephone = utils.formatTelephoneNumberFor(npiProvider.getPhone());
            facilityName = npiProvider.getLegalBusinessName();
        }
        String diagnosis = diagnosticTest.getReasonForTest();

        // Shows the serviced-period start text as stored, or N/A when the test has no period.
        if (diagnosticTest.getServicedPeriod() != null) {
            ((TextView) dialogView.findViewById(R.id.date_tv)).setText(diagnosticTest.getServicedPeriod().start);
        } else ((TextView) dialogView.findViewById(R.id.date_tv)).setText("N/A");

        // The four checks cover each mix of empty and non-empty facility and provider names; for
        // example, an empty facility with a provider name shows only the provider row.
        if (TextUtils.isEmpty(facilityName) & TextUtils.isEmpty(providerName)) {
            dialogView.findViewById(R.id.facility_name_container).setVisibility(View.GONE);
            dialogView.findViewById(R.id.provider_name_container).setVisibility(View.GONE);

        }

        if (!TextUtils.isEmpty(facilityName) & !TextUtils.isEmpty(providerName)) {
            dialogView.findViewById(R.id.facility_name_container).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.provider_name_container).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.facility_name_tv)).setText(facilityName);
            ((TextView) dialogView.findViewById(R.id.provider_name_tv)).setText(providerName);
        }

        if (TextUtils.isEmpty(facilityName) & !TextUtils.isEmpty(providerName)) {
            dialogView.findViewById(R.id.facility_name_container).setVisibility(View.GONE);
            dialogView.findViewById(R.id.provider_name_container).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.provider_name_tv)).setText(providerName);
        }

        if (TextUtils.isEmpty(providerName) & !TextUtils.isEmpty(facilityName)) {
            dialogView.findViewById(R.id.facility_name_container).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.provider_name_container).setVisibility(View.GONE);
            ((TextView) dialogView.findViewById(R.id.facility_name_tv)).setText(facilityName);
        }

        // Reason and phone rows are each shown only when their text is non-empty.
        if (!TextUtils.isEmpty(diagnosis)) {
            dialogView.findViewById(R.id.diagnosis_container).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.diagnosis_tv)).setText(diagnosis);
        } else dialogView.findViewById(R.id.diagnosis_container).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(providerTelephone)) {
            dialogView.findViewById(R.id.telephone_container).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.telephone_tv)).setText(providerTelephone);


        } else dialogView.findViewById(R.id.telephone_container).setVisibility(View.GONE);


    }

    /**
     * True once either box was changed, whatever its final value.
     */
    private boolean hasDataChanged() {
        return inError || entryPrivate;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onDataChanged(int index);
    }
}
