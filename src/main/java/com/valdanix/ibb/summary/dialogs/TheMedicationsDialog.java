/*
 * Shows one medication in a dialog and lets the user change its in-error, in-use, side-effect and
 * private flags, its side-effect text and, for self-entered entries, its added date, or delete it.
 * onCreateView reads the medication, its deduplicated group and a row index from the arguments,
 * records the original values, wires the controls, fills the layout in bindView and then clears
 * the touched flags. Edits stay in fields until the dialog is dismissed, when onDismiss asks
 * hasDataChanged and, if needed, saveData writes them onto the medication and saves it through
 * MedicationsAsyncTasks. Results go back to the host through Listener with the same row index, and
 * a DedupedMedicationsChangedEvent reshapes the buttons while the view exists.
 */
package com.valdanix.ibb.summary.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import androidx.fragment.app.FragmentManager;

import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.valdanix_services.HxDrug;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.events.DedupedMedicationsChangedEvent;
import com.valdanix.ibb.events.VirusCheckEvent;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.summary.async_tasks.MedicationsAsyncTasks;
import com.valdanix.ibb.summary.medications.MedicationDetails;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TheMedicationsDialog extends DialogFragment {

    private static final String TAG = "TheMedicationsDialog";
    /**
     * Built only by the date picker in setDate, with start and end set to the same yyyy-MM-dd
     * string; saveData copies start into the serviced date when dateHasChanged is set.
     */
    private BillablePeriod changedBillablePeriod;
    /**
     * Looked up from the medication's code, standard and hash in onCreateView before bindView
     * runs, because bindView reads its details text.
     */
    private Drug drug;
    /**
     * True when the medication type is SELF_ENTERED; it decides whether delete and date editing
     * are wired and which rows bindView shows.
     */
    boolean selfEntered;
    private View view;
    /**
     * The parcel from "key_data". The side-effect editors and saveData change this object in
     * place, and it is the object handed to the save and delete tasks.
     */
    private Medication medication;
    /**
     * A Gson copy taken in onCreateView before any edit, so it keeps the values the dialog opened
     * with; saveData passes it to saveMedication next to the edited medication.
     */
    private Medication clonedMedication;
    private Activity activity;
    private boolean dateHasChanged;
    private DeduplicatedMedication dedupedMedication;
    private Api api;
    /**
     * Each checkbox has a pair of fields: the CheckedState field holds the box's last value and
     * the matching Clicked field records that its listener fired since clearChanges. saveData
     * writes only the flags whose Clicked field is set.
     */
    private boolean inUseCheckedState;
    private boolean inUseRadioButtonClicked;
    private boolean privateCheckedState;
    private boolean sideEffectsCheckedState;
    private boolean errorCheckedState;
    private boolean errorRadioButtonClicked;
    /**
     * The in-use, in-error, private and side-effect text values read at open; hasDataChanged and
     * the side-effect editors compare the current state against them.
     */
    private String originalInUse;
    private String originalInError;
    private boolean privateRadioButtonClicked;
    /**
     * Set when the side-effect text is tapped to edit it; together with
     * sideEffectDescriptionChanged it counts as an edit in hasDataChanged even when the checkbox
     * was not touched.
     */
    private boolean sideEffectTextClicked;
    private String originalSideEffectDescription;
    private boolean sideEffectDescriptionChanged;
    private boolean sideEffectRadioButtonClicked;
    private TextView sideEffectTv;
    private TextView sideEffectLblTv;
    /**
     * Index from "key_row", returned unchanged in every Listener callback so the host can find the
     * row to refresh.
     */
    private int row;
    private String originalIsPrivate;
    /**
     * Both fields are recomputed in bindView from the duplicates of a self-entered medication and
     * decide whether the delete button shows.
     */
    private int selfEnteredCount = 0;
    private boolean nonSelfEnteredInDedupeList = false;
    /**
     * Formats the picked date as yyyy-MM-dd, the same shape bindView compares against when
     * choosing between the date and "N/A".
     */
    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Created lazily by showProgress and set back to null by cancelProgress, so each save shows a
     * fresh or reused dialog.
     */
    protected ProgressDialog progress;

    /**
     * Called without a null check on save, delete and MedlinePlus taps, so setListener must be
     * called before the dialog is used.
     */
    private Listener listener;


    /**
     * Returns a bare instance; the caller must set arguments with "key_data", "key_data2" and
     * "key_row" before showing it, because onCreateView reads all three unconditionally.
     */
    public static TheMedicationsDialog newInstance() {
        return new TheMedicationsDialog();
    }

    /**
     * Passes the position of this deduplicated group in the data manager's list rather than the
     * object; List.indexOf gives -1 when the group is not in that list.
     */
    private void startMedicationDetails() {
        Log.d(TAG, "onClick: See more... has been clicked");

        Intent intent = new Intent(getActivity(), MedicationDetails.class);
        int index = api.getDataManager().getDeduplicatedMedications().indexOf(this.dedupedMedication);
        intent.putExtra("key_data", index);
        intent.putExtra("self_entered", selfEntered);
        startActivity(intent);
    }

    /**
     * Delivered on the main thread and only between onCreateView and onDestroyView, since
     * registration happens there. It shows the delete button whatever the entry type, but a click
     * listener was attached to that button only for self-entered entries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DedupedMedicationsChangedEvent dedupedMedicationsChangedEvent) {
        // Hide the "see more" link
        TextView seeMoreButton = view.findViewById(R.id.see_more_tv);
        seeMoreButton.setVisibility(View.GONE);
        // and show the delete button
        View deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Caches the activity that setDate uses as the context of its DatePickerDialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }

    /**
     * The Api must be fetched here, before onCreateView, because the clone and the drug lookup
     * there both go through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        this.setCancelable(true);
        api = ((TheApplication) getActivity().getApplication()).getApi();
    }

    /**
     * Pairs with the EventBus registration in onCreateView, so the event handler never runs
     * against a destroyed view.
     */
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is dropped here as well as through setStyle in onCreate, and
        // onCreateView later sets the title to null.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Order matters: originals are captured before any edit, listeners are attached before
     * bindView so the boxes it ticks update the CheckedState fields, and clearChanges runs last so
     * the ticks bindView makes are not taken as user edits.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        EventBus.getDefault().register(this);

        this.medication = bundle.getParcelable("key_data");
        this.dedupedMedication = bundle.getParcelable("key_data2");
        this.row = bundle.getInt("key_row");
        // Taken before any listener can change the medication, so the clone keeps the opening
        // state.
        this.clonedMedication = medication.clone(api.getGson());
        this.view = inflater.inflate(R.layout.medication_dialog, container);
        this.sideEffectTv = this.view.findViewById(R.id.side_effects_tv);
        this.sideEffectLblTv = this.view.findViewById(R.id.side_effects_lbl_tv);
        this.selfEntered = this.medication.getType().equals(Api.ModelType.SELF_ENTERED);
        this.originalInUse = this.medication.getInUse();
        this.originalInError = this.medication.getInError();
        this.originalIsPrivate = this.medication.getPrivateState();
        this.originalSideEffectDescription = this.medication.getSideEffects();
        // In-error is tracked but never applied immediately; saveData turns errorCheckedState into
        // TRUE or FALSE only if this listener fired.
        CheckBox errorCheckBox = this.view.findViewById(R.id.in_error);

        errorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                errorCheckedState = isChecked;
                errorRadioButtonClicked = true;

            }
        });

        CheckBox inUseCheckBox = view.findViewById(R.id.in_use);
        inUseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                inUseCheckedState = isChecked;
                inUseRadioButtonClicked = true;
            }
        });

        // Ticking the box with no side-effect text opens the text editor; unticking it removes the
        // text at once through resetSideEffect. Because bindView ticks this box for a TRUE flag, a
        // TRUE flag with no text opens the editor as the dialog opens.
        CheckBox sideEffectsCheckBox = this.view.findViewById(R.id.alert);
        sideEffectsCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        sideEffectsCheckedState = isChecked;
                        sideEffectRadioButtonClicked = true;

                        if (sideEffectsCheckedState & TextUtils
                                        .isEmpty(medication.getSideEffects())) {
                            final MedicationSelfEnteredSideEffectsDialog dialog;
                            dialog = MedicationSelfEnteredSideEffectsDialog
                                    .newInstance();
                            dialog.setListener(new MedicationSelfEnteredSideEffectsDialog.Listener() {
                                @Override
                                public void onSaveRequested(String data) {
                                    // A non-empty save counts as a change unless it equals the
                                    // original text ignoring case; for example original "Nausea"
                                    // and saved "nausea" leave sideEffectDescriptionChanged false,
                                    // while any text with no original sets it true.
                                    if (!TextUtils.isEmpty(data)) {
                                        if (TextUtils.isEmpty(
                                                originalSideEffectDescription)) {
                                            sideEffectDescriptionChanged = true;
                                            setSideEffect(data);
                                        } else if (originalSideEffectDescription
                                                .equalsIgnoreCase(data)) {
                                            sideEffectDescriptionChanged = false;
                                            setSideEffect(data);
                                        } else {
                                            sideEffectDescriptionChanged = true;
                                            setSideEffect(data);
                                        }
                                    } else {
                                        // An empty save unticks the box, which fires this listener
                                        // again with false and clears the text.
                                        resetCheckBox();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Cancelling unticks the box only when no text was stored, so
                                    // a box ticked with text in place stays ticked.
                                    if (TextUtils.isEmpty(
                                            medication.getSideEffects())) {
                                        resetCheckBox();
                                    }
                                }
                            });
                            setFragmentDialog(dialog);
                        } else if (!sideEffectsCheckedState) {
                            sideEffectDescriptionChanged = !TextUtils
                                    .isEmpty(originalSideEffectDescription);
                            resetSideEffect();
                        }
                    }
                });
        // Makes existing side-effect text tappable for editing; when there is no text yet,
        // setSideEffect wires it later.
        setTextClickHandler();
        CheckBox privateCheckbox = this.view.findViewById(R.id.entry_private);

        privateCheckbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        privateCheckedState = isChecked;
                        privateRadioButtonClicked = true;

                    }
                });

        // Delete is wired only for self-entered entries; bindView separately decides whether the
        // button is visible.
        if (selfEntered) {
            View deleteButton = view.findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MedicationsAsyncTasks tasks;
                    tasks = new MedicationsAsyncTasks();
                    tasks.deleteMedication(api, medication, dedupedMedication,
                            new MedicationsAsyncTasks.LocalListener() {
                                @Override
                                public void onSuccess() {
                                    // The host is told first so it can drop the row, then a
                                    // VirusCheckEvent is posted before the dialog closes.
                                    listener.onDelete(row);
                                    EventBus.getDefault()
                                            .post(new VirusCheckEvent());
                                    // Cleared so the dismissal does not save the deleted medication again.
                                    clearChanges();

                                    dismiss();
                                }

                                @Override
                                public void onFailure() {
                                    // Changes are not cleared on failure, so onDismiss still saves
                                    // any pending edit when this dismissal runs.
                                    dismiss();
                                }
                            });
                }
            });
        }

        // The link to the full details screen appears only when the group holds at least one
        // duplicate.
        if (dedupedMedication.getDuplicates().size() > 0) {

            TextView seeMoreTextView = view.findViewById(R.id.see_more_tv);
            seeMoreTextView.setVisibility(View.VISIBLE);

            seeMoreTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startMedicationDetails();
                }
            });
        }

        // The drug is found from the medication's code, standard and hash, and its details text
        // fills the details row.
        this.drug = this.api.getDrugApi()
                .findDrug(new BaseDrug(this.medication.getCode(),
                        this.medication.getStandard(),
                        this.medication.getHash()));
        TextView details = this.view.findViewById(R.id.details);

        details.setText(this.drug.getDrugDetails());

        // The MedlinePlus logo carries code, standard and name as view tags so its click handler
        // reads them from the view.
        this.view.findViewById(R.id.medline_logo)
                .setTag(R.id.code_standard, this.drug.getStandard());

        // An hx drug is sent with its RxNorm code and is retagged with the rxnorm standard,
        // replacing the hx tag set just above.
        if (this.drug.getStandard() == Api.Standard.hx) {
            HxDrug hxDrug = (HxDrug) this.drug;
            this.view.findViewById(R.id.medline_logo)
                    .setTag(R.id.code, hxDrug.getRxNormCode());
            this.view.findViewById(R.id.medline_logo)
                    .setTag(R.id.code_standard, Api.Standard.rxnorm);
        } else {
            this.view.findViewById(R.id.medline_logo)
                    .setTag(R.id.code, drug.getCode());
        }

        this.view.findViewById(R.id.medline_logo)
                .setTag(R.id.name, this.drug.getDrugDetails());

        this.view.findViewById(R.id.medline_logo)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With the tags set above, an hx drug arrives here tagged rxnorm, so the
                        // standard read back is the drug's own standard or rxnorm.
                        String code = (String) view.getTag(R.id.code);
                        Api.Standard standard = (Api.Standard) view.getTag(
                                R.id.code_standard);
                        String searchString = (String) view.getTag(R.id.name);
                        String codeSystemOid;

                        // The code system OID is the first string only when the tag holds hx,
                        // otherwise the second; the two extra arguments are always null from here.
                        if (standard == Api.Standard.hx) {
                            codeSystemOid = "2.16.840.1.113883.6.88";
                        } else {
                            codeSystemOid = "2.16.840.1.113883.6.69";
                        }

                        listener.onMedlinePlusClicked(searchString, code,
                                standard, codeSystemOid, null, null);
                    }
                });

        // Only self-entered medications have an editable date, opened by tapping the date text.
        if (selfEntered) {
            this.view.findViewById(R.id.filled_tv)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "onClick: click self entered date");
                            setDate();
                        }
                    });
        }

        // bindView ticks the checkboxes, which fires their listeners; clearChanges right after
        // resets the Clicked flags those calls set, so a dialog opened and closed untouched saves
        // nothing.
        bindView();

        clearChanges();

        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }

    /**
     * Runs at open and after each setSideEffect, and setOnClickListener replaces any earlier
     * handler, so the text view carries at most one handler. The text turns blue only when there
     * is text to edit.
     */
    private void setTextClickHandler() {
        if (!TextUtils.isEmpty(medication.getSideEffects())) {

            sideEffectTv.setTextColor(getResources().getColor(R.color.blue));

            sideEffectTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sideEffectTextClicked = true;
                    final MedicationSelfEnteredSideEffectsDialog dialog;
                    dialog = MedicationSelfEnteredSideEffectsDialog
                            .newInstance();
                    dialog.setListener(new MedicationSelfEnteredSideEffectsDialog.Listener() {
                        @Override
                        public void onSaveRequested(String data) {
                            // Saving text equal to the original ignoring case is no change; any
                            // other non-empty text is stored and marked changed.
                            if (!TextUtils.isEmpty(data)) {
                                if (data.equalsIgnoreCase(
                                        originalSideEffectDescription)) {
                                    sideEffectDescriptionChanged = false;
                                    setSideEffect(data);
                                } else {
                                    setSideEffect(data);
                                    sideEffectDescriptionChanged = true;
                                }
                            } else {
                                // Saving empty text marks a change and unticks the box, which
                                // clears the text through the checkbox listener.
                                sideEffectDescriptionChanged = true;
                                resetCheckBox();
                            }
                        }

                        @Override
                        public void onCancel() {
                            // A cancel only matters when the text has been removed meanwhile; then
                            // it counts as a change and the box is unticked.
                            if (TextUtils.isEmpty(
                                    medication.getSideEffects())) {
                                sideEffectDescriptionChanged = true;
                                resetCheckBox();
                            }
                        }
                    });
                    setFragmentDialog(dialog);

                }
            });
        }
    }

    /**
     * Reuses one non-cancelable progress dialog; cancelProgress dismisses it and drops the
     * reference once the save answers.
     */
    protected void showProgress() {
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setMax(100);
            progress.setCancelable(false);
            progress.setIndeterminate(false);
        }

        progress.setMessage("Please wait...");
        progress.show();
    }

    /**
     * Three paths: during a configuration change or after state is saved the dialog closes without
     * saving; with changes it shows progress and saves, and the save callbacks call dismiss;
     * otherwise it dismisses directly. The first test reads as (activity present and changing
     * configurations) or state saved.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        if (getActivity() != null && getActivity().isChangingConfigurations() || isStateSaved()) {
            super.onDismiss(dialog);
        } else if (hasDataChanged()) {
            showProgress();
            saveData();
        } else {
            dismiss();
        }

    }

    /**
     * Safe to call when no progress dialog exists; it always ends with progress null so
     * showProgress builds a new one next time.
     */
    protected void cancelProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        progress = null;
    }

    /**
     * Writes only the fields whose listeners fired, turning each boolean into HMContext.TRUE or
     * FALSE. Side-effect text was already written onto the medication by setSideEffect or
     * resetSideEffect, so only the has-side-effects flag is applied here.
     */
    private void saveData() {
        if (errorRadioButtonClicked) {
            this.medication.setInError(
                    this.errorCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (sideEffectRadioButtonClicked) {
            this.medication.setHasSideEffects(
                    this.sideEffectsCheckedState ? HMContext.TRUE
                            : HMContext.FALSE);
        }

        if (privateRadioButtonClicked) {
            this.medication.setPrivateState(
                    this.privateCheckedState ? HMContext.TRUE
                            : HMContext.FALSE);
        }

        // The date is applied only when a date was picked; start and end hold the same value, and
        // start is used.
        if (dateHasChanged) {
            if (changedBillablePeriod != null) {
                this.medication.setServicedDate(changedBillablePeriod.start);
            }
        }

        if (inUseRadioButtonClicked) {
            this.medication.setInUse(
                    this.inUseCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        // The save receives the edited medication, its group, the opening clone and whether in-use
        // was touched.
        MedicationsAsyncTasks tasks = new MedicationsAsyncTasks();

        tasks.saveMedication(api, medication, dedupedMedication, clonedMedication,
                inUseRadioButtonClicked, new MedicationsAsyncTasks.LocalListener() {

                    @Override
                    public void onSuccess() {
                        cancelProgress();

                        // After success the host hears onDateChanged when a date was picked, else
                        // onDataChanged; a failure also reports onDataChanged so the row is
                        // refreshed either way.
                        if (dateHasChanged) {
                            listener.onDateChanged(row);
                        } else {
                            listener.onDataChanged(row);
                        }

                        dismiss();
                    }

                    @Override
                    public void onFailure() {
                        cancelProgress();
                        listener.onDataChanged(row);
                        dismiss();
                    }
                });
    }

    /** Forgets every touched flag, so hasDataChanged reports no edit. */
    private void clearChanges() {
        errorRadioButtonClicked = false;
        sideEffectRadioButtonClicked = false;
        inUseRadioButtonClicked = false;
        privateRadioButtonClicked = false;
        sideEffectTextClicked = false;
        sideEffectDescriptionChanged = false;
        dateHasChanged = false;
    }

    /**
     * Each checkbox counts only when it was touched and its TRUE or FALSE string differs from the
     * original ignoring case. For example ticking and unticking in-use on a medication that opened
     * FALSE leaves no change, while a null original never matches, so any touch of that box
     * counts. A picked date always counts, and side-effect edits count only with
     * sideEffectDescriptionChanged set.
     */
    private boolean hasDataChanged() {
        String tempErrorState = this.errorCheckedState ? HMContext.TRUE
                : HMContext.FALSE;

        String tempPrivateState = this.privateCheckedState ? HMContext.TRUE
                : HMContext.FALSE;

        String tempInUseState = this.inUseCheckedState ? HMContext.TRUE
                : HMContext.FALSE;

        return this.dateHasChanged || (this.sideEffectRadioButtonClicked
                && sideEffectDescriptionChanged) || (this.inUseRadioButtonClicked
                && !tempInUseState.equalsIgnoreCase(
                this.originalInUse)) || (this.privateRadioButtonClicked
                && !tempPrivateState.equalsIgnoreCase(
                this.originalIsPrivate)) || (this.errorRadioButtonClicked
                && !tempErrorState.equalsIgnoreCase(
                this.originalInError)) || this.sideEffectTextClicked
                && sideEffectDescriptionChanged;
    }

    /**
     * Fills every row from the medication, the drug, the care-service map and the NPI provider
     * list, choosing visibility by entry type and source type, then sets the four checkboxes.
     * Ticking those boxes fires the listeners attached in onCreateView.
     */
    public void bindView() {

        List<NpiProvider> providers;


        providers = api.getNpiProviders();
        NpiProvider physician = null;

        // The physician is found by building a probe NpiProvider holding only the NPI and
        // searching the list with contains and indexOf, which compare through NpiProvider.equals.
        if (this.medication.getProviderNpi() != null) {
            String physicianNpi = this.medication.getProviderNpi();
            NpiProvider searchProvider = new NpiProvider(null, physicianNpi,
                    null, null, null, null, null, null, null, null, null, null,
                    null, null, null);
            if (providers.contains(searchProvider)) {
                physician = providers.get(providers.indexOf(searchProvider));
            }
        }
        // Self-entered entries hide pharmacy, physician, source and in-error, label the date as
        // added and color it as a link because it opens the date picker.
        if (selfEntered) {
            medication.setInUse(medication.getInUse());

            this.view.findViewById(R.id.source_self)
                    .setVisibility(View.VISIBLE);

            this.view.findViewById(R.id.pharmacy)
                    .setVisibility(View.GONE);

            this.view.findViewById(R.id.pharmacy_txt)
                    .setVisibility(View.GONE);

            this.view.findViewById(R.id.physician)
                    .setVisibility(View.GONE);

            this.view.findViewById(R.id.physician_txt)
                    .setVisibility(View.GONE);

            this.view.findViewById(R.id.source)
                    .setVisibility(View.GONE);

            this.view.findViewById(R.id.source_txt)
                    .setVisibility(View.GONE);

            this.view.findViewById(R.id.in_error)
                    .setVisibility(View.GONE);
            TextView filledLblTextView;

            filledLblTextView = this.view.findViewById(R.id.filled_lbl_tv);
            filledLblTextView.setText(R.string.added_lbl);

            TextView filledTextView = this.view.findViewById(R.id.filled_tv);
            filledTextView.setTextColor(
                    getResources().getColor(R.color.link_text_color));

        } else {
            this.view.findViewById(R.id.source_self)
                    .setVisibility(View.GONE);
            this.view.findViewById(R.id.source)
                    .setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.source_txt)
                    .setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.pharmacy)
                    .setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.pharmacy_txt)
                    .setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.physician)
                    .setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.physician_txt)
                    .setVisibility(View.VISIBLE);
        }

        String sourceId = this.medication.getSource();
        // A source id with no entry in the care-service map has no type and shows its raw id.
        CareService careService = this.api.getSourceIdCareServicesMap()
                .get(sourceId);
        // With no care service the type is empty, none of the comparisons below match and the date
        // label is left as already set.
        String emrType = careService != null ? careService.getEmrType() : "";
        // Lighthouse, Epic, UnitedHealthcare, Humana and Tricare sources label the date as
        // prescribed-on, and Medicare sources as filled.
        if (emrType
                .equals(HxServices.Type.LIGHTHOUSE.name()) || emrType
                .equals(HxServices.Type.EPIC.name())
                || emrType
                .equals(HxServices.Type.UNITEDHEALTHCARE.name()) || emrType
                .equals(HxServices.Type.HUMANA.name())) {
            ((TextView) this.view.findViewById(
                    R.id.filled_lbl_tv)).setText(
                    R.string.prescribed_on_tv_lbl);
        } else if (emrType
                .equals(HxServices.Type.TRICARE.name())) {
            ((TextView) this.view.findViewById(
                    R.id.filled_lbl_tv)).setText(
                    R.string.prescribed_on_tv_lbl);
        } else if (emrType
                .equals(HxServices.Type.MEDICARE.name())) {
            ((TextView) this.view.findViewById(R.id.filled_lbl_tv))
                    .setText(R.string.filled_lbl);
        }

        // Instructions and the stopped-on row appear only for Lighthouse sources; stopped-on shows
        // only when in-use is FALSE and an end date exists.
        if (emrType.equals(HxServices.Type.LIGHTHOUSE
                .name())) {
            ((TextView) this.view.findViewById(
                    R.id.filled_lbl_tv)).setText(
                    R.string.prescribed_on_tv_lbl);

            if (!TextUtils.isEmpty(this.medication.getInstructions())) {
                this.view.findViewById(R.id.instructions_tv)
                        .setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.insructions_tv_lbl)
                        .setVisibility(View.VISIBLE);
                ((TextView) this.view.findViewById(R.id.instructions_tv))
                        .setText(this.medication.getInstructions());
            } else {
                this.view.findViewById(R.id.instructions_tv)
                        .setVisibility(View.GONE);
                this.view.findViewById(R.id.insructions_tv_lbl)
                        .setVisibility(View.GONE);
            }

            if (HMContext.FALSE.equalsIgnoreCase(this.medication.getInUse())) {
                if (!TextUtils.isEmpty(this.medication.getDateEnded())) {
                    this.view.findViewById(R.id.stopped_on_tv)
                            .setVisibility(View.VISIBLE);
                    this.view.findViewById(R.id.stopped_on_tv_lbl)
                            .setVisibility(View.VISIBLE);
                    ((TextView) this.view.findViewById(R.id.stopped_on_tv_lbl))
                            .setText(R.string.stopped_on_tv_lbl);
                    ((TextView) this.view.findViewById(R.id.stopped_on_tv))
                            .setText(this.medication.getDateEnded());
                } else {
                    this.view.findViewById(R.id.stopped_on_tv)
                            .setVisibility(View.GONE);
                    this.view.findViewById(R.id.stopped_on_tv_lbl)
                            .setVisibility(View.GONE);
                }
            } else {
                this.view.findViewById(R.id.stopped_on_tv)
                        .setVisibility(View.GONE);
                this.view.findViewById(R.id.stopped_on_tv_lbl)
                        .setVisibility(View.GONE);
            }
        } else {
            this.view.findViewById(R.id.stopped_on_tv)
                    .setVisibility(View.GONE);
            this.view.findViewById(R.id.stopped_on_tv_lbl)
                    .setVisibility(View.GONE);
            this.view.findViewById(R.id.instructions_tv)
                    .setVisibility(View.GONE);
            this.view.findViewById(R.id.insructions_tv_lbl)
                    .setVisibility(View.GONE);

        }

        String physicianString;
        // Epic and Humana show the raw provider NPI, UnitedHealthcare the name from the provider
        // lookup, and other sources that name unless the medication carries its own provider name,
        // which wins.
        if (emrType.equals(HxServices.Type.EPIC.name())
                || emrType
                .equals(HxServices.Type.HUMANA.name())) {
            physicianString = this.medication.getProviderNpi();
        } else if (emrType
                .equals(HxServices.Type.UNITEDHEALTHCARE.name())) {
            physicianString = physician != null ? api.getUtils()
                    .formatProviderName(physician.getLegalFirstName(),
                            physician.getLastName(),
                            physician.getLegalCredentials()) : null;
        } else {
            physicianString = physician != null ? api.getUtils()
                    .formatProviderName(physician.getLegalFirstName(),
                            physician.getLastName(),
                            physician.getLegalCredentials()) : null;

            if (this.medication.getProviderName() != null) {
                physicianString = this.medication.getProviderName();
            }

        }

        // With no name, the row falls back to the provider NPI, and with neither the physician row
        // and its label are hidden.
        if (!TextUtils.isEmpty(physicianString)) {
            ((TextView) view.findViewById(R.id.physician))
                    .setText(physicianString);
        } else {
            String providerNpi = this.medication.getProviderNpi();
            if (!TextUtils.isEmpty(providerNpi)) {
                ((TextView) view.findViewById(R.id.physician))
                        .setText(providerNpi);
            } else {
                this.view.findViewById(R.id.physician)
                        .setVisibility(View.GONE);

                this.view.findViewById(R.id.physician_txt)
                        .setVisibility(View.GONE);
            }
        }

        // The pharmacy is found the same way as the physician, by a probe holding only the
        // facility NPI, and shown by its legal business name.
        NpiProvider pharmacy = null;
        if (this.medication.getFacilityNpi() != null) {
            String pharmacyNpi = this.medication.getFacilityNpi();
            NpiProvider searchProvider = new NpiProvider(null, pharmacyNpi,
                    null, null, null, null, null, null, null, null, null, null,
                    null, null, null);
            if (providers.contains(searchProvider)) {
                pharmacy = providers.get(providers.indexOf(searchProvider));
            }
        }

        String pharmacyString = pharmacy != null
                ? pharmacy.getLegalBusinessName() : null;
        String filledString = this.medication.getServicedDate();
        // The source shows the care service's display name, or the raw source id when the map has
        // no entry.
        String sourceString = careService != null
                ? careService.getDisplayName() : sourceId;


        ((TextView) this.view.findViewById(R.id.source))
                .setText(sourceString);
        String detailsString = this.drug.getDrugDetails();
        String sideEffectString = this.medication.getSideEffects();


        // An empty serviced date or the exact string "1930-01-01" both show as "N/A"; any other
        // value is shown as stored.
        if (!TextUtils.isEmpty(filledString)) {
            if (!filledString.equalsIgnoreCase("1930-01-01")) {
                ((TextView) this.view.findViewById(R.id.filled_tv))
                        .setText(filledString);
            } else {
                ((TextView) this.view.findViewById(R.id.filled_tv))
                        .setText("N/A");
            }
        } else {
            ((TextView) this.view.findViewById(R.id.filled_tv))
                    .setText("N/A");
        }

        if (TextUtils.isEmpty(pharmacyString)) {
            this.view.findViewById(R.id.pharmacy)
                    .setVisibility(View.GONE);
            this.view.findViewById(R.id.pharmacy_txt)
                    .setVisibility(View.GONE);
        } else {
            ((TextView) this.view.findViewById(R.id.pharmacy))
                    .setText(pharmacyString);
        }

        if (TextUtils.isEmpty(detailsString)) {
            this.view.findViewById(R.id.details).setVisibility(View.GONE);
            this.view.findViewById(R.id.details_txt)
                    .setVisibility(View.GONE);

        } else {
            this.view.findViewById(R.id.details)
                    .setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.details_txt)
                    .setVisibility(View.VISIBLE);

            ((TextView) this.view.findViewById(R.id.details))
                    .setText(detailsString);
        }

        // The source row is hidden when empty and shown only for imported entries, since the
        // self-entered branch hid it already.
        if (TextUtils.isEmpty(sourceString)) {
            this.view.findViewById(R.id.source)
                    .setVisibility(View.GONE);

            this.view.findViewById(R.id.source_txt)
                    .setVisibility(View.GONE);
        } else {
            if (!selfEntered) {
                this.view.findViewById(R.id.source)
                        .setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.source_txt)
                        .setVisibility(View.VISIBLE);

                ((TextView) this.view.findViewById(R.id.source))
                        .setText(sourceString);
            }
        }
        // selfEnteredCount starts at 1 for this entry and adds one per self-entered duplicate. For
        // example a self-entered entry with one self-entered and one imported duplicate ends with
        // count 2 and the flag set, so delete and the self-entered source label are hidden.
        nonSelfEnteredInDedupeList = false;
        if (selfEntered && dedupedMedication.getDuplicates().size() > 0) {
            selfEnteredCount = 1;
            for (DeduplicatedMedication duplicate : dedupedMedication.getDuplicates()) {
                if (!duplicate.getType().equals(Api.ModelType.SELF_ENTERED)) {
                    nonSelfEnteredInDedupeList = true;
                } else {
                    selfEnteredCount++;
                }
            }
        }

        // Only show if there are no other medications in the dedupe list and this medication in the dedupe list is selfEntered
        if (selfEntered && dedupedMedication.getDuplicates().size() == 0) {
            View deleteButton = this.view.findViewById(R.id.delete_button);
            deleteButton.setVisibility(View.VISIBLE);
        }
        // Dont show if the dedupe list holds non self-entered entries
        else if (nonSelfEnteredInDedupeList && selfEnteredCount >= 1) {
            View deleteButton = this.view.findViewById(R.id.delete_button);
            deleteButton.setVisibility(View.GONE);
            // Also, hide the self-entered source TV
            View selfEnteredSourceTV = this.view.findViewById(R.id.source_self);
            selfEnteredSourceTV.setVisibility(View.GONE);
        } else {
            // Self-entered entries whose duplicates are all self-entered, and all imported
            // entries, also get no delete button.
            View deleteButton = this.view.findViewById(R.id.delete_button);
            deleteButton.setVisibility(View.GONE);
        }

        // In-error is ticked only for a TRUE value ignoring case; empty or any other value leaves
        // it unticked.
        String errorString = this.medication.getInError();

        if (!TextUtils.isEmpty(errorString) && HMContext.TRUE
                .equalsIgnoreCase(errorString)) {
            ((CheckBox) this.view.findViewById(R.id.in_error))
                    .setChecked(true);
        } else {
            ((CheckBox) this.view.findViewById(R.id.in_error))
                    .setChecked(false);
        }

        // An empty in-use value ticks the box, so a medication with no value shows as in use.
        String inUse = this.medication.getInUse();

        if (!TextUtils.isEmpty(inUse)) {
            ((CheckBox) this.view.findViewById(R.id.in_use))
                    .setChecked(HMContext.TRUE.equalsIgnoreCase(inUse));
        } else {
            ((CheckBox) this.view.findViewById(R.id.in_use))
                    .setChecked(true);
        }
        (this.view.findViewById(R.id.in_use)).forceLayout();
        // The side-effect box follows the has-side-effects flag alone; its text row is handled
        // separately below.
        String sideEffect = this.medication.getHasSideEffects();

        if (HMContext.TRUE.equalsIgnoreCase(sideEffect)) {
            ((CheckBox) this.view.findViewById(R.id.alert))
                    .setChecked(true);
        } else {
            ((CheckBox) this.view.findViewById(R.id.alert))
                    .setChecked(false);
        }
        // The text row shows only when the side-effect flag is TRUE and there is text.
        boolean hasSideEffectText = !TextUtils
                .isEmpty(sideEffectString);
        if (HMContext.TRUE.equalsIgnoreCase(sideEffect)
                & hasSideEffectText) {
            ((TextView) this.view.findViewById(R.id.side_effects_tv))
                    .setText(sideEffectString);
        } else {
            this.view.findViewById(R.id.side_effects_tv)
                    .setVisibility(View.GONE);
            this.view.findViewById(R.id.side_effects_lbl_tv)
                    .setVisibility(View.GONE);
        }

        // A null private state ticks the box, so entries with no value show as private.
        String privateState = this.medication.getPrivateState();

        if (privateState == null || HMContext.TRUE
                .equalsIgnoreCase(privateState)) {
            ((CheckBox) this.view.findViewById(R.id.entry_private))
                    .setChecked(true);
        } else {
            ((CheckBox) this.view.findViewById(R.id.entry_private))
                    .setChecked(false);
        }

    }

    /**
     * The picker opens on today's date, with the Joda month turned into the zero-based month the
     * platform picker expects, and cannot go past today.
     */
    private void setDate() {
        DateTime dt = DateTime.now();
        int year = dt.getYear();
        int month = dt.getMonthOfYear() - 1;
        int day = dt.getDayOfMonth();

        DatePickerDialog datePickerDialog;

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year,
                                  int monthOfYear, int dayOfMonth) {
                // The picker's zero-based month is shifted back, so monthOfYear 0 becomes month 1,
                // and the date is built at midnight before formatting as yyyy-MM-dd.
                DateTime dt = new DateTime();
                Log.d(TAG, "year" + year);
                Log.d(TAG, "mon" + monthOfYear);
                Log.d(TAG, "dd" + dayOfMonth);
                dt = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0,
                        0);

                String date = format.print(dt);

                // Picking a date sets dateHasChanged, which alone makes hasDataChanged true even
                // if the same date is picked again.
                changedBillablePeriod = new BillablePeriod();
                changedBillablePeriod.start = date;
                changedBillablePeriod.end = date;
                dateHasChanged = true;

                ((TextView) view.findViewById(R.id.filled_tv)).setText(date);
            }
        };

        datePickerDialog = new DatePickerDialog(activity,
                android.R.style.Theme_Holo_Dialog_MinWidth, listener, year, month, day);

        String titleText = "Date Medication Added";
        // The title is colored by wrapping it in a font tag holding the color resource value and
        // parsing it with Html.fromHtml.
        String title = "<font color='" + getResources()
                .getColor(R.color.date_dialog_title) + "'>" + titleText
                + "</font>";

        datePickerDialog.setTitle(Html.fromHtml(title));
        dt = DateTime.now();
        datePickerDialog.getDatePicker()
                .setMaxDate(dt.getMillis());
        datePickerDialog.show();
    }

    /**
     * Clears the side-effect flags, then unticks the box. If the box was ticked, unticking fires
     * its listener, which sets the Clicked flag again and removes the text through
     * resetSideEffect.
     */
    private void resetCheckBox() {

        sideEffectsCheckedState = false;
        sideEffectRadioButtonClicked = false;
        sideEffectTextClicked = false;
        ((CheckBox) view.findViewById(R.id.alert))
                .setChecked(false);
    }

    /**
     * Shows the text and its label, stores the text on the medication at once and rewires the tap
     * handler so the new text can be edited.
     */
    private void setSideEffect(String sideEffect) {

        sideEffectTv.setVisibility(View.VISIBLE);
        sideEffectLblTv.setVisibility(View.VISIBLE);
        sideEffectTv.setText(sideEffect);
        medication.setSideEffects(sideEffect);
        setTextClickHandler();
    }

    /**
     * Hides the rows and sets the medication's text to null straight away, without waiting for
     * saveData.
     */
    private void resetSideEffect() {
        sideEffectTv.setVisibility(View.GONE);
        sideEffectLblTv.setVisibility(View.GONE);
        medication.setSideEffects(null);
    }

    /**
     * Any editor already shown under the same tag is removed first, so one editor is open at a
     * time; it receives the current text under "key_data".
     */
    private void setFragmentDialog(MedicationSelfEnteredSideEffectsDialog dialog) {
        this.api.getUtil()
                .removeFragment(getActivity().getSupportFragmentManager(),
                        "medicare_self_dialog");

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("key_data", medication.getSideEffects());
        dialog.setArguments(bundle);
        dialog.show(fm, "medicare_self_dialog");
    }

    /**
     * Must be called before the dialog is shown, since every callback is used without a null
     * check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Every callback except onMedlinePlusClicked carries the row index from "key_row".
     */
    public interface Listener {

        /**
         * Called with the MedlinePlus tag values and an OID string; extraCode and extraStandard
         * are always null from this dialog.
         */
        void onMedlinePlusClicked(String medicineName, String medicineCode,
                                  Api.Standard medicineStandard, String codeSystemOid, String extraCode,
                                  Api.Standard extraStandard);

        /**
         * Reported after a successful save without a date change, and after any failed save.
         */
        void onDataChanged(int row);

        /**
         * Reported after a successful save in which a date was picked.
         */
        void onDateChanged(int row);

        /**
         * Reported after a successful delete, before the VirusCheckEvent and the dismissal.
         */
        void onDelete(int row);

    }
}
