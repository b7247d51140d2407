/*
 * Shows one ER visit in a dialog and lets the user change its in-error and private flags, which
 * are sent to the server when the dialog closes. onCreateView reads the visit and row from the
 * arguments, clones the visit, builds an NPI provider map for it, fills the views through
 * updateData and then attaches the checkbox listeners. The listeners record each checkbox's state
 * plus a touched flag. onDismiss uses those flags to decide whether to call saveData, which writes
 * the edited visit and its clone through ErAndUrgentCareAsyncTasks and then reports the row to the
 * Listener. setListener must be called before a save finishes, because both callbacks call the
 * listener without a null check.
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
import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.async_tasks.ErAndUrgentCareAsyncTasks;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ErVisitsDialog extends DialogFragment
{
    private static final String TAG = "ErVisitsDialog";

    private Api api;
    private Utils utils;
    /**
     * Row index taken from the arguments; it is handed back unchanged through
     * Listener.onDataChanged.
     */
    private int row;
    private ErVisit erVisit;
    /**
     * Copy of the visit made before any edits, so it keeps the original flag values sent along
     * with the edited visit.
     */
    private ErVisit clonedErVisit;
    private boolean inErrorCheckedState;
    private boolean entryPrivateCheckedState;
    /**
     * The touched flags mark whether the user toggled a checkbox at all; the matching
     * checked-state fields are only meaningful when these are true.
     */
    private boolean inErrorRadioButtonClicked;
    private boolean entryPrivateRadioButtonClicked;
    /**
     * Built from a one-element list holding just this visit, so it only needs to cover this
     * visit's provider NPI.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;

    private Listener listener;

    public interface Listener
    {
        void onDataChanged(int row);
    }

    /**
     * Sets no arguments; the caller must supply a "key_data" parcelable ErVisit and a "key_row"
     * int before showing, since onCreateView reads them without checking for null.
     */
    public static ErVisitsDialog newInstance()
    {
        ErVisitsDialog erVisitsDialog = new ErVisitsDialog();
        return erVisitsDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);
        // Fetched here because onCreate runs before onCreateView, which needs api for the clone
        // and the NPI map.
        api = ((TheApplication)getActivity().getApplication()).getApi();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        Bundle extras = getArguments();
        erVisit = extras.getParcelable("key_data");
        row = extras.getInt("key_row");
        // This is the erVisit we'll need to send to the server as legacy. Do this right away.
        clonedErVisit = erVisit.clone(api.getGson());

        List<ErVisit> erVisitsList = new ArrayList();
        erVisitsList.add(erVisit);
        npiProvidersMap = api.createNpiMap(new ArrayList(erVisitsList));

        utils = new Utils();
        View layout = paramLayoutInflater.inflate(R.layout.er_visits_dialog, paramViewGroup);

        getDialog().setTitle(null);

        getDialog().setCanceledOnTouchOutside(true);

        String inErrorValue = erVisit.getInError();

        // Checked only when the value equals HMContext.TRUE ignoring case; null or any other
        // string leaves it unchecked.
        if (inErrorValue != null && HMContext.TRUE.equalsIgnoreCase(inErrorValue.toString()))
        {
            ((CheckBox)layout.findViewById(R.id.reported_in_error)).setChecked(true);
        }
        else
        {
            ((CheckBox)layout.findViewById(R.id.reported_in_error)).setChecked(false);
        }

        String privateValue = erVisit.getPrivateState();

        // Unlike in-error, a null private value shows as checked; only a non-null value other than
        // TRUE unchecks it.
        if (privateValue != null && !HMContext.TRUE.equalsIgnoreCase(privateValue.toString()))
        {
            ((CheckBox)layout.findViewById(R.id.entry_private)).setChecked(false);
        }
        else
        {
            ((CheckBox)layout.findViewById(R.id.entry_private)).setChecked(true);
        }

        updateData(layout);

        // Listeners are attached after the initial setChecked calls, so filling the checkboxes
        // does not mark them as touched.
        setClickHandlers(layout);

        inErrorRadioButtonClicked = false;
        entryPrivateRadioButtonClicked = false;

        return layout;
    }

    private void setClickHandlers(View layout)
    {
        ((CheckBox)layout.findViewById(R.id.reported_in_error)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                inErrorCheckedState = isChecked;
                // Stays true even if the user toggles back to the original value, so two toggles
                // still count as a change and cause a save.
                inErrorRadioButtonClicked = true;
            }
        });

        ((CheckBox)layout.findViewById(R.id.entry_private)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                entryPrivateCheckedState = isChecked;
                entryPrivateRadioButtonClicked = true;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Always close the dialog, but potential errors from writing to the server will be asynchronously returned by the server
        if (getActivity() != null && getActivity().isChangingConfigurations() || isStateSaved())
        {
            super.onDismiss(dialog);
        }
        else if (hasDataChanged())
        {
            saveData();
        }
        else
        {
            dismiss();
        }
    }

    private void saveData()
    {
        // Now take the BOOLEAN data and either set TRUE or FALSE values on the entry and update the Server

        if (inErrorRadioButtonClicked)
        {
            // Only a field the user touched is overwritten; an untouched field keeps its original
            // string, which may be null or differently cased.
            erVisit.setInError((inErrorCheckedState) ? HMContext.TRUE : HMContext.FALSE);
        }

        if (entryPrivateRadioButtonClicked)
        {
            erVisit.setPrivateState((entryPrivateCheckedState) ? HMContext.TRUE : HMContext.FALSE);
        }

        ErAndUrgentCareAsyncTasks errAsyncTasks = new ErAndUrgentCareAsyncTasks();

        // The dialog is dismissed once the save completes.
        errAsyncTasks.saveErAndUrgentCare(api, erVisit, clonedErVisit, new ErAndUrgentCareAsyncTasks.LocalListener()
        {
            @Override
            public void onSuccess()
            {
                // The row is reported on success and on failure alike, so the caller refreshes
                // that row either way.
                listener.onDataChanged(row);
                dismiss();
            }

            @Override
            public void onFailure()
            {
                // Don't block the user. Always pass back control as if the save was successful.
                listener.onDataChanged(row);
                dismiss();
            }
        });
    }

    /**
     * Provider name, phone and classification stay null when the visit's NPI is not in the map,
     * which hides all three containers below.
     */
    public void updateData(View layout)
    {
        String providerName = null;
        String providerPhoneNumber= null;
        String providerClassification = null;
        NpiKey npiKey = new NpiKey(erVisit.getProviderNpi());
        NpiProvider npiProvider = npiProvidersMap.get(npiKey);

        if (npiProvider != null)
        {
            providerName = utils.formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(), npiProvider.getLegalCredentials());
            providerPhoneNumber = utils.formatTelephoneNumberFor(npiProvider.getPhone());
            providerClassification = npiProvider.getClassification();
        }

        if (erVisit.getBillablePeriod() != null)
        {
            // The start date is shown only when the period has a non-empty end; otherwise "N/A" is
            // shown. With no billable period, date_tv keeps its layout text.
            if (!TextUtils.isEmpty(erVisit.getBillablePeriod().end))
            {
                ((TextView)layout.findViewById(R.id.date_tv)).setText(erVisit.getBillablePeriod().start);
            }
            else
            {
                ((TextView)layout.findViewById(R.id.date_tv)).setText("N/A");
            }
        }

        // Each optional field follows the same rule: its container is shown with the text when the
        // value is non-empty and set to GONE otherwise.
        if (!TextUtils.isEmpty(providerName))
        {
            layout.findViewById(R.id.provider_container).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.provider_tv)).setText(providerName);
        }
        else
        {
            layout.findViewById(R.id.provider_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(providerClassification))
        {
            layout.findViewById(R.id.provider_type_container).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.provider_type_tv)).setText(providerClassification);
        }
        else
        {
            layout.findViewById(R.id.provider_type_container).setVisibility(View.GONE);
        }

        // Telephone number for the ER and Urgent care cards.
        if (!TextUtils.isEmpty(providerPhoneNumber))
        {
            layout.findViewById(R.id.telephone_container).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.telephone_tv)).setText(providerPhoneNumber);
        }
        else
        {
            layout.findViewById(R.id.telephone_container).setVisibility(View.GONE);
        }

        // Principal Diagnosis for the ER and Urgent Care card.
        PrincipalDiagnosis principalDiagnosis = erVisit.getPrincipalDiagnosis();
        if (principalDiagnosis != null)
        {
            if (!TextUtils.isEmpty(principalDiagnosis.getCode()))
            {
                // The code is looked up directly through the conditions API, and the diagnosis is
                // shown only when a result exists and reports getFound() as true.
                ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
                if (conditionsProcedures != null && conditionsProcedures.getFound())
                {
                    layout.findViewById(R.id.principal_diagnosis_container).setVisibility(View.VISIBLE);
                    ((TextView)layout.findViewById(R.id.principal_diagnosis_tv)).setText(conditionsProcedures.getDisplayText());
                }
                else
                {
                    // The container is hidden in three cases: the lookup finds nothing, the code
                    // is empty, or there is no principal diagnosis.
                    layout.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
                }
            } else {
                layout.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
            }
        }
        else
        {
            layout.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
        }
    }

    private boolean hasDataChanged()
    {
        // Reports a change when either checkbox was touched, without comparing against the
        // original values, so returning to the starting state still triggers a save.
        boolean rc = false;

        if (inErrorRadioButtonClicked || entryPrivateRadioButtonClicked)
        {
            rc = true;
        }

        return rc;
    }

    public void setListener(Listener listener)
    {
        // Replaces any earlier listener; only the last one set receives onDataChanged.
        this.listener = listener;
    }
}
