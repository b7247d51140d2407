/*
 * Shows a full-screen dialog where the user searches a condition catalog by name and adds a picked
 * result as a self-entered condition. Pressing Search or Enter in the name field sends the trimmed
 * text to the conditions search API. A 200 reply is parsed with Gson into a list that replaces the
 * adapter rows, and an empty list brings the not-found instructions back. Tapping a row builds a
 * SelfEnteredCondition, copies flags from a stored condition with the same code, and hands it to
 * ConditionsAsyncTasks. Whether the save succeeds or fails, the Listener is told and the dialog
 * closes. One progress dialog is shared by search and add and is cancelled when either finishes.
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
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.BaseCommonCondition;
import com.valdanix.ibb.medicare.ConditionData;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.SelfEnteredCondition;
import com.valdanix.ibb.summary.async_tasks.ConditionsAsyncTasks;
import com.valdanix.ibb.widgets.Decorator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ConditionsSelfEnteredDialog extends DialogFragment {

    private static final String TAG = ConditionsSelfEnteredDialog.class.getSimpleName();


    private LinearLayoutManager layoutManager;

    private Api api;
    private View separator;
    private RecyclerView recyclerView;
    private ProgressDialog mProgress;
    private Activity activity;
    /**
     * Rebuilt from scratch on each row tap in updateCondition, so nothing carries over from an
     * earlier add.
     */
    private SelfEnteredCondition condition;
    private Listener listener;

    private EditText nameEt;
    private TextView instructions;
    private ConditionsAdapter adapter;
    private DateListener dateListener;
    /**
     * Guards addImeListener so only one editor-action listener is installed on the name field; it
     * is set back to false each time a search action is handled.
     */
    private boolean added;

    /**
     * Produces four-digit year, month and day separated by dashes, with month and day zero-padded;
     * used for the billable period and for picked dates.
     */
    private DateTimeFormatter formatTime = DateTimeFormat.forPattern("yyyy-MM-dd");

    public static ConditionsSelfEnteredDialog newInstance() {
        ConditionsSelfEnteredDialog frag = new ConditionsSelfEnteredDialog();
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = getLayoutInflater().inflate(R.layout.condition_self_entered_dialog, null);
        separator = dialogView.findViewById(R.id.separator);
        // The dialog opens with the separator hidden and the instructions showing, until a search
        // returns rows.
        separator.setVisibility(View.GONE);
        instructions = (TextView) dialogView.findViewById(R.id.instructions);
        instructions.setVisibility(View.VISIBLE);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty list; tapping a row routes the chosen catalog entry to
        // updateCondition.
        adapter = new ConditionsAdapter(getActivity(), new ConditionsAdapter.Listener() {
            @Override
            public void onRowClicked(BaseCommonCondition condition) {
                updateCondition(condition);
            }
        }, new ArrayList<BaseCommonCondition>());
        final Decorator dividerItemDecoration = new Decorator(getActivity(), R.drawable.decorator_separator);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);
        // Does nothing on first creation, because cancelProgress checks for a null or hidden
        // progress dialog.
        cancelProgress();

        nameEt = (EditText)dialogView.findViewById(R.id.name);
        // Must run after nameEt is looked up, since addTextWatcher attaches directly to that
        // field.
        addTextWatcher(dialogView);

        if (getDialog() != null) {
            getDialog().setTitle(null);
        }
        builder.setView(dialogView);
        addImeListener(dialogView,nameEt);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove default dialog title
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
        setCancelable(true);

        // Needs the fragment to be attached to an activity; the Api fetched here serves both the
        // search and the add.
        final TheApplication app = (TheApplication) getActivity().getApplication();
        api = app.getApi();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is resized in onStart because the dialog window exists only after
            // onCreateDialog has returned.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

    }

    /**
     * The same instance is removed before the search code rewrites the name field and is attached
     * again afterwards, so it is kept as a field.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void addTextWatcher(View view) {
        nameEt.addTextChangedListener(textWatcher);
    }

    private void addImeListener(View view, EditText et) {
        // A repeat call is ignored while a listener is already attached.
        if (added) return;
        added = true;
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard Search action or to a hardware Enter key-down; Enter
                // key-up falls through to return false, so one key press starts one search.
                if(actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)){
                    Log.d(TAG,"onEditorAction" + actionId);
                    // Cleared so a later addImeListener call is not blocked by the guard.
                    added = false;
                    // v is the edited EditText, and findViewById also matches a view's own id, so
                    // this local hides the field and refers to the same field that et holds.
                    final EditText nameEt = (EditText)v.findViewById(R.id.name);
                    String trimmed = et.getText().toString().trim();
                    // Whitespace-only input, for example three spaces that trim to an empty
                    // string, shows the not-found text without calling the API and still consumes
                    // the action.
                    if (TextUtils.isEmpty(trimmed)) {
                        instructions.setVisibility(View.VISIBLE);
                        instructions.setText(getString(R.string.self_entered_condition_not_found));

                        return true;
                    }
                    // A detached fragment reports an unknown error and closes instead of starting
                    // a search.
                    if (getActivity() == null) {
                        showOKDialog(getResources().getString(R.string.unknown_error));
                        dismiss();
                        return false;
                    }

                    showProgress(R.string.please_wait, R.string.searching);

                    api.getConditionsApi().searchConditions(nameEt.getText().toString().trim(),
                            new Api.SimpleHttpListener() {

                                @Override
                                public void onSuccess(Pair<Integer, String> result) {
                                    List<BaseCommonCondition> conditions = new ArrayList<>();
                                    // A null result or a null status code is treated as an unknown
                                    // error in the outer else.
                                    if (result != null && result.first != null) {
                                        if (result.first == 200) {


                                            // TypeToken keeps the generic element type, so Gson
                                            // builds BaseCommonCondition items rather than generic
                                            // maps.
                                            Type listType = new TypeToken<List<BaseCommonCondition>>() {
                                            }.getType();
                                            conditions = api.getValdanixGson().fromJson(result.second, listType);
                                            // The adapter is updated before the size check, so an
                                            // empty reply also clears rows left from an earlier
                                            // search.
                                            adapter.update(conditions);

                                            if (conditions != null && conditions.size() > 0) {

                                                instructions.setVisibility(View.GONE);
                                                // reset text name
                                                String trimmed = et.getText().toString().trim();
                                                // The field is rewritten with its trimmed text, for
                                                // example " flu " becomes "flu", while the watcher
                                                // is detached; it is attached again right after.
                                                nameEt.removeTextChangedListener(textWatcher);
                                                nameEt.setText(trimmed);
                                                addTextWatcher(v);
                                            } else { // If there are no results show instructions
                                                instructions.setVisibility(View.VISIBLE);
                                                instructions.setText(getString(R.string.self_entered_condition_not_found));

                                            }
                                        } else {
                                            // Any status other than 200 shows the response body as
                                            // the error message. cancelProgress runs again below,
                                            // which does nothing once the dialog is hidden.
                                            Log.d(TAG, "onFailure: failure: " + "Code = " + result.first + " message = " + result.second);
                                            cancelProgress();
                                            showOKDialog(result.second);
                                        }
                                        cancelProgress();
                                    } else {
                                        // failure!!!
                                        cancelProgress();
                                        showOKDialog(getResources().getString(R.string.unknown_error));
                                    }
                                }


                                @Override
                                public void onFailure(ApiError error) {
                                    // put text back
                                    String trimmed = et.getText().toString();
                                    // Here the text is written back untrimmed, and the watcher is
                                    // attached again before the write, so it receives this change.
                                    nameEt.removeTextChangedListener(textWatcher);
                                    addTextWatcher(v);
                                    nameEt.setText(trimmed);
                                    Log.d(TAG, "onFailure: failure: " + "Code = " + error.getCode() + " message = " + error.getMessage());
                                    cancelProgress();
                                    showOKDialog(error.getMessage());
                                }
                            });
                    // Consumes the action at once; the results arrive later through the HTTP
                    // listener.
                    return true;
                }

                // Any other editor action falls through to the default handling.
                return false;
            }

        });

    }




    /**
     * The title is always the network-error string, also when the message is about being offline
     * or an unknown error; this needs an attached activity.
     */
    private void showOKDialog(String msg) {
        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setTitle(R.string.network_error)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create().show();
    }


    /**
     * Turns the picked catalog entry into a new SelfEnteredCondition and saves it through
     * ConditionsAsyncTasks; the dialog closes after either callback.
     */
    private void updateCondition(BaseCommonCondition baseCommonCondition) {

          condition = new SelfEnteredCondition();

        baseCommonCondition.getName();
        String msg = getResources().getString(R.string.adding_condition);
        // Runs before the online check, so the stored date is removed even when the add is refused
        // offline.
        api.getSharedPreferencesUtils().removeVirusNotificationDate();
        showProgress(R.string.please_wait, msg);
        // Offline adds stop here with a message, before any stored data is read or written.
        if(!api.getNetworkUtils().isOnline()) {
           cancelProgress();
            showOKDialog(getResources().getString(R.string.self_entered_condition_add_offline));
            return;
        }

        List<Condition> allConditions = api.getDataManager().getSelfEnteredManager().getSelfEnteredDataWrapper().getRecords().getConditions();
        // Only the first stored condition whose code equals the picked code supplies the private,
        // side-effect and in-error flags. With no match, the new object keeps its default flags.
        // Stored codes must be non-null for the equals call.
        if (allConditions.size() != 0) {
            for (Condition cond : allConditions) {
                if (cond.getCode().equals(baseCommonCondition.getCode())) {
                    //Check for details in flags.
                    condition.setPrivateState(cond.getPrivateState());
                    condition.setHasSideEffects(cond.getHasSideEffects());
                    condition.setInError(cond.getInError());
                    break;
                }
            }
        }
        // Start and end are both set to today's date from setDateTimeNow.
        BillablePeriod billablePeriod = new BillablePeriod();
        billablePeriod.start = setDateTimeNow();
        billablePeriod.end = setDateTimeNow();
        condition.setName(baseCommonCondition.getName());
        condition.setCode(baseCommonCondition.getCode());
        // A random UUID gives each added record its own hash, so adding the same code twice yields
        // two different hashes.
        condition.setHash(UUID.randomUUID().toString());
        condition.setStandard(baseCommonCondition.getStandard());
        condition.setType(Api.ModelType.SELF_ENTERED);
        condition.setConditionPresent(HMContext.TRUE);
        condition.setSource("SelfEntered");
        condition.setBillablePeriod(billablePeriod);
        condition.setSelfEntered(true);
        condition.setWarnings(baseCommonCondition.getWarnings());
        final ConditionsAsyncTasks conditionsAsyncTasks = new ConditionsAsyncTasks();
        // Both the built condition and the source catalog entry are passed to the save task.
        conditionsAsyncTasks.addCondition(api, condition, baseCommonCondition, new ConditionsAsyncTasks.LocalListener() {
            @Override
            public void onSuccess() {
                // The last-update time is recorded only on success; on failure the Listener is
                // still told and the dialog still closes.
                api.getSharedPreferencesUtils().setMyLastConditionUpdate(DateTime.now());
                cancelProgress();
                if (listener != null)
                    listener.onDismiss();
                dismiss();
            }

            @Override
            public void onFailure() {
                cancelProgress();
                if (listener != null)
                    listener.onDismiss();
                dismiss();
            }
        });

    }

    /**
     * Opens a date picker preset to today, with future days blocked, and passes the chosen day to
     * dateListener as formatted text; activity and dateListener must be non-null.
     */
    private void setDate() {
        DateTime now = DateTime.now();
        int year = now.getYear();
        // DateTime months are numbered from 1, but DatePicker months
        // are numbered from 0 so subtract one.
        int mon = now.getMonthOfYear()-1;
        int dd = now.getDayOfMonth();
        int theme = android.R.style.Theme_Holo_Dialog_MinWidth;




        DatePickerDialog dlg = new DatePickerDialog(activity, theme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Log.d(TAG,"year"+year);
                Log.d(TAG,"mon"+ month);
                Log.d(TAG,"dd"+ day);
                // The picker gives a zero-based month, so month 0 becomes 1 here, for January, at
                // midnight local time.
                DateTime dateVal = new DateTime(year, month + 1, day, 0, 0, 0, 0);
                String date = formatTime.print(dateVal);

                dateListener.onSuccess(date);
            }
        }, year, mon, dd);
        dlg.setTitle(Html.fromHtml("<font color='" + getResources().getColor(R.color.date_dialog_title) + "'>Date Condition Added</font>"));
        dlg.getDatePicker().setMaxDate(DateTime.now().getMillis()); // do not allow future dates
        dlg.show();

    }



    /**
     * Returns today's local date in the format set by formatTime.
     */
    private String setDateTimeNow() {

        DateTime dateTime = DateTime.now();
        String date = formatTime.print(dateTime);
        return date;
    }


    /**
     * Creates the shared progress dialog on first use and reuses it after that. It ignores back
     * presses and outside touches, so only cancelProgress closes it.
     */
    private void showProgress(int titleId, int msgId) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(getContext());
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setIndeterminate(true);
        }
        // Three dots are appended to both the title string and the message string.
        mProgress.setTitle(Html.fromHtml("<font color='#FF7F27'>" + getResources().getString(titleId) + "...</font>"));
        mProgress.setMessage(Html.fromHtml("<font color='#FF7F27'>" + getResources().getString(msgId) + "...</font>"));
        mProgress.show();
    }

    /**
     * Same as the overload above, but the message is text that has already been built rather than
     * a resource id.
     */
    private void showProgress(int titleId, String msg) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(getContext());
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setIndeterminate(true);
        }
        mProgress.setTitle(Html.fromHtml("<font color='#FF7F27'>" + getResources().getString(titleId) + "...</font>"));
        mProgress.setMessage(Html.fromHtml("<font color='#FF7F27'>" + msg + "...</font>"));
        mProgress.show();
    }

    /**
     * Does nothing when no progress dialog exists or none is showing, so calling it more than once
     * has no further effect.
     */
    private void cancelProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.cancel();
        }
    }

    /**
     * The host sets this to learn when an add attempt has finished; a null listener is skipped.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onDismiss();
    }

    public interface DateListener {
        void onSuccess(String date);
    }

    private interface ConditionsListener {
        void onSuccess(ConditionData conditions);
    }
}
