/*
 * Shows one provider's NPI details with three checkboxes (reported in error, private, in use) that
 * edit flags on the Provider passed as "key_data". The NpiProvider from "key_data2" supplies the
 * displayed text, and "key_row" is the row index handed back to the listener. A Gson clone of the
 * provider is taken before any edit. When the dialog is dismissed after at least one checkbox was
 * toggled, only the toggled flags are written onto the provider.
 * ProvidersAsyncTasks.saveNpiProvider then receives both the edited provider and the clone, and
 * either outcome reports the row to the listener and dismisses. Dismissals caused by a
 * configuration change or after state was saved skip saving.
 */
package com.valdanix.ibb.summary.dialogs;

import android.app.Application;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.summary.async_tasks.ProvidersAsyncTasks;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

public class ProvidersDialog extends DialogFragment {
    private static final String TAG = ProvidersDialog.class.getSimpleName();

    private Api api;
    private Listener listener;
    private Provider provider;
    private NpiProvider providerNpi;
    /**
     * Row index from the arguments, passed back unchanged in onDataChanged.
     */
    private int row;
    /**
     * Snapshot of the provider's values before this dialog edits them, sent alongside the edited
     * provider when saving.
     */
    private Provider clonedProvider;
    private Utils utils;

    /**
     * Latest checked value seen by each listener. It is read only when the matching *Clicked flag
     * is true.
     */
    private boolean inErrorCheckedState;
    private boolean entryPrivateCheckedState;
    private boolean entryCurrentCheckedState;

    /**
     * Set when the user toggles the matching checkbox, and used both to decide whether to save and
     * which fields to write.
     */
    private boolean inErrorRadioButtonClicked;
    private boolean entryPrivateRadioButtonClicked;
    private boolean entryCurrentRadioButtonClicked;

    public static ProvidersDialog newInstance() {
        return new ProvidersDialog();
    }

    public ProvidersDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);

        final Application application = getActivity().getApplication();
        api = ((TheApplication) application).getApi();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        provider = arguments.getParcelable("key_data");
        providerNpi = arguments.getParcelable("key_data2");
        row = arguments.getInt("key_row");
        // Must run before saveData mutates provider, so the clone keeps the original flag values.
        clonedProvider = provider.clone(api.getGson());
        utils = new Utils();
        final View view = inflater.inflate(R.layout.providers_dialog, container);
        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);

        final String isProviderError = provider.getInError();
        // Checked only when the value equals HMContext.TRUE ignoring case. A null value leaves the
        // box unchecked.
        if (isProviderError != null && HMContext.TRUE.equalsIgnoreCase(isProviderError.toString())) {
            ((CheckBox)view.findViewById(R.id.reported_in_error)).setChecked(true);
        } else {
            ((CheckBox)view.findViewById(R.id.reported_in_error)).setChecked(false);
        }


        final String isProviderPrivate = provider.getPrivateState();
        // Unlike the in-error box, this one defaults to checked. Null or TRUE gives checked, and
        // only a non-null non-TRUE value, e.g. "false", gives unchecked.
        if (isProviderPrivate != null && !HMContext.TRUE.equalsIgnoreCase(isProviderPrivate.toString())) {
            ((CheckBox)view.findViewById(R.id.entry_private)).setChecked(false);
        } else {
            ((CheckBox)view.findViewById(R.id.entry_private)).setChecked(true);
        }


        // Same rule as the private box: null counts as in use.
        final String isProviderCurrent = provider.getInUse();
        if (isProviderCurrent != null && !HMContext.TRUE.equalsIgnoreCase(isProviderCurrent.toString())) {
            ((CheckBox)view.findViewById(R.id.in_use)).setChecked(false);
        } else {
            ((CheckBox)view.findViewById(R.id.in_use)).setChecked(true);
        }

        updateData(view);
        // Handlers are attached after the initial setChecked calls above, so those programmatic
        // changes do not count as user toggles.
        setClickHandlers(view);

        // Clears the toggle flags so only changes the user makes from now on mark the data as
        // changed.
        inErrorRadioButtonClicked = false;
        entryPrivateRadioButtonClicked = false;
        entryCurrentRadioButtonClicked = false;
        return view;
    }

    private void setClickHandlers(View view) {
        ((CheckBox)view.findViewById(R.id.reported_in_error)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                // Toggling a box twice still marks it as changed. The value saved is then the same
                // as the original.
                inErrorCheckedState = checked;
                inErrorRadioButtonClicked = true;
            }
        });
        ((CheckBox)view.findViewById(R.id.entry_private)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                entryPrivateCheckedState = checked;
                entryPrivateRadioButtonClicked = true;
            }
        });

        ((CheckBox)view.findViewById(R.id.in_use)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                entryCurrentCheckedState = checked;
                entryCurrentRadioButtonClicked = true;
            }
        });

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // && binds tighter than ||, so this reads (activity present and changing configurations)
        // or state already saved. In either case the dismissal goes through without saving.
        if (getActivity() != null && getActivity().isChangingConfigurations() || isStateSaved()) {
            super.onDismiss(dialog);
        } else if (hasDataChanged()){
            saveData();
        } else {
            dismiss();
        }
    }

    private void saveData() {
        // Untouched checkboxes leave their provider field as it was, including null. For example,
        // toggling only "private" writes setPrivateState and nothing else.
        if(inErrorRadioButtonClicked){
            provider.setInError(inErrorCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if(entryPrivateRadioButtonClicked){
            provider.setPrivateState(entryPrivateCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if(entryCurrentRadioButtonClicked){
            provider.setInUse(entryCurrentCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        ProvidersAsyncTasks providersTask = new ProvidersAsyncTasks();
        // Success and failure both notify the listener with the row and dismiss, so the caller
        // refreshes the row whatever the outcome.
        providersTask.saveNpiProvider(api, provider, clonedProvider, new ProvidersAsyncTasks.LocalListener() {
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

    /**
     * Fills the dialog from providerNpi and provider.getSource(). A section with no value is
     * hidden, except the phone, which shows "N/A".
     */
    public void updateData(View view) {
        final String phone = providerNpi.getPhone();
        final String source = provider.getSource();

        final String firstName = providerNpi.getLegalFirstName();
        final String lastName = providerNpi.getLastName();
        final String credentials = providerNpi.getLegalCredentials();
        final String businessName = providerNpi.getLegalBusinessName();

        final String specialty = providerNpi.getClassification();

        final String addressOne = providerNpi.getFirstLocationAddress();
        final String addressTwo = providerNpi.getSecondLocationAddress();
        final String city = providerNpi.getCity();
        final String state = providerNpi.getState();
        final String zip = providerNpi.getPostalCode();

        final String formattedPhone = utils.formatTelephoneNumberFor(phone);
        final String formattedName = utils.formatProviderName(firstName, lastName, credentials);
        final String formattedAddress = utils.formatNpiAddress(addressOne, addressTwo, city, state, zip);

        // The business name takes priority over the formatted person name. With an empty business
        // name and a formatted name of "Smith", "Smith" is shown. With both present, the business
        // name is shown.
        if (TextUtils.isEmpty(businessName) && !TextUtils.isEmpty(formattedName)) {
            ((TextView)view.findViewById(R.id.provider_tv)).setText(formattedName);
        }

        if (!TextUtils.isEmpty(businessName)) {
            ((TextView)view.findViewById(R.id.provider_tv)).setText(businessName);
        }

        // The provider row is hidden only when neither name is available.
        if (TextUtils.isEmpty(formattedName) && TextUtils.isEmpty(businessName)) {
            view.findViewById(R.id.provider_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(formattedPhone)) {
            ((TextView)view.findViewById(R.id.telephone_tv)).setText(formattedPhone);
        } else {
            ((TextView)view.findViewById(R.id.telephone_tv)).setText("N/A");
        }

        if (!TextUtils.isEmpty(specialty)) {
            ((TextView)view.findViewById(R.id.specialty_tv)).setText(specialty);
        } else {
            view.findViewById(R.id.specialty_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(formattedAddress)) {
            ((TextView)view.findViewById(R.id.address_tv)).setText(formattedAddress);
        } else {
            view.findViewById(R.id.address_container).setVisibility(View.GONE);
        }

        // The source text is resolved in order: the care-service display name from the map first,
        // then "VA" for either VA source constant, then the raw source string. The section is
        // hidden when the source is empty.
        CareService theSource = api.getSourceIdCareServicesMap().get(source);

        if (theSource != null) {
            ((TextView)view.findViewById(R.id.source_tv)).setText(theSource.getDisplayName());
        } else if(!TextUtils.isEmpty(source)){
            if(source.equalsIgnoreCase(Constants.SOURCE_VA_LIGHTHOUSE) || source.equalsIgnoreCase(Constants.SOURCE_VA)){
                ((TextView)view.findViewById(R.id.source_tv)).setText("VA");
            } else {
                ((TextView)view.findViewById(R.id.source_tv)).setText(source);
            }
        } else {
            view.findViewById(R.id.source_container).setVisibility(View.GONE);
        }
    }

    private boolean hasDataChanged() {
        // True if any checkbox was toggled, whatever its final state.
        return inErrorRadioButtonClicked || entryPrivateRadioButtonClicked || entryCurrentRadioButtonClicked;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onDataChanged(int row);
    }
}
