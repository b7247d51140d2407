/*
 * Shows one immunization record in a dialog where the user can mark it in error, private or with
 * side effects, add a reaction note, change the administered date of self-entered records, or
 * delete self-entered records. onCreateView reads the record and its list row from the arguments,
 * keeps a Gson clone of the unedited record, builds the screen and wires the controls. Each
 * checkbox listener sets a "touched" flag plus the latest checked state. On dismissal, onDismiss
 * asks hasDataChanged, and saveData copies only the touched fields onto the record before handing
 * record and clone to ImmunizationsAsyncTasks. setListener must be called before showing, because
 * delete, save and the MedlinePlus link all call the listener directly.
 */
package com.valdanix.ibb.summary.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.common.ImmunizationReactionDialog;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.summary.async_tasks.ImmunizationsAsyncTasks;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TheImmunizationDialog extends DialogFragment {

    private static final String TAG = TheImmunizationDialog.class.getSimpleName();
    private Immunization immunization;
    private Api api;
    private Listener listener;

    /**
     * Position of this record in the caller's list, read from "key_row" and passed back unchanged
     * in every listener callback.
     */
    private int row;

    /**
     * Touched flags, one per editable field: true means the user changed that control, so saveData
     * must write the matching state field to the record.
     */
    private boolean entryPrivate;
    private boolean sideEffects;
    private boolean dateChanged;
    private boolean inError;

    /**
     * Latest checked value of each checkbox, applied only when its touched flag above is set.
     */
    private boolean inErrorCheckedState;
    private boolean entryPrivateCheckedState;
    private boolean sideEffectsCheckedState;

    /**
     * Holds the date picked in setDate as both start and end of the period; only read when
     * dateChanged is true.
     */
    private ServicedPeriod changedlServicedPeriod;
    /**
     * Stays null until the reaction dialog returns text, so a non-null value alone counts as a
     * change in hasDataChanged.
     */
    private String reaction = null;
    /**
     * Snapshot of the record before any edit, sent with the edited record to the async save and
     * delete calls.
     */
    private Immunization clonedImmunization;
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");


    public static TheImmunizationDialog newInstance() {
        return new TheImmunizationDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);
        // Needs the fragment attached to an activity whose application is TheApplication, since
        // the cast and getActivity() have no fallback.
        this.api = ((TheApplication) getActivity().getApplication()).getApi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Expects arguments with a parcelable "key_data" and an int "key_row"; without them the
        // immunization is null and the calls below fail.
        this.immunization = b.getParcelable("key_data");
        this.row = b.getInt("key_row");
        // Cloned before any listener can modify the record, so the clone reflects the stored
        // state.
        this.clonedImmunization = immunization.clone(api.getGson());
        final View view = inflater.inflate(R.layout.immunization_dialog, container);
        boolean selfEntered = this.immunization.getType().equals(Api.ModelType.SELF_ENTERED);
        // The reaction label is hidden by default and shown only when the record already has a
        // reaction.
        if (this.immunization.getReaction() != null) {
            view.findViewById(R.id.reaction_tv).setVisibility(View.VISIBLE);
        }
        ((CheckBox) view.findViewById(R.id.in_error)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                inErrorCheckedState = isChecked;
                // Any toggle, even one back to the original value, marks the field as touched.
                inError = true;

            }
        });
        ((CheckBox) view.findViewById(R.id.alert)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sideEffectsCheckedState = isChecked;
                sideEffects = true;
                // Checking the box reveals the reaction button; unchecking it does not hide the
                // button again.
                if (isChecked) {
                    view.findViewById(R.id.reaction_button).setVisibility(View.VISIBLE);
                }
            }
        });
        view.findViewById(R.id.reaction_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReactionButtonClicked();
            }
        });
        if (this.immunization.getReaction() != null) {
            ((TextView) view.findViewById(R.id.reaction_tv)).setText(immunization.getReaction());
            ((TextView) view.findViewById(R.id.reaction_button)).setText("Edit");
        }
        ((CheckBox) view.findViewById(R.id.entry_private)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                entryPrivate = true;
                entryPrivateCheckedState = isChecked;
            }
        });

        if (selfEntered) {
            view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete is wired only for records whose type is SELF_ENTERED.
                    new ImmunizationsAsyncTasks().deleteImmunization(api, immunization, clonedImmunization, new ImmunizationsAsyncTasks.LocalListener() {
                        @Override
                        public void onSuccess() {
                            listener.onRowDeleted(row);
                            // Flags are cleared before dismiss() so the onDismiss that follows
                            // finds no changes and does not save the deleted record.
                            inError = false;
                            sideEffects = false;
                            entryPrivate = false;
                            dateChanged = false;
                            reaction = null;
                            dismiss();
                        }

                        @Override
                        public void onFailure() {
                            dismiss();
                        }
                    });
                }
            });
        }

        // EPIC and HUMANA records use their own name, standard and code for the details text and
        // the MedlinePlus link.
        if (this.immunization.getType() == Api.ModelType.EPIC || this.immunization.getType() == Api.ModelType.HUMANA) {
            ((TextView) view.findViewById(R.id.details)).setText(this.immunization.getName());
            view.findViewById(R.id.medline_logo).setTag(R.id.code_standard, this.immunization.getStandard());
            view.findViewById(R.id.medline_logo).setTag(R.id.code, this.immunization.getCode());
            view.findViewById(R.id.medline_logo).setTag(R.id.diag_name, this.immunization.getName());
        } else {
            String code, name, details;
            // For other types the record's code is looked up; the looked-up entry supplies code
            // and text unless it is null, not found, or an NDC code, in which case the record's
            // own ACode and name are used.
            ConditionsProcedures condition = api.getConditionsApi().getConditionsProceduresFor(
                    this.immunization.getCode()
            );
            if (condition == null || !condition.getFound() || condition.getStandard().equalsIgnoreCase("ndc")) {
                code = this.immunization.getACode();
                name = this.immunization.getName();
                details = this.immunization.getName();
            } else {
                code = condition.getACode();
                name = condition.getDisplayText();
                // For CVX entries the long description is preferred, falling back to the display
                // text when it is empty.
                if (condition.getStandard().equalsIgnoreCase("cvx")) {
                    if (!TextUtils.isEmpty(condition.getCvxLongDescription())) {
                        details = condition.getCvxLongDescription();
                    } else {
                        details = condition.getDisplayText();
                    }
                } else {
                    details = condition.getDisplayText();
                }

            }
            // Details fall back to the name, then to "N/A", so the field is never left blank.
            if (!TextUtils.isEmpty(details)) {
                ((TextView) view.findViewById(R.id.details)).setText(details);
            } else if (!TextUtils.isEmpty(name)) {
                ((TextView) view.findViewById(R.id.details)).setText(name);
            } else {
                ((TextView) view.findViewById(R.id.details)).setText("N/A");
            }
            // In this branch the link always uses the acode standard with whichever code was
            // chosen above.
            view.findViewById(R.id.medline_logo).setTag(R.id.code_standard, Api.Standard.acode);
            view.findViewById(R.id.medline_logo).setTag(R.id.code, code);
            view.findViewById(R.id.medline_logo).setTag(R.id.diag_name, this.immunization.getName());
        }

        view.findViewById(R.id.medline_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are read back from the view tags at click time, so the tags set above
                // decide what is sent; language is empty and the keyword arguments are null.
                String code = (String) view.getTag(R.id.code);
                Api.Standard codeStandard = (Api.Standard) view.getTag(R.id.code_standard);
                String diagName = (String) view.getTag(R.id.diag_name);
                listener.onMedlinePlusClicked(
                        diagName,
                        code,
                        codeStandard,
                        "",
                        null,
                        null
                );
            }
        });
        // Date editing depends on the source string "SelfEntered", a separate check from the type
        // test used for delete.
        if (immunization.getSource().equalsIgnoreCase("SelfEntered")) {
            view.findViewById(R.id.administered).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: click self entered date");
                    setDate(view);
                }
            });
        }
        // bindView calls setChecked on the checkboxes, which fires the listeners and sets their
        // touched flags.
        bindView(view);
        // Resetting the flags after bindView undoes the changes that binding itself triggered, so
        // only user actions count as edits.
        inError = false;
        sideEffects = false;
        entryPrivate = false;
        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }

    public void onReactionButtonClicked() {
        // The chosen text is stored in reaction and shown in the label; it reaches the record only
        // when saveData runs on dismissal.
        final ImmunizationReactionDialog dialog = ImmunizationReactionDialog.newInstance();
        dialog.setListener(new ImmunizationReactionDialog.Listener() {
            @Override
            public void onDataChanged(String comment) {
                ((TextView) getView().findViewById(R.id.reaction_tv)).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.reaction_tv)).setText(comment);
                ((TextView) getView().findViewById(R.id.reaction_button)).setText("Edit");
                reaction = comment;
            }
        });

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Any existing fragment with the same tag is removed first so only one reaction dialog is
        // shown at a time.
        api.getUtil().removeFragment(fm, "immunization_reaction_dialog");

        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(fm, "immunization_reaction_dialog");
    }

    // onDismiss is called on ANY dismissal (yes or no button) of the dialog
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Precedence makes this (activity present and changing configuration) or state already
        // saved; in those cases the dialog closes without saving.
        if (getActivity() != null && getActivity().isChangingConfigurations() || isStateSaved()) {
            super.onDismiss(dialogInterface);
        } else if (hasDataChanged()) {
            saveData();
        } else {
            this.dismiss();
        }
    }

    /**
     * Writes only the fields whose touched flag is set, converting checkbox states to
     * HMContext.TRUE or FALSE, then saves asynchronously.
     */
    private void saveData() {
        if (inError) {
            this.immunization.setInError(inErrorCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (entryPrivate) {
            this.immunization.setPrivateState(entryPrivateCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (sideEffects) {
            this.immunization.setHasSideEffects(sideEffectsCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (dateChanged) {
            this.immunization.setServicedPeriod(changedlServicedPeriod);
        }

        if (reaction != null) {
            this.immunization.setReaction(reaction);
        }

        new ImmunizationsAsyncTasks().saveImmunization(api, immunization, clonedImmunization, new ImmunizationsAsyncTasks.LocalListener() {
            @Override
            public void onSuccess() {
                // Success and failure both report the row and whether the date changed, then
                // dismiss.
                listener.onDataChanged(row, dateChanged);
                dismiss();
            }

            @Override
            public void onFailure() {
                listener.onDataChanged(row, dateChanged);
                dismiss();
            }
        });

    }

    /**
     * Sets visibility and initial values from the record; for self-entered records the source,
     * source text and in-error controls are hidden and the date is shown in link colour to show it
     * can be tapped.
     */
    private void bindView(View view) {
        List<NpiProvider> npiProviders = this.api.getNpiProviders();
        Boolean selfEntered = this.immunization.getType().equals(Api.ModelType.SELF_ENTERED);
        String source = this.immunization.getSource();
        CareService careService = api.getSourceIdCareServicesMap().get(source);
        if (selfEntered) {
            view.findViewById(R.id.source_self).setVisibility(View.VISIBLE);
            view.findViewById(R.id.source).setVisibility(View.GONE);
            view.findViewById(R.id.source_txt).setVisibility(View.GONE);
            view.findViewById(R.id.in_error).setVisibility(View.GONE);
            TextView et = (TextView) view.findViewById(R.id.administered);
            et.setTextColor(getResources().getColor(R.color.link_text_color));
        } else {
            view.findViewById(R.id.source_self).setVisibility(View.GONE);
            view.findViewById(R.id.source).setVisibility(View.VISIBLE);
            view.findViewById(R.id.source_txt).setVisibility(View.VISIBLE);
            // Only UnitedHealthcare sources show a facility; its name comes from the NPI provider
            // list.
            if (careService != null && careService.getEmrType().equals(HxServices.Type.UNITEDHEALTHCARE.name())) {
                // A probe holding just the facility NPI is used with contains and indexOf, so the
                // lookup depends on how NpiProvider.equals compares this probe.
                NpiProvider comp = new NpiProvider(null, this.immunization.getFacilityNpi(), null, null, null, null, null, null, null, null,
                        null, null, null, null, null);
                NpiProvider provider = null;
                if (npiProviders.contains(comp)) {
                    provider = npiProviders.get(npiProviders.indexOf(comp));
                }
                String legalBusinessName = null;
                if (provider != null) {
                    legalBusinessName = provider.getLegalBusinessName();
                }
                // When no provider or no legal business name is found, the whole administered
                // block is hidden.
                if (TextUtils.isEmpty(legalBusinessName)) {
                    view.findViewById(R.id.administered_container).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.administered_container).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.facility_container).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.facility_tv)).setText(legalBusinessName);
                }
            }
        }
        ((TextView) view.findViewById(R.id.source)).setText(careService != null ? careService.getDisplayName() : source);
        if (selfEntered) {
            view.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.source_self).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.delete_button).setVisibility(View.GONE);
            view.findViewById(R.id.source_self).setVisibility(View.GONE);
        }
        if(this.immunization.getServicedPeriod() != null){
            // A start of "1930-01-01" is displayed as "N/A", the same as a missing period.
            if(!this.immunization.getServicedPeriod().start.equalsIgnoreCase("1930-01-01")){
                String administered = this.immunization.getServicedPeriod().start;
                ((TextView) view.findViewById(R.id.administered)).setText(administered);
            }else{
                ((TextView) view.findViewById(R.id.administered)).setText("N/A");
            }
        }else{
            ((TextView) view.findViewById(R.id.administered)).setText("N/A");
        }

        String inError = this.immunization.getInError();
        // A null in-error value checks the box, like an explicit true.
        if (inError == null || HMContext.TRUE.equalsIgnoreCase(inError.toString())) {
            ((CheckBox) view.findViewById(R.id.in_error)).setChecked(true);
        } else {
            ((CheckBox) view.findViewById(R.id.in_error)).setChecked(false);
        }
        String hasSideEffects = this.immunization.getHasSideEffects();
        // Side effects stay checked unless the value is exactly FALSE; null also checks the box.
        if (hasSideEffects != null && HMContext.FALSE.equalsIgnoreCase(hasSideEffects)) {
            ((CheckBox) view.findViewById(R.id.alert)).setChecked(false);
        } else {
            ((CheckBox) view.findViewById(R.id.alert)).setChecked(true);
        }
        ((CheckBox) view.findViewById(R.id.alert)).forceLayout();
        String isPrivate = this.immunization.getPrivateState();
        // Privacy defaults to checked when null, as for in-error.
        if (isPrivate == null || HMContext.TRUE.equalsIgnoreCase(isPrivate)) {
            ((CheckBox) view.findViewById(R.id.entry_private)).setChecked(true);
        } else {
            ((CheckBox) view.findViewById(R.id.entry_private)).setChecked(false);
        }
    }

    /**
     * Opens a date picker set to today and, on a pick, stores the date as a one-day period and
     * marks it changed.
     */
    private void setDate(final View view) {
        DateTime dateTime = DateTime.now();
        int year = dateTime.getYear();
        // DatePicker months are zero-based while Joda months start at 1, hence the minus one here
        // and the plus one in the callback; picking the third month gives monthOfYear 2, which
        // becomes month 3 and prints as "-03-".
        int month = dateTime.getMonthOfYear() - 1;
        int day = dateTime.getDayOfMonth();

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                android.R.style.Theme_Holo_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int monthOfYear,
                                  int dayOfMonth) {
                DateTime newDateTime = new DateTime();
                Log.d(TAG, "year" + year);
                Log.d(TAG, "mon" + monthOfYear);
                Log.d(TAG, "dd" + dayOfMonth);

                // Midnight on the picked day, formatted as yyyy-MM-dd.
                newDateTime = new DateTime(year, monthOfYear+1, dayOfMonth, 0, 0, 0, 0);
                String formattedDate = formatter.print(newDateTime);
                changedlServicedPeriod = new ServicedPeriod();
                changedlServicedPeriod.start = formattedDate;
                changedlServicedPeriod.end = formattedDate;
                dateChanged = true;
                ((TextView) view.findViewById(R.id.administered)).setText(formattedDate);
            }
        }, year, month, day);
        datePickerDialog.setTitle(Html.fromHtml("<font color=\'"
                + getResources().getColor(R.color.date_dialog_title) + "\'>" + "Date Immunization Received" + "</font>"));
        // The latest selectable date is the current moment, so future dates cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(DateTime.now().getMillis());
        datePickerDialog.show();
    }

    private boolean hasDataChanged() {
        // True if any field was touched or a reaction was entered, regardless of whether the final
        // value matches the original.
        return sideEffects || entryPrivate || dateChanged || inError || reaction != null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks to the host; dateChanged in onDataChanged tells the host whether the administered
     * date was edited, and onRowDeleted gives the row removed by a successful delete.
     */
    public interface Listener {
        void onDataChanged(int row, boolean dateChanged);

        void onMedlinePlusClicked(String diagnosisName, String diagnosisCode, Api.Standard standard, String language, String keyword, Api.Standard keywordStandard);

        void onRowDeleted(int row);
    }
}
