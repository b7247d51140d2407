/*
 * Shows one condition record in a dialog: the user can mark it current, in error or private and,
 * for self-entered records, change its reported date or delete it. Edits are written back when the
 * dialog is dismissed. onCreateView reads the condition, its deduplicated group and a row index
 * from the arguments, and clones the condition. It also snapshots the three flag strings, wires
 * checkbox listeners that record state plus a touched flag, and fills the view through updateView.
 * On dismiss, hasDataChanged compares the touched flags with the snapshot, and saveData hands the
 * edited condition and its clone to ConditionsAsyncTasks, whose callbacks report the row to the
 * Listener and dismiss again.
 */
package com.valdanix.ibb.summary.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.events.DedupedConditionsChangedEvent;
import com.valdanix.ibb.events.VirusCheckEvent;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.summary.async_tasks.ConditionsAsyncTasks;
import com.valdanix.ibb.summary.conditions.ConditionDetails;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TheConditionsDialog extends DialogFragment {

    private static final String TAG = TheConditionsDialog.class.getSimpleName();
    private View view;

    /**
     * The record being edited; saveData writes the touched flags and the picked date into this
     * object.
     */
    private Condition condition;
    /**
     * The group this condition belongs to; its duplicates decide whether the see-more link and the
     * delete button are shown.
     */
    private DeduplicatedCondition dedupedCondition;
    /**
     * Flag strings captured before any edit; hasDataChanged measures the checkbox state against
     * these, not against the live condition.
     */
    private String originalCurrentCondition;
    private String originalInError;
    private String originalIsPrivate;
    /**
     * Position of the condition in the caller's list, handed back unchanged through every Listener
     * callback.
     */
    private int row;
    /**
     * Copy taken before any edit, passed to saveCondition next to the edited condition so both the
     * old and the new state reach the task.
     */
    private Condition clonedCondition;
    private Listener listener;
    private Activity activity;
    /**
     * Set only by the date picker, with start and end both holding the picked day; applied to the
     * condition only when dateChanged is true.
     */
    private BillablePeriod changedBillablePeriod;
    private boolean dateChanged;
    /**
     * Filled by updateView: the count of self-entered members in the group, including this
     * condition, and whether any member is of another type.
     */
    private int selfEnteredCount;
    private boolean nonSelfEnteredInDedupeList;
    private MedicareParserUtils medicareParserUtils;
    /**
     * Each checked-state field mirrors its checkbox, and each paired clicked flag records that the
     * checkbox fired its listener since the last clearChanges.
     */
    private boolean errorCheckedState;
    private boolean currentCheckedState;
    boolean selfEntered;
    private boolean errorRadioButtonClicked;
    private boolean currentRadioButtonClicked;
    private boolean privateCheckedState;
    private boolean privateRadioButtonClicked;
    private Api api;
    /**
     * Produces the yyyy-MM-dd string stored in the billable period and shown in the diagnosed
     * field.
     */
    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");

    public TheConditionsDialog() {
        super();
    }

    public static TheConditionsDialog newInstance() {

        return new TheConditionsDialog();

    }

    /**
     * Runs on the main thread when the deduplicated conditions change: it hides the see-more link
     * and reveals the delete button. It reads the view assigned in onCreateView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DedupedConditionsChangedEvent event) {
        TextView moreDetails = (TextView) view.findViewById(R.id.see_more_tv);
        moreDetails.setVisibility(View.GONE);
        view.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        setCancelable(true);
        // The Api is fetched here because onCreateView needs it to clone the condition and look up
        // code text.
        api = ((TheApplication)getActivity().getApplication()).getApi();
        medicareParserUtils = new MedicareParserUtils();


        // Registration is paired with the unregister in onDestroy, so events reach the dialog for
        // the whole fragment lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept for the date picker, which needs the activity as its context.
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested here, before the fragment gives the dialog its content
        // view; window features cannot be requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle extras = getArguments();
        // All three arguments must be present: the condition and the deduplicated group are
        // dereferenced below without null checks.
        condition = extras.getParcelable("key_data");
        dedupedCondition = extras.getParcelable("key_data2");
        row = extras.getInt("key_row");
        // Cloned before any listener can fire, so the copy holds the stored state even after
        // saveData mutates the condition.
        clonedCondition = condition.clone(api.getGson());

        originalCurrentCondition = condition.getConditionPresent();
        originalInError = condition.getInError();
        originalIsPrivate = condition.getPrivateState();

        // The type must be non-null, since equals is called on it.
        selfEntered = condition.getType().equals(Api.ModelType.SELF_ENTERED);

        view = inflater.inflate(R.layout.condition_dialog, container);

        CheckBox currentCheckBox =
                (CheckBox) view.findViewById(R.id.current);
        // Each listener stores the new state and marks the box as touched; updateView's setChecked
        // calls fire these too, which is why clearChanges runs after it.
        currentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                currentCheckedState = isChecked;
                currentRadioButtonClicked = true;
            }
        });

        final CheckBox errorCheckBox =
                (CheckBox) view.findViewById(R.id.in_error);
        errorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                errorCheckedState = isChecked;
                errorRadioButtonClicked = true;
            }
        });

        CheckBox privateCheckbox =
                (CheckBox) view.findViewById(R.id.entry_private);
        privateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                privateRadioButtonClicked = true;
                privateCheckedState = isChecked;
            }
        });

        // Only self-entered conditions get a delete action; for other types the button has no
        // click handler.
        if (selfEntered) {
            view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConditionsAsyncTasks task = new ConditionsAsyncTasks();
                    task.deleteCondition(api, condition, dedupedCondition, new ConditionsAsyncTasks.LocalListener() {
                        @Override
                        public void onSuccess() {
                            listener.onDelete(row);
                            EventBus.getDefault().post(new VirusCheckEvent());
                            // Cleared so the dismissal does not save the deleted condition again.
                            clearChanges();
                            dismiss();
                        }

                        @Override
                        public void onFailure() {
                            // Unlike onSuccess, the touched flags stay set here, so pending edits
                            // are still weighed when the dialog is dismissed.
                            dismiss();
                        }
                    });
                }
            });

        }

        // The see-more link appears only when the group has duplicates, and it opens the details
        // screen for the whole group.
        if (dedupedCondition.getDuplicates().size() > 0) {
            TextView moreDetails = (TextView) view.findViewById(R.id.see_more_tv);
            moreDetails.setVisibility(View.VISIBLE);
            moreDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startConditionsDetails();
                }
            });
        }

        // For these four record types the stored name is shown directly. Every other type is
        // resolved through the conditions API by its code.
        if (condition.getType().equals(Api.ModelType.EPIC) || condition.getType().equals(Api.ModelType.HUMANA)
                || condition.getType().equals(Api.ModelType.UNITED_HEALTHCARE) || condition.getType().equals(Api.ModelType.CARE_SOURCE)) {

            TextView nameView = (TextView) view.findViewById(R.id.details);
            nameView.setText(condition.getName());
            // The MedlinePlus click handler reads the code standard, code and name back from these
            // view tags.
            view.findViewById(R.id.medline_logo).setTag(R.id.code_standard, condition.getStandard());
            view.findViewById(R.id.medline_logo).setTag(R.id.code, condition.getCode());
            view.findViewById(R.id.medline_logo).setTag(R.id.diag_name, condition.getName());


        } else {


            String conditionCode = condition.getCode();

            ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());

            // When the parser utility rejects the lookup result, the code from that result is
            // shown instead of its display text.
            if (medicareParserUtils.conditionInvalid(conditionsProcedures)) {
                TextView nameView = (TextView) view.findViewById(R.id.details);
                nameView.setText(conditionsProcedures.getCode());

            } else {

                TextView nameView = (TextView) view.findViewById(R.id.details);
                nameView.setText(conditionsProcedures.getDisplayText());
            }

            view.findViewById(R.id.medline_logo).setTag(R.id.code_standard, condition.getStandard());
            view.findViewById(R.id.medline_logo).setTag(R.id.code, conditionCode);
            // The display text is tagged even when the lookup was judged invalid, so the
            // MedlinePlus request may carry an empty or unusable name.
            view.findViewById(R.id.medline_logo).setTag(R.id.diag_name, conditionsProcedures.getDisplayText());

        }

        view.findViewById(R.id.medline_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alternate code and standard tags are never set in this class, and getTag
                // returns null for a key that was never set.
                String codeValue = (String) view.getTag(R.id.code);
                Api.Standard standard = (Api.Standard) view.getTag(R.id.code_standard);
                String alternateCode = (String) view.getTag(R.id.alternate_code);
                Api.Standard alternateStandard = (Api.Standard) view.getTag(R.id.alternate_code_standard);
                String diagName = (String) view.getTag(R.id.diag_name);
                listener.onMedlinePlusClicked(diagName, codeValue, standard, "RONJ", alternateCode, alternateStandard);
            }
        });

        // The date can be edited only for self-entered conditions; the outer view is passed
        // because the click parameter shadows the field.
        if (condition.getSelfEntered()) {
            view.findViewById(R.id.diagnosed_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onClick: click self entered date");
                    setDate(TheConditionsDialog.this.view);
                }
            });

        }

        // The order matters: updateView checks the boxes, which fires the listeners, and
        // clearChanges then forgets those touches so the initial fill does not count as an edit.
        updateView();

        clearChanges();

        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }

    /**
     * Opens the details activity with this group's position in the data manager's deduplicated
     * list. indexOf relies on equals and yields -1 when the group is not in the list.
     */
    private void startConditionsDetails() {
        Log.d(TAG, "onClick: See more... has been clicked");
        Intent conditionsDetailsIntent = new Intent(TheConditionsDialog.this.getActivity(), ConditionDetails.class);
        List<DeduplicatedCondition> conditions = api.getDataManager().getDeduplicatedConditions();
        conditionsDetailsIntent.putExtra("key_data", conditions.indexOf(dedupedCondition));
        conditionsDetailsIntent.putExtra("self_entered", selfEntered);
        startActivity(conditionsDetailsIntent);
    }

    /**
     * Saving goes through the async task, whose callbacks call dismiss again; with no change,
     * dismiss is called directly. A configuration change, or a teardown after the state was
     * saved, goes to the superclass handler.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // && binds tighter than ||, so this reads as (activity present and changing configuration)
        // or state already saved. Either case skips saving.
        if (getActivity() != null && getActivity().isChangingConfigurations() || isStateSaved()) {
            super.onDismiss(dialog);
        } else if (TheConditionsDialog.this.hasDataChanged()) {
            TheConditionsDialog.this.saveData();
        } else {
            dismiss();
        }
    }

    /**
     * Only touched flags are written. For example, a null private state that updateView displays
     * as checked stays null unless the user toggles the box.
     */
    private void saveData() {
        if (errorRadioButtonClicked) {
            condition.setInError(errorCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }
        if (privateRadioButtonClicked) {
            condition.setPrivateState(privateCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (currentRadioButtonClicked) {
            condition.setConditionPresent(currentCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (dateChanged) {
            condition.setBillablePeriod(changedBillablePeriod);
        }
        // Both callbacks report the same row and date flag, so the caller refreshes the row
        // whether or not the save succeeded.
        ConditionsAsyncTasks task = new ConditionsAsyncTasks();
        task.saveCondition(api, condition, dedupedCondition, clonedCondition, new ConditionsAsyncTasks.LocalListener() {
            @Override
            public void onSuccess() {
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

    /** Forgets every touched flag, so hasDataChanged reports no edit. */
    private void clearChanges() {
        errorRadioButtonClicked = false;
        currentRadioButtonClicked = false;
        privateRadioButtonClicked = false;
        dateChanged = false;
    }

    /**
     * A flag counts as changed only when it was touched and its TRUE or FALSE value differs,
     * ignoring case, from the snapshot. If the original in-error value was FALSE and the user
     * checks then unchecks the box, errorValue is FALSE again and nothing counts. A null original
     * differs from any touched value. A picked date always counts, even if it is the same day.
     */
    private boolean hasDataChanged() {
        String errorValue = errorCheckedState ? HMContext.TRUE : HMContext.FALSE;
        String privateValue = privateCheckedState ? HMContext.TRUE : HMContext.FALSE;
        String currentValue = currentCheckedState ? HMContext.TRUE : HMContext.FALSE;
        return dateChanged
                || (currentRadioButtonClicked && !currentValue.equalsIgnoreCase(originalCurrentCondition))
                || (privateRadioButtonClicked && !privateValue.equalsIgnoreCase(originalIsPrivate))
                || (errorRadioButtonClicked && !errorValue.equalsIgnoreCase(originalInError));

    }

    /**
     * Fills the dialog from the condition. This covers source labels, delete visibility, the
     * diagnosed date, the three checkboxes, and the facility and provider names resolved from the
     * NPI provider list.
     */
    private void updateView() {

        List<NpiProvider> providers = api.getNpiProviders();

        // Self-entered records show the self-source label and hide the source and the in-error
        // box. Their diagnosed value is styled as a link because it opens the date picker.
        if (selfEntered) {
            view.findViewById(R.id.source_self).setVisibility(View.VISIBLE);
            view.findViewById(R.id.source).setVisibility(View.GONE);
            view.findViewById(R.id.source_txt).setVisibility(View.GONE);
            view.findViewById(R.id.in_error).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.diagnosed_lbl_tv)).setText(R.string.added_lbl);
            ((TextView) view.findViewById(R.id.diagnosed_tv)).setTextColor(getResources().getColor(R.color.link_text_color));
        } else {
            view.findViewById(R.id.source_self).setVisibility(View.GONE);
            view.findViewById(R.id.source).setVisibility(View.VISIBLE);
            view.findViewById(R.id.source_txt).setVisibility(View.VISIBLE);
        }

        String sourceId = condition.getSource();
        // A source with no entry in the map shows its raw id.
        CareService service = api.getSourceIdCareServicesMap().get(sourceId);
        TextView sourceView = (TextView) view.findViewById(R.id.source);
        sourceView.setText(service != null ? service.getDisplayName() : sourceId);

        // Reset on every call. The count starts at 1 for this condition: with two duplicates, one
        // self-entered and one not, it ends at 2 and the flag is true.
        nonSelfEnteredInDedupeList = false;
        if (selfEntered && dedupedCondition.getDuplicates().size() > 0) {
            List<DeduplicatedCondition> duplicates = dedupedCondition.getDuplicates();
            selfEnteredCount = 1;
            for (DeduplicatedCondition dupeCondition : duplicates) {
                if (!dupeCondition.getType().equals(Api.ModelType.SELF_ENTERED)) {
                    nonSelfEnteredInDedupeList = true;
                } else {
                    selfEnteredCount++;
                }
            }
        }
        // A lone self-entered condition can be deleted. In a group that mixes in other record
        // types, the delete button and the self-source label are both hidden. Any other case just
        // hides the delete button.
        if (selfEntered && dedupedCondition.getDuplicates().size() == 0) {
            view.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
        } else if (nonSelfEnteredInDedupeList && selfEnteredCount >= 1) {
            view.findViewById(R.id.delete_button).setVisibility(View.GONE);
            view.findViewById(R.id.source_self).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.delete_button).setVisibility(View.GONE);
        }


        // The start of the billable period is shown as stored; with no period the field shows N/A.
        if (condition.getBillablePeriod() != null) {
            String start = condition.getBillablePeriod().start;
            TextView tv = (TextView) view.findViewById(R.id.diagnosed_tv);
            tv.setText(start);
        } else {
            TextView tv = (TextView) view.findViewById(R.id.diagnosed_tv);
            tv.setText("N/A");
        }

        String current = condition.getConditionPresent();
        // Any value other than FALSE, including null, shows the condition as current.
        if (current == null || !HMContext.FALSE.equalsIgnoreCase(current)) {
            ((CheckBox) view.findViewById(R.id.current)).setChecked(true);
        } else {
            ((CheckBox) view.findViewById(R.id.current)).setChecked(false);
        }

        ((CheckBox) view.findViewById(R.id.current)).forceLayout();

        String inError = condition.getInError();
        // In error is checked only for an explicit TRUE; null and any other value leave it
        // unchecked.
        if (inError != null && HMContext.TRUE.equalsIgnoreCase(inError)) {
            ((CheckBox) view.findViewById(R.id.in_error)).setChecked(true);
        } else {
            ((CheckBox) view.findViewById(R.id.in_error)).setChecked(false);
        }

        String isPrivate = condition.getPrivateState();
        // Null counts as private here, so a record with no private state opens with the box
        // checked.
        if (isPrivate == null || HMContext.TRUE.equalsIgnoreCase(isPrivate)) {
            ((CheckBox) view.findViewById(R.id.entry_private)).setChecked(true);
        } else {
            ((CheckBox) view.findViewById(R.id.entry_private)).setChecked(false);
        }

        // The probe carries only the facility NPI, so finding a match in providers depends on how
        // NpiProvider equality treats its other, null fields.
        if (condition.getFacilityNpi() != null) {
            Log.d(TAG, "condition npi" + condition.getFacilityNpi());

            NpiProvider tempNpiProvider = new NpiProvider(null,
                    condition.getFacilityNpi(),
                    null, null, null, null, null,
                    null, null, null, null,
                    null, null, null, null);
            NpiProvider npiProvider = null;
            if (providers.contains(tempNpiProvider)) {
                npiProvider = providers.get(providers.indexOf(tempNpiProvider));
            }
            String facility = npiProvider != null ? npiProvider.getLegalBusinessName() : null;
            // A facility that is not found or has an empty legal name hides both the label and the
            // value. A condition with no facility NPI hides the whole facility container.
            if (TextUtils.isEmpty(facility)) {
                view.findViewById(R.id.facility_lbl_tv).setVisibility(View.GONE);
                view.findViewById(R.id.facility_tv).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.facility_tv).setVisibility(View.VISIBLE);
                view.findViewById(R.id.facility_lbl_tv).setVisibility(View.VISIBLE);
                TextView facilityTv = (TextView) view.findViewById(R.id.facility_tv);
                facilityTv.setText(facility);
            }
        } else {

            view.findViewById(R.id.facility_container).setVisibility(View.GONE);
        }

        // The service's EMR type must be non-null. For the first two types the raw provider NPI is
        // shown as it is, with no lookup.
        if (service != null && (service.getEmrType().equals(HxServices.Type.EPIC.name())
                || service.getEmrType().equals(HxServices.Type.HUMANA.name()))) {
            String provId = condition.getProviderNpi();
            view.findViewById(R.id.provider_tv).setVisibility(View.VISIBLE);
            view.findViewById(R.id.provider_lbl_tv).setVisibility(View.VISIBLE);
            TextView providerTv = (TextView) view.findViewById(R.id.provider_tv);
            providerTv.setText(provId);
        } else if (service != null && service.getEmrType().equals(HxServices.Type.UNITEDHEALTHCARE.name())) {
            // For this type a provider name is formatted only when first name, last name and
            // credentials are all present. When the provider is not in the list, visibility is
            // left as the layout sets it.
            NpiProvider tempNpiProvider = new NpiProvider(null,
                    condition.getProviderNpi(),
                    null, null, null, null, null,
                    null, null, null, null,
                    null, null, null, null);
            NpiProvider npiProvider = null;
            if (providers.contains(tempNpiProvider)) {
                npiProvider = providers.get(providers.indexOf(tempNpiProvider));
            }

            if (npiProvider != null) {
                if (npiProvider.getLegalFirstName() != null && npiProvider.getLastName() != null && npiProvider.getLegalCredentials() != null) {


                    String rawProviderName = api.getUtils().formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(),
                            npiProvider.getLegalCredentials());

                    if (TextUtils.isEmpty(rawProviderName)) {
                        view.findViewById(R.id.provider_lbl_tv).setVisibility(View.GONE);
                        view.findViewById(R.id.provider_tv).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.provider_tv).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.provider_lbl_tv).setVisibility(View.VISIBLE);
                        TextView providerTv = (TextView) view.findViewById(R.id.provider_tv);
                        providerTv.setText(rawProviderName);
                    }
                } else {
                    view.findViewById(R.id.provider_lbl_tv).setVisibility(View.GONE);
                    view.findViewById(R.id.provider_tv).setVisibility(View.GONE);

                }

            }

        } else {
            // For other sources, including those with no mapped service, the provider NPI is
            // looked up and formatted. An empty result hides the label and value, and a missing
            // NPI hides the whole provider container.
            if (condition.getProviderNpi() != null) {
                NpiProvider tempNpiProvider = new NpiProvider(null,
                        condition.getProviderNpi(),
                        null, null, null, null, null,
                        null, null, null, null,
                        null, null, null, null);
                NpiProvider npiProvider = null;
                if (providers.contains(tempNpiProvider)) {
                    npiProvider = providers.get(providers.indexOf(tempNpiProvider));
                }
                String provider = npiProvider != null ? api.getUtils().
                        formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(), npiProvider.getLegalCredentials()) : null;
                if (TextUtils.isEmpty(provider)) {
                    view.findViewById(R.id.provider_lbl_tv).setVisibility(View.GONE);
                    view.findViewById(R.id.provider_tv).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.provider_tv).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.provider_lbl_tv).setVisibility(View.VISIBLE);
                    TextView providerTv = (TextView) view.findViewById(R.id.provider_tv);
                    providerTv.setText(provider);
                }
            } else {

                view.findViewById(R.id.provider_container).setVisibility(View.GONE);
            }
        }


    }

    /**
     * The picker opens on today and cannot go past the current moment. A picked day replaces both
     * ends of the billable period, and the change is only applied to the condition on save.
     */
    private void setDate(View view) {
        DateTime now = DateTime.now();
        int year = now.getYear();
        int month = now.getMonthOfYear() - 1; // NOTE: DatePickerDialog uses a 0 based month
        int day = now.getDayOfMonth();

        DatePickerDialog dp = new DatePickerDialog(activity, android.R.style.Theme_Holo_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                Log.d(TAG, "year" + year);
                Log.d(TAG, "mon" + month);
                Log.d(TAG, "dd" + day);
                // The picker's month is zero based while Joda's is one based, so a picked month of
                // 2 becomes month 3 here.
                DateTime date = new DateTime(year, month + 1, day, 0, 0, 0, 0);
                String dateString = format.print(date);
                changedBillablePeriod = new BillablePeriod();
                changedBillablePeriod.end = dateString;
                changedBillablePeriod.start = dateString;
                // Setting this flag is enough for hasDataChanged to report an edit on dismiss.
                dateChanged = true;
                TextView diagnosedDateView = (TextView) view.findViewById(R.id.diagnosed_tv);
                diagnosedDateView.setText(dateString);
            }
        }, year, month, day);
        // The title colour comes from a resource and is inserted into an HTML font tag rendered by
        // Html.fromHtml.
        dp.setTitle(Html.fromHtml("<font color='" + getResources().getColor(R.color.date_dialog_title) + "'>Date Condition Reported</font>"));

        dp.getDatePicker().setMaxDate(DateTime.now().getMillis());
        dp.show();
    }

    /**
     * The listener is dereferenced without a null check in the save, delete and MedlinePlus
     * callbacks, so it must be set before any of them can run.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks to the host. onDataChanged follows every save attempt, onDelete follows a
     * successful delete only, and onMedlinePlusClicked passes along the values tagged on the
     * MedlinePlus logo.
     */
    public interface Listener {

        void onDataChanged(int row, boolean dateChanged);

        void onDelete(int row);
        void onMedlinePlusClicked(String name, String code, Api.Standard codeStandard, String lang, String alternateCode, Api.Standard alternateCodeStandard);
    }
}
