/*
 * Shows one imaging study in a dialog: study name, service date, and the provider's name, type and
 * phone looked up by NPI. Two checkboxes let the user mark the study as reported in error or as
 * private. The study and its row index come from the fragment arguments, and a Gson clone taken on
 * creation keeps the state before any edit. The checkbox listeners only record what the user
 * touched; on dismissal those changes are written to the study and saved asynchronously along with
 * the clone. The Listener is then told which row changed, so setListener must be called before a
 * save can finish.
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
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.summary.async_tasks.ImagingStudiesAsyncTasks;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImagingStudiesDialog extends DialogFragment {

    private static final String TAG = "ImagingStudiesDialog";

    private Utils utils;
    private ImagingStudy imagingStudy;
    /**
     * Snapshot taken before any edit and passed to the save task next to the edited study.
     */
    private ImagingStudy clonedImagingStudy;
    /**
     * Becomes true once the user toggles the in-error box; inErrorCheckedState keeps the box's
     * latest value, which saveData writes only when this flag is set.
     */
    private boolean inError;
    private boolean inErrorCheckedState;
    /**
     * Same role as inError, for the private checkbox and entryPrivateCheckedState.
     */
    private boolean entryPrivate;
    private boolean entryPrivateCheckedState;

    private Map<NpiKey, NpiProvider> npiProvidersMap;
    private Listener listener;
    /**
     * Position of the study in the caller's list, passed back through onDataChanged.
     */
    private int row;
    private Api api;

    public interface Listener {
        void onDataChanged(int row);
    }

    public static ImagingStudiesDialog newInstance() {
        return new ImagingStudiesDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);
        // Fetched here because onCreateView needs it for both the clone and the NPI map.
        api = ((TheApplication) getActivity().getApplication()).getApi();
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
        // The arguments must hold "key_data" and "key_row"; a missing bundle or study fails on
        // this line.
        imagingStudy = args.getParcelable("key_data");
        row = args.getInt("key_row");
        clonedImagingStudy = imagingStudy.clone(api.getGson());

        List<ImagingStudy> imagingStudies = new ArrayList<>();
        imagingStudies.add(imagingStudy);
        // Builds the map from a one-element list, so the lookup used for lists of studies also
        // serves this single study.
        npiProvidersMap = api.createNpiMap(new ArrayList<>(imagingStudies));
        utils = new Utils();

        View view = inflater.inflate(R.layout.imaging_studies_dialog, container);
        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);

        String inError = imagingStudy.getInError();
        // Only a value equal to HMContext.TRUE, ignoring case, checks the box; null or any other
        // value leaves it unchecked.
        if (inError != null && HMContext.TRUE.equalsIgnoreCase(inError.toString())) {
            CheckBox mInErrorChkBox = (CheckBox) view.findViewById(R.id.reported_in_error);
            mInErrorChkBox.setChecked(true);
        } else {
            CheckBox mInErrorChkBox = (CheckBox) view.findViewById(R.id.reported_in_error);
            mInErrorChkBox.setChecked(false);
        }

        // A missing private state counts as private
        String privateState = imagingStudy.getPrivateState();
        if (privateState != null && !HMContext.TRUE.equalsIgnoreCase(privateState.toString())) {
            CheckBox mEntryPrivate = (CheckBox) view.findViewById(R.id.entry_private);
            mEntryPrivate.setChecked(false);
        } else {
            CheckBox mEntryPrivate = (CheckBox) view.findViewById(R.id.entry_private);
            mEntryPrivate.setChecked(true);
        }

        updateData(view);
        // Listeners are attached after the initial setChecked calls, so setting up the boxes does
        // not mark anything as changed.
        setClickHandlers(view);

        // Both change flags start false for this view, so only toggles made after it is built lead
        // to a save.
        this.inError = false;
        entryPrivate = false;

        return view;
    }

    private void setClickHandlers(View view) {
        CheckBox mInErrorChkBox = (CheckBox) view.findViewById(R.id.reported_in_error);
        mInErrorChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                inErrorCheckedState = isChecked;
                inError = true;
            }
        });

        CheckBox mEntryPrivate = (CheckBox) view.findViewById(R.id.entry_private);
        mEntryPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                entryPrivateCheckedState = isChecked;
                entryPrivate = true;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // While the activity is being recreated, or after its state is saved, only the default
        // dismissal runs and nothing is saved. Otherwise, changed data starts an asynchronous save
        // that dismisses the dialog in its callbacks.
        if (getActivity() != null && getActivity().isChangingConfigurations() || isStateSaved()) {
            super.onDismiss(dialog);
        } else if (hasDataChanged()) {
            saveData();
        } else {
            dismiss();
        }
    }

    private void saveData() {
        // Writes only the fields the user toggled; an untouched box leaves the study's loaded
        // value as it was.
        if (inError) {
            imagingStudy.setInError(inErrorCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (entryPrivate) {
            imagingStudy.setPrivateState(entryPrivateCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        // Success and failure both notify the listener and close the dialog, so the caller
        // refreshes the row either way.
        new ImagingStudiesAsyncTasks().saveImagingStudy(api, imagingStudy, clonedImagingStudy, new ImagingStudiesAsyncTasks.LocalListener() {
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
     * Reads imagingStudy and npiProvidersMap, so it must run after onCreateView has set both.
     */
    public void updateData(View view) {

        String providerName = null;
        String providerTelephone = null;
        String providerType = null;
        String date = null;
        String study = imagingStudy.getStudy();

        // If the provider's NPI is not in the map, name, type and phone stay null. The name and
        // type sections are then hidden and the phone reads "N/A".
        NpiProvider provider = npiProvidersMap.get(new NpiKey(imagingStudy.getProviderNpi()));
        if (provider != null) {

            String providerFirstName = provider.getLegalFirstName();
            String providerLastName = provider.getLastName();
            String providerCredential = provider.getLegalCredentials();
            providerName = utils.formatProviderName(providerFirstName, providerLastName, providerCredential);
            providerTelephone = utils.formatTelephoneNumberFor(provider.getPhone());
            providerType = provider.getClassification();
        }

        // With no serviced period the date view keeps its layout text; a period with an empty
        // start shows "N/A".
        if (imagingStudy.getServicedPeriod() != null) {
            if (!TextUtils.isEmpty(imagingStudy.getServicedPeriod().start)) {
                date = imagingStudy.getServicedPeriod().start;
                TextView mDate = (TextView) view.findViewById(R.id.date_tv);
                mDate.setText(date);
            } else {
                TextView mDate = (TextView) view.findViewById(R.id.date_tv);
                mDate.setText("N/A");
            }
        }

        if (!TextUtils.isEmpty(providerName)) {
            view.findViewById(R.id.provider_container).setVisibility(View.VISIBLE);
            TextView mProviderName = (TextView) view.findViewById(R.id.provider_tv);
            mProviderName.setText(providerName);
        } else {
            view.findViewById(R.id.provider_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(providerType)) {
            view.findViewById(R.id.provider_type_container).setVisibility(View.VISIBLE);
            TextView mProviderType = (TextView) view.findViewById(R.id.provider_type_tv);
            mProviderType.setText(providerType);
        } else {
            view.findViewById(R.id.provider_type_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(study)) {
            view.findViewById(R.id.study_container).setVisibility(View.VISIBLE);
            TextView mStudy = (TextView) view.findViewById(R.id.study_tv);
            mStudy.setText(study);
        } else {
            view.findViewById(R.id.study_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(providerTelephone)) {
            TextView mTelephone = view.findViewById(R.id.telephone_tv);
            mTelephone.setText(providerTelephone);
        } else {
            TextView mTelephone = view.findViewById(R.id.telephone_tv);
            mTelephone.setText("N/A");
        }
    }

    private boolean hasDataChanged() {
        // True once either box was toggled, even if toggled back. For example, checking then
        // unchecking in-error still writes HMContext.FALSE and runs a save.
        return inError || entryPrivate;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
