/*
 * Shows one home health care entry in a dialog and lets the user mark it as reported in error or
 * as private. onCreateView reads the entry and its row from the arguments and keeps a clone of the
 * unedited entry. It also looks up the provider by NPI and fills the layout through updateData.
 * The checkbox listeners only record the new state and set a flag, and nothing is written until
 * onDismiss, which calls saveData when a flag is set. saveData copies the flagged states onto the
 * entry, hands the edited entry and the clone to an async save, and reports the row to the
 * listener on success and on failure alike.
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
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.async_tasks.HomeHealtAndHospiceAsyncTasks;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeHealthCareDialog extends DialogFragment
{
    private static final String TAG = "HomeHealthCareDialog";

    private HomeHealthCare homeHealthCare;
    /**
     * Deep copy of the entry taken before any edit, sent along with the edited entry when saving.
     */
    private HomeHealthCare clonedHomeHealthCare;
    private Map<NpiKey, NpiProvider> npiProvidersMap;
    /**
     * Set when the user touches the in-error box, with inErrorCheckedState holding its latest
     * value. Toggling the box back to where it started still leaves this true, so the entry is
     * saved anyway.
     */
    private boolean inError;
    private boolean entryPrivate;
    private boolean inErrorCheckedState;
    private boolean entryPrivateCheckedState;
    private Api api;
    private Utils utils;
    /**
     * Not used for display; it is only handed back to the listener after a save attempt.
     */
    private int row;
    private Listener listener;

    public interface Listener
    {
        void onDataChanged(int row);
    }

    /**
     * No arguments are set here. The caller must supply a Bundle with the parcelable entry under
     * "key_data" and its row under "key_row" before the dialog is shown, since onCreateView reads
     * both.
     */
    public static HomeHealthCareDialog newInstance()
    {
        HomeHealthCareDialog homeHealthCareDialog = new HomeHealthCareDialog();
        return homeHealthCareDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);
        // Fetched here because onCreateView needs it for the clone, the NPI map and the diagnosis
        // lookup.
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
        homeHealthCare = extras.getParcelable("key_data");
        row = extras.getInt("key_row");

        // This is the homeHealthCare we'll need to send to the server as legacy. Do this right away.
        clonedHomeHealthCare = homeHealthCare.clone(api.getGson());

        List<HomeHealthCare> homeHealthCares = new ArrayList<>();
        homeHealthCares.add(homeHealthCare);
        // createNpiMap takes a list, so the single entry is wrapped in one. updateData reads the
        // map once, keyed by this entry's provider NPI.
        npiProvidersMap = api.createNpiMap(new ArrayList<>(homeHealthCares));

        utils = new Utils();

        View rootView = paramLayoutInflater.inflate(R.layout.home_health_care_dialog, paramViewGroup);

        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);

        String inErrorValue = homeHealthCare.getInError();
        // The box is checked only for a non-null value equal to HMContext.TRUE, ignoring case. A
        // null or any other value leaves it unchecked.
        if (inErrorValue != null && HMContext.TRUE.equalsIgnoreCase(inErrorValue.toString()))
        {
            ((CheckBox)rootView.findViewById(R.id.reported_in_error)).setChecked(true);
        }
        else
        {
            ((CheckBox)rootView.findViewById(R.id.reported_in_error)).setChecked(false);
        }

        String privateValue = homeHealthCare.getPrivateState();

        // The private box has the opposite default: it is unchecked only for a non-null value
        // other than TRUE. A null private state therefore shows as checked, while a value such as
        // "false" shows as unchecked.
        if (privateValue != null && !HMContext.TRUE.equalsIgnoreCase(privateValue.toString()))
        {
            ((CheckBox)rootView.findViewById(R.id.entry_private)).setChecked(false);
        }
        else
        {
            ((CheckBox)rootView.findViewById(R.id.entry_private)).setChecked(true);
        }

        // NPI lookup and views layout
        updateData(rootView);

        // Handlers are attached after the initial setChecked calls, so filling the boxes from the
        // entry does not count as a user change.
        setClickHandlers(rootView);

        // Clears any pending change so a freshly built view starts with nothing to save.
        inError = false;
        entryPrivate = false;

        return rootView;
    }

    private void setClickHandlers(View layout)
    {
        ((CheckBox)layout.findViewById(R.id.reported_in_error)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                inErrorCheckedState = isChecked;
                inError = true;
            }
        });

        ((CheckBox)layout.findViewById(R.id.entry_private)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                entryPrivateCheckedState = isChecked;
                entryPrivate = true;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // With neither flag set, no server call is made and the listener is not notified.
        if (hasDataChanged())
        {
            saveData();
        }
        // Always close the dialog; the save completes asynchronously.
        super.onDismiss(dialog);
    }

    private void saveData()
    {
        // Now take the BOOLEAN data and either set TRUE or FALSE values on the entry and update the Server

        if (inError)
        {
            // Only fields whose box was touched are overwritten. An untouched field keeps whatever
            // value the entry arrived with, including null.
            homeHealthCare.setInError((inErrorCheckedState) ? HMContext.TRUE : HMContext.FALSE);
        }

        if (entryPrivate)
        {
            homeHealthCare.setPrivateState((entryPrivateCheckedState) ? HMContext.TRUE : HMContext.FALSE);
        }

        HomeHealtAndHospiceAsyncTasks homeHealtAndHospiceAsyncTasks = new HomeHealtAndHospiceAsyncTasks();

        // setListener must have been called before a dismissal that carries changes, because both
        // callbacks call the listener directly.
        homeHealtAndHospiceAsyncTasks.saveHomeHealthAndHospice(api, homeHealthCare, clonedHomeHealthCare, new HomeHealtAndHospiceAsyncTasks.LocalListener()
        {
            @Override
            public void onSuccess()
            {
                listener.onDataChanged(row);
            }

            @Override
            public void onFailure()
            {
                // Don't block the user. Always pass back control as if the save was successful.
                listener.onDataChanged(row);
            }
        });
    }

    public void updateData(View layout)
    {
        if (homeHealthCare.getBillablePeriod() != null)
        {
            // Start date first; replaced below by the end date if there is one
            ((TextView)layout.findViewById(R.id.date_tv)).setText(homeHealthCare.getBillablePeriod().start);
        }

        NpiKey npiKey = new NpiKey(homeHealthCare.getProviderNpi());
        // A provider missing from the map leaves its name, phone and classification null, which
        // hides their rows below.
        NpiProvider npiProvider = npiProvidersMap.get(npiKey);

        String providerName = null;
        String providerPhoneNumber= null;
        String providerClassification = null;

        if( npiProvider != null)
        {
            providerName = utils.formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(), npiProvider.getLegalCredentials());
            providerPhoneNumber = utils.formatTelephoneNumberFor(npiProvider.getPhone());
            providerClassification = npiProvider.getClassification();
        }

        if (homeHealthCare.getBillablePeriod() != null)
        {
            // With a start but an empty end, the whole date row is hidden and the start set above
            // never shows. With no billable period at all, the row keeps its layout defaults.
            if (!TextUtils.isEmpty(homeHealthCare.getBillablePeriod().end))
            {
                // Show the end date when there is one, otherwise hide the date
                ((TextView)layout.findViewById(R.id.date_tv)).setText(homeHealthCare.getBillablePeriod().end);
            }
            else
            {
                layout.findViewById(R.id.date_container).setVisibility(View.GONE);
            }
        }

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

        // Principal Diagnosis for the Home Health Care card.
        PrincipalDiagnosis principalDiagnosis = homeHealthCare.getPrincipalDiagnosis();
        if (principalDiagnosis != null)
        {
            if (!TextUtils.isEmpty(principalDiagnosis.getCode()))
            {
                // The code is turned into readable text through the conditions API. A null result
                // or one not marked as found hides the row instead of showing the raw code.
                ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
                if (conditionsProcedures != null && conditionsProcedures.getFound())
                {
                    layout.findViewById(R.id.principal_diagnosis_container).setVisibility(View.VISIBLE);
                    ((TextView)layout.findViewById(R.id.principal_diagnosis_tv)).setText(conditionsProcedures.getDisplayText());
                }
                else
                {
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

        // Telephone number for the Home Health Care Card
        if (!TextUtils.isEmpty(providerPhoneNumber))
        {
            layout.findViewById(R.id.telephone_container).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.telephone_tv)).setText(providerPhoneNumber);
        }
        else
        {
            layout.findViewById(R.id.telephone_container).setVisibility(View.GONE);
        }
    }

    private boolean hasDataChanged()
    {
        // A change is reported when either box was touched at least once, whatever its final
        // state.
        boolean rc = false;

        if (inError || entryPrivate)
        {
            rc = true;
        }

        return rc;
    }

    /**
     * The listener is called with the dialog's row after each save attempt, whether the save
     * succeeded or failed.
     */
    public void setListener(Listener listener)
    {
        this.listener = listener;
    }
}
