/*
 * Shows one allergy record, passed in the fragment arguments, as a dialog with three checkboxes,
 * its source, reaction and last episode date. Self-entered records also let the user pick a new
 * episode date and delete the record. Checkbox listeners and the date picker record each edit in
 * touched flags and latest-value fields. On dismissal, if any flag is set, saveData copies those
 * values into the allergy and sends it, with a clone taken when the dialog opened, through
 * AllergiesAsyncTasks. Save and delete results go to the Listener, which must be set with
 * setListener before either completes.
 */
package com.valdanix.ibb.summary.dialogs;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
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
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.summary.async_tasks.AllergiesAsyncTasks;
import com.valdanix.ibb.util.Constants;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TheAllergyDialog extends DialogFragment {

    private static final String TAG = TheAllergyDialog.class.getSimpleName();

    /**
     * allergy is edited in place before saving; clonedAllergy keeps its values as they were when
     * the view was built.
     */
    private Allergy allergy, clonedAllergy;

    private Api api;
    /**
     * Position supplied by the caller in the arguments, handed back unchanged through the
     * Listener.
     */
    private int row;

    private DateTimeFormatter formatter;
    /**
     * Latest checked value of each checkbox, written into the allergy only when the matching
     * touched flag in the next line is set.
     */
    private boolean entryPrivateCheckedState, inErrorCheckedState, currentCheckedState;
    /**
     * Touched flags: each becomes true once its control fires and is reset only by clearChanges.
     */
    private boolean entryPrivate, inError, current, dateChanged;
    /**
     * Built by the date picker with start and end both set to the picked day; read only when
     * dateChanged is true.
     */
    private BillablePeriod changedBillablePeriod;

    /**
     * Callbacks to the screen that opened the dialog, each carrying the row given in the
     * arguments.
     */
    public interface Listener {
        void onDataChanged(int row, boolean dateChanged);

        void onRowDeleted(int row);
    }

    private Listener listener;

    public TheAllergyDialog() {
        // Formats picked dates as four-digit year, two-digit month and two-digit day joined by
        // dashes, the same text form the episode field is compared against.
        formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    }

    public static TheAllergyDialog newInstance() {
        return new TheAllergyDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SummaryDialog);
        this.setCancelable(true);
        // Set here because onCreate runs before onCreateView, which needs the api's Gson to clone
        // the allergy.
        api = ((TheApplication)getActivity().getApplication()).getApi();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // retrieve info passed in the arguments
        Bundle dataBundle=this.getArguments();
        allergy=dataBundle.getParcelable("key_data");
        row = dataBundle.getInt("key_row");
        // Cloned before any control can change the allergy, so the clone holds the opened state.
        clonedAllergy = allergy.clone(api.getGson());

        View view = inflater.inflate(R.layout.allergy_dialog, container);

        // Listeners are attached before bindView, so bindView's setChecked calls fire them and set
        // the touched flags; clearChanges then resets those flags so only user edits count.
        setupClickHandlers(view);
        bindView(view);
        clearChanges();

        getDialog().setTitle(null);
        getDialog().setCanceledOnTouchOutside(true);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        // Any touched field triggers a save, even if a box was toggled back to its first value.
        // The save callbacks dismiss the dialog themselves. A dialog torn down with its screen
        // (turned, or closed after its state was saved) is left to the base class.
        if (getActivity() != null && getActivity().isChangingConfigurations() || isStateSaved()) {
            super.onDismiss(dialog);
        } else if (hasDataChanged()) {
            saveData();
        } else {
            dismiss();
        }

    }

    private void saveData() {

        // Only touched fields are written; each checked state becomes HMContext.TRUE or
        // HMContext.FALSE.
        if (inError) {
            allergy.setInError(inErrorCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (entryPrivate) {
            allergy.setPrivateState(entryPrivateCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        if (current) {
            allergy.setConditionPresent(currentCheckedState ? HMContext.TRUE : HMContext.FALSE);
        }

        // A picked date replaces both the billable period and the last episode, with the same day
        // string in each.
        if (dateChanged) {
            allergy.setBillablePeriod(changedBillablePeriod);
            allergy.setLastEpisode(changedBillablePeriod.start);
        }

        // Success and failure are handled alike: the row is reported as changed and the dialog
        // closes either way.
        new AllergiesAsyncTasks().saveAllergy(api, allergy, clonedAllergy, new AllergiesAsyncTasks.LocalListener() {
            @Override
            public void onSuccess() {
                TheAllergyDialog.this.listener.onDataChanged(TheAllergyDialog.this.row, TheAllergyDialog.this.dateChanged);
                TheAllergyDialog.this.dismiss();
            }

            @Override
            public void onFailure() {
                TheAllergyDialog.this.listener.onDataChanged(TheAllergyDialog.this.row, TheAllergyDialog.this.dateChanged);
                TheAllergyDialog.this.dismiss();
            }
        });
    }

    private void bindView(View view) {
        String privateState = allergy.getPrivateState();
        String inError = allergy.getInError();
        String conditionPresent = allergy.getConditionPresent();
        String source = allergy.getSource();
        String lastEpisode = allergy.getLastEpisode();
        String reaction = allergy.getReaction();
        String sustanceOrDrug = allergy.getSustanceOrDrug();
        BillablePeriod billablePeriod = allergy.getBillablePeriod();

        boolean selfEntered = allergy.getType().equals(Api.ModelType.SELF_ENTERED);

        // A null value or one equal to HMContext.TRUE, ignoring case, checks the box; only another
        // non-null value clears it. The same rule applies to the next two boxes.
        if (privateState != null && !HMContext.TRUE.equalsIgnoreCase(privateState.toString())) {
            ((CheckBox)view.findViewById(R.id.entry_private)).setChecked(false);
        } else {
            ((CheckBox)view.findViewById(R.id.entry_private)).setChecked(true);
        }

        if (inError != null && !HMContext.TRUE.equalsIgnoreCase(inError.toString())) {
            ((CheckBox)view.findViewById(R.id.in_error)).setChecked(false);
        } else {
            ((CheckBox)view.findViewById(R.id.in_error)).setChecked(true);
        }

        if (conditionPresent != null && !HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())) {
            ((CheckBox)view.findViewById(R.id.current)).setChecked(false);
        } else {
            ((CheckBox)view.findViewById(R.id.current)).setChecked(true);
        }

        // The lookup runs before the null check; an unknown source falls back to showing the raw
        // source id. With a null source, the source views are left as inflated.
        CareService careService = api.getSourceIdCareServicesMap().get(source);
        if (source != null) {
            if (!selfEntered) {
                ((TextView)view.findViewById(R.id.source)).setText(careService != null ? careService.getDisplayName() : source);
            } else {
                view.findViewById(R.id.source_container).setVisibility(View.GONE);
            }
        }

        // An empty or null reaction hides both its label and its text.
        if (TextUtils.isEmpty(reaction)) {
            view.findViewById(R.id.reaction_lbl_tv).setVisibility(View.GONE);
            view.findViewById(R.id.reaction_tv).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.reaction_lbl_tv).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.reaction_tv)).setText(reaction);
        }

        // The episode shows lastEpisode first, then the billable period start; a value equal to
        // the fixed string compared here is skipped like an empty one, and when neither is usable
        // the field shows N/A.
        if (!TextUtils.isEmpty(lastEpisode) && !lastEpisode.equals("1930-01-01")) {
            ((TextView)view.findViewById(R.id.episode)).setText(lastEpisode);
        } else if (billablePeriod != null) {
            if (!billablePeriod.start.equals("1930-01-01")) {
                ((TextView)view.findViewById(R.id.episode)).setText(billablePeriod.start);
            } else {
                ((TextView)view.findViewById(R.id.episode)).setText("N/A");
            }
        } else {
            ((TextView)view.findViewById(R.id.episode)).setText("N/A");
        }

        // Delete is shown only for self-entered records whose source is non-null and not Medicare,
        // ignoring case. Self-entered records also hide the in-error box and color the episode as
        // a link, since only they get the date click handler.
        if (source != null && !source.equalsIgnoreCase(Constants.SOURCE_MEDICARE)) {

            if (selfEntered) {
                view.findViewById(R.id.self_entered_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.name_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);

                view.findViewById(R.id.in_error).setVisibility(View.GONE);
                ((TextView)view.findViewById(R.id.episode)).setTextColor(getResources().getColor(R.color.link_text_color));

                ((TextView)view.findViewById(R.id.name_tv)).setText(sustanceOrDrug);
            } else {
                view.findViewById(R.id.delete_button).setVisibility(View.GONE);
            }

        } else {
            view.findViewById(R.id.delete_button).setVisibility(View.GONE);
        }
    }

    /**
     * The picker opens on today's date; the chosen day replaces the pending episode date and
     * updates the episode text.
     */
    private void setDate(final View view) {
        DateTime date = DateTime.now();

        int year = date.getYear();
        // Joda months run 1 to 12 and the picker uses 0 to 11, so March (3) opens the picker at 2.
        int mon = date.getMonthOfYear() - 1;
        int dd = date.getDayOfMonth();

        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog_MinWidth, new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                DateTime date = new DateTime();
                Log.d(TAG, "year" + year);
                Log.d(TAG, "mon" + monthOfYear);
                Log.d(TAG, "dd" + dayOfMonth);

                // The picker's 0-based month is turned back into Joda's 1-based month and the time
                // set to midnight, so only the day reaches the formatted string.
                date = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0 , 0, 0);
                String dateString = formatter.print(date);

                changedBillablePeriod = new BillablePeriod();
                changedBillablePeriod.start = dateString;
                changedBillablePeriod.end = dateString;

                dateChanged = true;

                ((TextView)view.findViewById(R.id.episode)).setText(dateString);
            }
        }, year, mon, dd);
        // The title color is a resource color int inserted into an HTML font tag.
        datePicker.setTitle(Html.fromHtml("<font color='" + getResources().getColor(R.color.date_dialog_title) + "'>Date of Last Episode</font>"));

        datePicker.show();
    }

    private void setupClickHandlers(final View view) {

        // Date editing and deletion are wired only for self-entered records; the checkboxes are
        // wired for all.
        boolean selfEntered = allergy.getType().equals(Api.ModelType.SELF_ENTERED);

        ((CheckBox)view.findViewById(R.id.current)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                currentCheckedState = isChecked;
                current = true;
            }
        });

        ((CheckBox)view.findViewById(R.id.in_error)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                inErrorCheckedState = isChecked;
                inError = true;
            }
        });

        ((CheckBox)view.findViewById(R.id.entry_private)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                entryPrivate = true;
                entryPrivateCheckedState = isChecked;
            }
        });

        if (selfEntered) {
            view.findViewById(R.id.episode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: click self entered date");
                    TheAllergyDialog.this.setDate(view);
                }
            });

            view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A deletion sends both the edited allergy and the opened clone, as saving
                    // does.
                    new AllergiesAsyncTasks().deleteAllergy(api, allergy, clonedAllergy, new AllergiesAsyncTasks.LocalListener() {
                        @Override
                        public void onSuccess() {
                            TheAllergyDialog.this.listener.onRowDeleted(TheAllergyDialog.this.row);
                            // Cleared so the dismissal does not save the deleted allergy again.
                            clearChanges();
                            TheAllergyDialog.this.dismiss();
                        }

                        @Override
                        public void onFailure() {
                            // On failure nothing is cleared or reported; the dialog just closes,
                            // and its dismissal follows the usual onDismiss path.
                            TheAllergyDialog.this.dismiss();
                        }
                    });
                }
            });
        }
    }

    /** Forgets every touched flag, so hasDataChanged reports no edit. */
    private void clearChanges() {
        inError = false;
        current = false;
        entryPrivate = false;
        dateChanged = false;
    }

    /**
     * True if any control has fired since the last clearChanges, whatever value it now holds.
     */
    private boolean hasDataChanged() {
        return entryPrivate || inError || current || dateChanged;
    }

    /**
     * Must be called before a save or delete finishes, since both callbacks use the listener
     * without checking it.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
