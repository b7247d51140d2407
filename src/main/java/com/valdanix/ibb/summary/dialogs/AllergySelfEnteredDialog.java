/*
 * Shows a full-screen form where the user types an allergy name and reaction, chooses a type from
 * a radio group and picks a past date of last episode. The three text watchers share the
 * nameField, reactionField and dateField flags and keep the save button enabled only while all
 * three inputs are non-empty. The date callback writes a one-day billable period into the pending
 * SelfEnteredAllergy. Save then fills in the rest of that allergy, builds a matching
 * ConditionsProcedures and passes both to AllergiesAsyncTasks.addAllergy. Whatever the outcome,
 * the dialog cancels its progress spinner, tells the listener and dismisses itself.
 */
package com.valdanix.ibb.summary.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.SelfEnteredAllergy;
import com.valdanix.ibb.summary.async_tasks.AllergiesAsyncTasks;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Dialog for manually entering an allergy with its reaction, type and date of last episode.
 * The listener is notified once the entered allergy has been submitted and the dialog is dismissed.
 */

public class AllergySelfEnteredDialog extends DialogFragment {
    private static final String TAG = "AllergySelfEnteredDialog";

    public AllergySelfEnteredDialog() {
    }

    public static AllergySelfEnteredDialog newInstance() {
        AllergySelfEnteredDialog frag = new AllergySelfEnteredDialog();

        return frag;
    }

    private ProgressDialog mProgress;
    private Listener listener;
    private Api api;
    private SelfEnteredAllergy allergy;
    private TextView lastEpisode;
    /**
     * Formats dates as four-digit year, month and day, so the billable period and the visible
     * last-episode text use the same string.
     */
    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");
    private DatePickerDialog datePickerDialog;
    /**
     * Each flag is true while its input is non-empty; any watcher enables save only when all three
     * are true.
     */
    private boolean nameField, reactionField, dateField;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final View v = getLayoutInflater().inflate(R.layout.allergy_self_enter_dialog, null);
        lastEpisode = v.findViewById(R.id.last_episode);
        // A fresh allergy is created each time the dialog is built, and the date callback fills
        // its billable period before save reads the other inputs.
        allergy = new SelfEnteredAllergy();
        v.findViewById(R.id.last_episode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTime currentDate = DateTime.now();
                int year = currentDate.getYear();
                // Joda months run 1 to 12, while DatePickerDialog months run 0 to 11, so one is
                // subtracted; for example, Joda's 3 opens the picker at index 2.
                int month = currentDate.getMonthOfYear() - 1;
                int day = currentDate.getDayOfMonth();
                datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        DateTime dateTime = new DateTime();
                        // The picker's 0-based month is turned back into Joda's 1-based month, at
                        // midnight of the chosen day.
                        dateTime = new DateTime(year, month + 1, dayOfMonth, 0, 0, 0, 0);
                        String date = format.print(dateTime);
                        BillablePeriod billablePeriod = new BillablePeriod();
                        // Start and end are the same day, so the billable period covers only the
                        // chosen date.
                        billablePeriod.start = date;
                        billablePeriod.end = date;
                        allergy.setBillablePeriod(billablePeriod);
                        // Setting this text fires the lastEpisode watcher, which is the only thing
                        // that sets dateField, so the date can be entered only through the picker.
                        lastEpisode.setText(date);
                    }
                }, year, month, day);
                // The upper limit is the current moment, so a future date can't be picked.
                datePickerDialog.getDatePicker().setMaxDate(DateTime.now().getMillis());
                datePickerDialog.setTitle(Html.fromHtml("<font color='#FF7F27'>Pick the date of last episode</font>"));
                datePickerDialog.show();
            }
        });
        EditText name = v.findViewById(R.id.name);
        EditText reaction = v.findViewById(R.id.reaction);
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty name clears its flag; then the shared check below sets the save button
                // from all three flags.
                if (s.length() == 0) {
                    nameField = false;
                    v.findViewById(R.id.save).setEnabled(false);
                } else {
                    nameField = true;
                }
                if (nameField && reactionField && dateField) {
                    v.findViewById(R.id.save).setEnabled(true);
                } else {
                    v.findViewById(R.id.save).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        reaction.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    reactionField = false;
                    v.findViewById(R.id.save).setEnabled(false);
                } else {
                    reactionField = true;
                }
                if (nameField && reactionField && dateField) {
                    v.findViewById(R.id.save).setEnabled(true);
                } else {
                    v.findViewById(R.id.save).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        lastEpisode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text here only ever comes from the picker callback, so a non-empty value
                // means a formatted date was chosen.
                if (s.length() == 0) {
                    dateField = false;
                    v.findViewById(R.id.save).setEnabled(false);
                } else {
                    dateField = true;
                }
                if (nameField && reactionField && dateField) {
                    v.findViewById(R.id.save).setEnabled(true);
                } else {
                    v.findViewById(R.id.save).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        v.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is indeterminate and can't be cancelled, which blocks further input
                // until addAllergy reports back.
                mProgress = ProgressDialog.show(getActivity(), Html.fromHtml("<font color='#FF7F27'>Please Wait...</font>"), Html.fromHtml("<font color='#FF7F27'>Please Wait...</font>"), true, false);
                String name = ((EditText) v.findViewById(R.id.name)).getText().toString().trim();
                String reaction = ((EditText) v.findViewById(R.id.reaction)).getText().toString().trim();
                String date = lastEpisode.getText().toString();
                int radioId = ((RadioGroup) v.findViewById(R.id.type)).getCheckedRadioButtonId();
                // The label of the checked radio button becomes the code on both the allergy and
                // the condition object.
                String selectedValue = ((RadioButton) v.findViewById(radioId)).getText().toString();
                allergy.setReaction(reaction);
                allergy.setSubstanceOrDrug(name);
                allergy.setCode(selectedValue);
                allergy.setStandard(Api.Standard.use_text);
                allergy.setSource("SelfEntered");
                allergy.setConditionPresent(HMContext.TRUE);
                allergy.setLastEpisode(date);
                allergy.setType(Api.ModelType.SELF_ENTERED);
                // A random UUID gives each saved entry its own hash, even when the name and
                // reaction repeat an earlier entry.
                allergy.setHash(UUID.randomUUID().toString());
                ConditionsProcedures selectedCondition = new ConditionsProcedures();
                selectedCondition.setStandard("text");
                selectedCondition.setCode(selectedValue);
                // Name and reaction are joined with a comma, so "peanut" and "hives" become
                // "peanut,hives".
                selectedCondition.setDisplayText(name + "," + reaction);
                AllergiesAsyncTasks selfEnteredAllergyAsyncTasks = new AllergiesAsyncTasks();
                // Both callbacks do the same thing (cancel the spinner, notify the listener,
                // dismiss), so the caller gets one onDismiss on either outcome.
                selfEnteredAllergyAsyncTasks.addAllergy(api, selectedCondition, allergy, new AllergiesAsyncTasks.LocalListener() {
                    @Override
                    public void onSuccess() {
                        if (mProgress != null)
                            mProgress.cancel();
                        if (listener != null) {
                            listener.onDismiss();
                        }
                        dismiss();
                    }

                    @Override
                    public void onFailure() {
                        if (mProgress != null)
                            mProgress.cancel();
                        if (listener != null) {
                            listener.onDismiss();
                        }
                        dismiss();
                    }
                });
            }
        });
        if (getDialog() != null)
            getDialog().setTitle(null);
        alert.setView(v);
        return alert.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar is shown, and the full-screen theme is applied before the dialog is
        // created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
        // The Api stored here is what the save handler passes to addAllergy, so it must be set
        // before save is tapped.
        TheApplication application = ((TheApplication) getActivity().getApplication());
        api = application.getApi();
        setCancelable(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // After the dialog is shown, its window is stretched to fill the screen in both
            // directions.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    /**
     * The listener is optional; both save callbacks check it for null.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Called once after a save attempt finishes, whether it succeeded or failed.
     */
    public interface Listener {
        void onDismiss();
    }
}
