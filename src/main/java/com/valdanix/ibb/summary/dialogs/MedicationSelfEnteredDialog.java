/*
 * Lets the user search drugs by name in a full-screen dialog and add one as a self-entered
 * medication. Typing in the name field arms a one-shot editor-action listener. The search key or
 * Enter then calls the drug search API, and its JSON result fills a DrugAdapter list. Tapping a
 * result runs updateMedication, which checks connectivity and copies privacy and side-effect
 * settings from an existing medication with the same code. It then links drug and medication
 * through a shared random hash and saves asynchronously. One reused progress dialog covers both
 * the search and the save, and the Listener is told when the dialog closes after a save attempt.
 */
package com.valdanix.ibb.summary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.valdanix_services.HxDrug;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.SelfEnteredMedication;
import com.valdanix.ibb.summary.async_tasks.MedicationsAsyncTasks;
import com.valdanix.ibb.widgets.Decorator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicationSelfEnteredDialog extends DialogFragment {

    private static final String TAG = "MedicationSelfEnteredDialog";

    private Api api;

    private EditText nameEt;
    private ProgressDialog mProgress;

    private Listener listener;
    private Activity activity;
    /**
     * Receives the date picked in setDate, formatted as yyyy-MM-dd.
     */
    private DateListener dateListener;

    /**
     * The same pattern formats a new medication's serviced date and any date picked in setDate.
     */
    private DateTimeFormatter formatTime = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Rebuilt from scratch on each row tap by updateMedication.
     */
    private SelfEnteredMedication medication;

    private TextView instructions;
    private RecyclerView recyclerView;
    private View separator;
    private LinearLayoutManager layoutManager;
    private DrugAdapter adapter;

    public static MedicationSelfEnteredDialog newInstance() {
        return new MedicationSelfEnteredDialog();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.medication_self_entered_dialog, null);

        instructions = (TextView) dialogView.findViewById(R.id.instructions);
        instructions.setVisibility(View.VISIBLE);
        separator = dialogView.findViewById(R.id.separator);
        separator.setVisibility(View.GONE);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);

        // Starts with an empty list, so no rows show until a search returns.
        adapter = new DrugAdapter(getActivity(), new DrugAdapter.Listener() {
            @Override
            public void onRowClicked(Drug row) {
                updateMedication(row);
            }
        }, new ArrayList<HxDrug>());

        Decorator decorator = new Decorator(getActivity(), R.drawable.decorator_separator);
        recyclerView.addItemDecoration(decorator);
        recyclerView.setAdapter(adapter);

        cancelProgress();

        nameEt = (EditText) dialogView.findViewById(R.id.name);
        addTextWatcher(dialogView);

        if (getDialog() != null) {
            getDialog().setTitle(null);
        }

        builder.setView(dialogView);
        return builder.create();
    }

    public void onCreate(Bundle savedInstanceState) {

        // Use full screen Dialog (Activity)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
        super.onCreate(savedInstanceState);

        setCancelable(true);
        // Both the search and the save go through this Api instance.
        api = ((TheApplication) getActivity().getApplication()).getApi();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept for setDate, which builds its DatePickerDialog from it.
        activity = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Make the dialog full screen
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Ignores its argument and always attaches textWatcher to nameEt, so callers may pass
     * whichever view they hold.
     */
    private void addTextWatcher(View dialogView) {
        nameEt.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Any edit re-arms the search listener; addImeListener's added flag stops it from
            // being installed more than once per search.
            addImeListener(nameEt);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * True while the editor-action listener is installed; cleared when a search fires, so the next
     * edit installs it again.
     */
    private boolean added;

    private void addImeListener(final EditText nameField) {

        if (added) {
            return;
        }

        added = true;

        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Search on the search action or on enter pressed
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || ((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {

                    // Removing the listener makes each search one-shot: another search needs the
                    // listener to be re-armed by a text change.
                    added = false;
                    nameField.setOnEditorActionListener(null);

                    Log.d(TAG, "onEditorAction" + actionId);
                    View dialogView = getView();
                    // View.findViewById checks the view itself first, and the action comes from
                    // the name field, so mNameEt is that same EditText.
                    final EditText mNameEt = (EditText) textView.findViewById(R.id.name);

                    String trimmed = nameField.getText().toString().trim();
                    // A blank or whitespace-only query skips the network and shows the not-found
                    // text instead.
                    if (TextUtils.isEmpty(trimmed)) {
                        instructions.setVisibility(View.VISIBLE);
                        instructions.setText(getString(R.string.self_entered_medication_not_found));
                        return true;
                    }

                    // Without an activity no search runs; the user sees the unknown-error text and
                    // the dialog closes.
                    if (getActivity() == null) {
                        showOKDialog(getResources().getString(R.string.unknown_error));
                        dismiss();
                        return false;
                    }

                    showProgress(R.string.please_wait, R.string.searching);
                    api.getDrugApi().searchDrugs(mNameEt.getText().toString().trim(), new Api.SimpleHttpListener() {
                        @Override
                        public void onSuccess(Pair<Integer, String> response) {

                            List<HxDrug> drugsReceived = new ArrayList<>();
                            if (response != null && response.first != null) {

                                // Only HTTP 200 is parsed, reading the body as a JSON array of
                                // HxDrug objects with the Valdanix Gson instance.
                                if (response.first == 200) {

                                    Type listType = new TypeToken<List<HxDrug>>() {
                                    }.getType();
                                    drugsReceived = api.getValdanixGson().fromJson(response.second, listType);

                                    // Update drugs in recycler view
                                    adapter.update(drugsReceived);
                                    // The adapter receives the result even when it is empty or
                                    // null, which clears the list; the instructions then show the
                                    // not-found text.
                                    if (drugsReceived != null && drugsReceived.size() > 0) {

                                        instructions.setVisibility(View.GONE);

                                        // Add name without triggering watcher
                                        String name = nameField.getText().toString().trim();
                                        // The watcher is removed during setText and added back
                                        // afterwards, so writing the trimmed name does not re-arm
                                        // the search listener; the next real edit does.
                                        mNameEt.removeTextChangedListener(textWatcher);
                                        mNameEt.setText(name);
                                        addTextWatcher(textView);

                                    } else {
                                        instructions.setVisibility(View.VISIBLE);
                                        instructions.setText(getString(R.string.self_entered_medication_not_found));
                                    }

                                } else {
                                    // Any other status shows the response body as the message. The
                                    // later cancelProgress call does nothing then, because the
                                    // progress dialog is no longer showing.
                                    Log.d(TAG, "onFailure: failure: Code = " + response.first + " message = " + response.second);
                                    cancelProgress();
                                    showOKDialog(response.second);
                                }
                                cancelProgress();

                            } else {
                                // A null response or null status is reported as an unknown error.
                                cancelProgress();
                                showOKDialog(getResources().getString(R.string.unknown_error));
                            }
                        }

                        @Override
                        public void onFailure(ApiError apiError) {

                            // Add name without triggering watcher
                            String name = nameField.getText().toString();
                            mNameEt.removeTextChangedListener(textWatcher);
                            // Here the watcher is added back before setText, so restoring the text
                            // fires it and re-arms the search listener, letting the user retry
                            // with Enter.
                            addTextWatcher(textView);
                            mNameEt.setText(name);

                            Log.d(TAG, "onFailure: failure: Code = " + apiError.getCode() + " message = " + apiError.getMessage());
                            cancelProgress();

                            showOKDialog(apiError.getMessage());
                        }
                    });

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Every message shown this way has the network-error title; "Ok" only closes it.
     */
    private void showOKDialog(String message) {

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setTitle(R.string.network_error)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    private void updateMedication(final Drug drug) {

        // A fresh object on each tap, so nothing from an earlier selection carries over.
        medication = new SelfEnteredMedication();
        api.getSharedPreferencesUtils().removeVirusNotificationDate();

        String name = drug.getProprietaryName();
        showProgress(R.string.please_wait, !TextUtils.isEmpty(name) ? "Adding " + name + " to your Medications list" : getResources().getString(R.string.adding_medication));
        // The online check runs after the progress dialog opens, so when offline it closes the
        // progress again before showing the message.
        if (!api.getNetworkUtils().isOnline()) {
            cancelProgress();
            showOKDialog(getResources().getString(R.string.self_entered_medication_add_offline));
            return;
        }

        // Check for duplicates
        List<Medication> mList = api.getDataManager().getSelfEnteredManager().getSelfEnteredDataWrapper().getRecords().getMedications();
        // When a listed medication has the same code, its private state and side-effect fields are
        // copied to the new one. Only the first match is used, and an empty list skips the loop.
        if (mList.size() != 0) {
            for (Medication medication : mList) {
                if (medication.getCode().equals(drug.getCode())) {

                    this.medication.setPrivateState(medication.getPrivateState());
                    this.medication.setHasSideEffects(medication.getHasSideEffects());
                    this.medication.setSideEffects(medication.getSideEffects());
                    break;
                }
            }
        }

        // One random UUID is the hash of both the drug and the medication, linking the two
        // entries.
        String uid = UUID.randomUUID().toString();
        drug.setHash(uid);
        drug.setFound(true);
        drug.setApiType("medication");
        api.getDrugApi().addDrugToList(drug);

        medication.setCode(drug.getCode());
        medication.setStandard(drug.getStandard());
        medication.setSource("SelfEntered");
        medication.setType(Api.ModelType.SELF_ENTERED);
        medication.setHash(uid);
        // The serviced date is today's local date as yyyy-MM-dd.
        medication.setServicedDate(setDateTimeNow());
        medication.setInUse(HMContext.TRUE);

        // Both outcomes close the progress, notify the listener and dismiss, so setListener must
        // be called before a row is tapped. Only success records the last drug update time.
        new MedicationsAsyncTasks().addMedication(api, medication, new MedicationsAsyncTasks.LocalListener() {
            @Override
            public void onSuccess() {
                api.getSharedPreferencesUtils().setMyLastDrugUpdate(DateTime.now());
                cancelProgress();
                listener.onDismiss();
                dismiss();
            }

            @Override
            public void onFailure() {
                cancelProgress();
                listener.onDismiss();
                dismiss();
            }
        });
    }

    private void setDate() {

        DateTime now = DateTime.now();

        int year = now.getYear();
        int month = now.getMonthOfYear() - 1; // Month of year field [1..12]
        int day = now.getDayOfMonth();

        DatePickerDialog dpd = new DatePickerDialog(activity, android.R.style.Theme_Holo_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int mon, int dd) {
                Log.d(TAG, "year" + year);
                Log.d(TAG, "mon" + mon);
                Log.d(TAG, "dd" + dd);

                // DatePicker months run 0 to 11 and Joda months run 1 to 12. Picking March gives
                // mon 2, which is stored as month 3 and printed as "03".
                DateTime dateTime = new DateTime(year, mon + 1, dd, 0, 0, 0, 0);
                String fTimeString = formatTime.print(dateTime);
                dateListener.onSuccess(fTimeString);
            }
        }, year, month, day);

        dpd.setTitle(Html.fromHtml("<font color='" + getResources().getColor(R.color.date_dialog_title) + "'>Date Medication Added</font>"));
        // Days after today cannot be picked.
        dpd.getDatePicker().setMaxDate(DateTime.now().getMillis());
        dpd.show();
    }

    /**
     * Formats the current local time with formatTime, giving only the date part.
     */
    private String setDateTimeNow() {

        DateTime dateTime = DateTime.now();
        String fTimeString = formatTime.print(dateTime);
        return fTimeString;
    }

    /**
     * The progress dialog is created once and reused. It cannot be closed by the back key or an
     * outside touch, so only cancelProgress closes it. Both overloads append "..." to the title
     * and the message.
     */
    private void showProgress(int title, int msdId) {

        if (mProgress == null) {
            mProgress = new ProgressDialog(getContext());
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setIndeterminate(true);
        }

        mProgress.setTitle(Html.fromHtml("<font color='#FF7F27'>" + getResources().getString(title) + "...</font>"));
        mProgress.setMessage(Html.fromHtml("<font color='#FF7F27'>" + getResources().getString(msdId) + "...</font>"));
        mProgress.show();
    }

    private void showProgress(int title, String message) {

        if (mProgress == null) {
            mProgress = new ProgressDialog(getContext());
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setIndeterminate(true);
        }

        mProgress.setTitle(Html.fromHtml("<font color='#FF7F27'>" + getResources().getString(title) + "...</font>"));
        mProgress.setMessage(Html.fromHtml("<font color='#FF7F27'>" + message + "...</font>"));
        mProgress.show();
    }

    /**
     * Cancels only a dialog that is showing, so calling it twice, or before any progress was
     * shown, does nothing.
     */
    private void cancelProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.cancel();
        }
    }

    public interface Listener {
        void onDismiss();
    }

    public interface DateListener {
        void onSuccess(String date);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
