/*
 * Lets the user pick a vaccine from a list fetched from the drug API and record it as a
 * self-entered immunization. onCreate sets up an empty list, shows the shared progress dialog and
 * starts the fetch; a 200 response fills the adapter, and any other outcome shows an error dialog.
 * Tapping a row calls saveChoice, which opens a date picker and sets the DateListener that
 * receives the picked date. That listener builds the immunization record, adds a matching
 * ConditionsProcedures entry to the data manager's list if none is present and saves that list,
 * then adds the immunization and closes the screen whether or not the add succeeds.
 */
package com.valdanix.ibb.immunizations;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.DatePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Cvx;
import com.valdanix.ibb.models.SelfEnteredImmunization;
import com.valdanix.ibb.summary.ImmunizationsAdapter;
import com.valdanix.ibb.summary.async_tasks.ImmunizationsAsyncTasks;
import com.valdanix.ibb.widgets.Decorator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Immunizations extends BaseActivity {
    private static String TAG = "Immunizations";


    public interface Listener {
        void onDismiss();
    }

    private RecyclerView recyclerView;
    private ImmunizationsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private Api api;
    /**
     * Created lazily by showProgressDialog and reused for both the search and the save, so only
     * one progress dialog exists per activity.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.immunization_self_entered_dialog);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.immunizations_dialog_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        api = ((TheApplication)this.getApplication()).getApi();
        layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty list and is filled only when the fetch returns; each
        // row tap hands its Cvx to saveChoice.
        adapter = new ImmunizationsAdapter(this, new ImmunizationsAdapter.Listener() {
            @Override
            public void onRowClicked(Cvx cvx) {
                saveChoice(cvx);
            }
        }, new ArrayList<Cvx>());
        Decorator dividerItemDecoration = new Decorator(this, R.drawable.decorator_separator);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);
        showProgressDialog(R.string.please_wait, R.string.searching);
        api.getDrugApi().getImmunizations(new Api.SimpleHttpListener() {
            @Override
            public void onSuccess(Pair<Integer, String> responsePair) {
                List<Cvx> list = new ArrayList<>();
                // A null pair or a null status code counts as an unknown error, because no body
                // can be trusted without a status.
                if (responsePair != null && responsePair.first != null) {
                    if(responsePair.first == 200) {
                        // The TypeToken keeps the generic element type, so Gson builds Cvx objects
                        // instead of untyped maps.
                        Type type = new TypeToken<List<Cvx>>(){}.getType();
                        list = api.getValdanixGson().fromJson(responsePair.second, type);
                        // A null or empty list leaves the adapter empty with no message shown; the
                        // dialog is still dismissed below.
                        if(list != null && list.size() > 0) {
                            cancelProgressDialogLocal();
                            adapter.update(list);
                        }
                    }
                    else {
                        // For a non-200 status the response body itself is shown to the user as
                        // the error text.
                        Log.d(TAG, "onFailure: failure: Code = " + responsePair.first + " message = " + responsePair.second);
                        cancelProgressDialogLocal();
                        showOKDialog(responsePair.second);
                    }
                    // Runs after both inner branches. cancelProgressDialogLocal does nothing when
                    // the dialog is already hidden, so the repeated calls are harmless.
                    cancelProgressDialogLocal();
                }
                else {
                    cancelProgressDialogLocal();
                    showOKDialog(getResources().getString(R.string.unknown_error));
                }
            }

            @Override
            public void onFailure(ApiError apiError) {
                Log.d(TAG, "onFailure: failure: Code = " + apiError.getCode() + " message = " + apiError.getMessage());
                cancelProgressDialogLocal();
                showOKDialog(apiError.getMessage());
            }
        });
    }

    @Override
    public void showOKDialog(String message) {
        // Every message is titled as a network error, including the unknown-error case.
        new AlertDialog.Builder(this)
                .setMessage(message).setTitle(R.string.network_error)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow closes the screen; all other items go to the base class.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return(true);
    }

    public interface DateListener {
        void onSuccess(String date);
    }
    /**
     * Assigned in saveChoice and read only in the date picker callback. That callback fires after
     * the user picks a date, so the listener is in place even though it is assigned after
     * setDate() opens the picker.
     */
    private DateListener dateListener ;

    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");
    private void setDate() {
        Calendar currentDate = Calendar.getInstance();
        final int nowYear = currentDate.get(Calendar.YEAR);
        final int nowMonth = currentDate.get(Calendar.MONTH);
        final int nowDay = currentDate.get(Calendar.DAY_OF_MONTH);
        // The picker opens on today's date.
        DatePickerDialog dialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                DateTime date = new DateTime();
                // DatePicker months count from 0 and Joda months from 1. For example, the third
                // month arrives as 2 and becomes 3 before yyyy-MM-dd printing.
                String ymd = format.print(date.withDate(year, month + 1, day));
                dateListener.onSuccess(ymd);
            }
        }, nowYear, nowMonth, nowDay);
        dialog.setTitle(Html.fromHtml("<font color='" + getResources().getColor(R.color.date_dialog_title) +  "'>Date Immunization Received</font>"));
        // Capping the picker at the current time keeps future dates from being chosen.
        dialog.getDatePicker().setMaxDate(DateTime.now().getMillis());
        dialog.show();
    }

    /**
     * Nothing is saved until a date is picked. Dismissing the picker leaves the screen open and
     * stores nothing.
     */
    public void saveChoice(Cvx cvx) {
        setDate();
        dateListener = new DateListener() {
            @Override
            public void onSuccess(String date) {
                showProgressDialog(R.string.please_wait, R.string.saving_immunization);
                ServicedPeriod servicedPeriod = new ServicedPeriod();
                // Start and end are the same date, so the record covers a single day.
                servicedPeriod.start = date;
                servicedPeriod.end = date;
                SelfEnteredImmunization selfEnteredImmunization = new SelfEnteredImmunization();
                selfEnteredImmunization.setServicedPeriod(servicedPeriod);
                // A fresh random hash per save means picking the same vaccine and date twice
                // creates two separate records.
                selfEnteredImmunization.setHash(UUID.randomUUID().toString());
                selfEnteredImmunization.setCvxCode(cvx.getCode());
                selfEnteredImmunization.setName(cvx.getDisplayName());
                selfEnteredImmunization.setCode(cvx.getCode());
                selfEnteredImmunization.setAcodeLongDescription(cvx.getDisplayName());
                selfEnteredImmunization.setSource("SelfEntered");
                selfEnteredImmunization.setType(Api.ModelType.SELF_ENTERED);
                selfEnteredImmunization.setStandard(Api.Standard.cvx);
                ConditionsProcedures conditionsProcedures = new ConditionsProcedures(cvx.getCode());
                conditionsProcedures.setStandard(cvx.getStandard());
                conditionsProcedures.setFound(true);
                conditionsProcedures.setDisplayText(cvx.getDisplayName());
                conditionsProcedures.setACode(cvx.getaCode());
                conditionsProcedures.setCvxCode(cvx.getCode());
                try {
                    // Whether a matching entry already exists depends on ConditionsProcedures
                    // equality. The whole list is serialized and saved only when a new entry was
                    // actually added.
                    if(!api.getDataManager().getConditionsProcedures().contains(conditionsProcedures)) {
                        api.getDataManager().getConditionsProcedures().add(conditionsProcedures);
                        Type type = new TypeToken<List<ConditionsProcedures>>() {}.getType();
                        String conditionsProceduresString = api.getGson().toJson(api.getDataManager().getConditionsProcedures(),type);
                        api.getConditionsApi().saveConditionsProcedures(conditionsProceduresString);
                    }
                } catch (Exception e) {
                    // A failure here is only logged; the immunization is still added below.
                    Log.d(TAG, "failed to save e=" + e.getMessage());
                }
                // Both outcomes close the screen, so a failed add gives the user no message.
                new ImmunizationsAsyncTasks().addImmunization(api, selfEnteredImmunization, new ImmunizationsAsyncTasks.LocalListener() {
                    @Override
                    public void onSuccess() {
                        cancelProgressDialogLocal();
                        Immunizations.this.finish();
                    }

                    @Override
                    public void onFailure() {
                        cancelProgressDialogLocal();
                        Immunizations.this.finish();
                    }
                });
            }
        };

    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch. It stays up until
     * cancelProgressDialogLocal is called, and each call replaces the title and message with the
     * given strings plus "...".
     */
    private void showProgressDialog(int title, int message) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setIndeterminate(true);
        }
        mProgress.setTitle(Html.fromHtml("<font color='#FF7F27'>" + getResources().getString(title) + "...</font>"));
        mProgress.setMessage(Html.fromHtml("<font color='#FF7F27'>" + getResources().getString(message) + "...</font>"));
        mProgress.show();
    }

    private void cancelProgressDialogLocal() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.cancel();
        }
    }

}
