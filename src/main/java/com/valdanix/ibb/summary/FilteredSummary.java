/*
 * Base activity for summary screens. It shows a header with the user's name and when the summary
 * record was last edited, lets the user pick a global time filter, and builds one summary button
 * per record type. It is registered on the default EventBus from onCreate to onDestroy. Filter
 * clicks save the chosen sort type in shared preferences, then post a GlobalFilterEvent. Each
 * built button gets a listener that runs Medline lookups through the given MedlineHelper, starts
 * activities, scrolls the screen and stores the current time as the last edit, which the header
 * shows on the next resume.
 */
package com.valdanix.ibb.summary;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.medicare.MedicareDataManager;
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.events.DataChangedEvent;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonAllCurrentPast;
import com.valdanix.ibb.summary.button.SummaryButtonAllItemsDateFiltered;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.events.GlobalFilterEvent;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class FilteredSummary extends BaseActivity {

    private static final String TAG = FilteredSummary.class.getSimpleName();

    // data
    protected MedicareDataManager mMedicareDataManager;
    protected MedicareDataWrapper mMedicareDataWrapper;
    protected String userId;

    // summary buttons added to the screen
    protected List<SummaryButton> summaryButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register
        EventBus.getDefault().register(this);

        // subclasses should initialize ui now
    }

    /**
     * Ends the bus registration made in onCreate, so the default EventBus stops delivering events
     * to, and holding, this activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister eventbus
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on every resume means an edit recorded while another screen was in front
        // shows up when the user returns.
        updateLastEditedDateOnHeader();
    }

    /**
     * Picks one of three header texts from the stored last-edited timestamp in milliseconds; the
     * formatted date uses the default locale's long style and the default time zone.
     */
    public void updateLastEditedDateOnHeader() {

        DateTimeFormatter longDateFormatter = DateTimeFormat.longDate();

        // A value of -1 marks a record that has never been edited.
        long lastEditedDate = api.getSharedPreferencesUtils().getSummaryRecordLastEditedDate();
        String name = unsanitizeUserid(api.getUserid());

        // The current layout must contain name_tv; findViewById returns null otherwise and setText
        // would throw.
        TextView header = findViewById(R.id.name_tv);

        if (lastEditedDate == -1) {
            // <name> summary record never edited
            header.setText(
                    name + api.getAppContext().getString(R.string.summary_record) +
                            " " + api.getAppContext().getString(R.string.never_edited));
        } else {
            // <name> updated today
            // <name> updated <long date>
            name = name + api.getAppContext().getString(R.string.updated) + " ";
            // Midnight at the start of today in the default zone; a stamp strictly after it counts
            // as today. For example, 09:00 today shows the today text, while 23:30 yesterday, or
            // exactly midnight, falls through to the long date.
            DateTime today = new DateTime().withTimeAtStartOfDay();
            if (new DateTime(lastEditedDate).isAfter(today)) {
                header.setText(name + api.getAppContext().getString(R.string.today));
            } else {
                // print takes the raw milliseconds and formats them as a date only, with no time
                // part.
                String current = longDateFormatter.print(lastEditedDate);
                header.setText(name + current);
            }
        }
    }

    /**
     * Only reflects the stored sort type in the radio buttons; unlike a click it saves nothing and
     * posts no event.
     */
    protected void setupGlobalFilters() {
        // refresh the ui
        Constants.GlobalSortType globalSortType = api.getSharedPreferencesUtils().getGlobalSortType();

        RadioButton allFilter = findViewById(R.id.global_filter_all);
        RadioButton months12Filter = findViewById(R.id.global_filter_12_months);
        RadioButton months6Filter = findViewById(R.id.global_filter_6_months);


        hightlightFilterUI(globalSortType, allFilter, months12Filter, months6Filter);

    }

    /**
     * Each of the three handlers saves its sort type before posting, so the stored preference
     * already holds the new value when subscribers receive the GlobalFilterEvent.
     */
    protected void setupClickHandlers() {
        findViewById(R.id.global_filter_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                api.getSharedPreferencesUtils().saveGlobalSortType(Constants.GlobalSortType.All);
                EventBus.getDefault().post(new GlobalFilterEvent(Constants.GlobalSortType.All));
            }
        });

        findViewById(R.id.global_filter_12_months).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                api.getSharedPreferencesUtils().saveGlobalSortType(Constants.GlobalSortType.TwelveMonths);
                EventBus.getDefault().post(new GlobalFilterEvent(Constants.GlobalSortType.TwelveMonths));
            }
        });

        findViewById(R.id.global_filter_6_months).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                api.getSharedPreferencesUtils().saveGlobalSortType(Constants.GlobalSortType.SixMonths);
                EventBus.getDefault().post(new GlobalFilterEvent(Constants.GlobalSortType.SixMonths));
            }
        });
    }

    /**
     * Finds and checks the radio button for the given type, like hightlightFilterUI but doing its
     * own lookups; a type matching none of the cases changes nothing, and a null type makes the
     * switch throw.
     */
    protected void updateGlobalListenerUI(Constants.GlobalSortType globalSortType) {
        switch (globalSortType) {
            case All:
                ((RadioButton) findViewById(R.id.global_filter_all)).setChecked(true);
                break;
            case TwelveMonths:
                ((RadioButton) findViewById(R.id.global_filter_12_months)).setChecked(true);
                break;
            case SixMonths:
                ((RadioButton) findViewById(R.id.global_filter_6_months)).setChecked(true);
                break;
        }
    }

    /**
     * Same mapping as updateGlobalListenerUI, for buttons the caller has already looked up. Only
     * setChecked(true) is called, so whether the other two get unchecked depends on how the
     * buttons are grouped in the layout.
     */
    protected void hightlightFilterUI(Constants.GlobalSortType globalSortType, RadioButton all, RadioButton months12, RadioButton months6) {
        switch (globalSortType) {
            case All:
                all.setChecked(true);
                break;
            case TwelveMonths:
                months12.setChecked(true);
                break;
            case SixMonths:
                months6.setChecked(true);
                break;
        }
    }

    /**
     * Stores the wrapper and syncs the filter buttons; the summary buttons themselves are built
     * separately by buildSummaryButtons.
     */
    protected void setupButtons(MedicareDataWrapper medicareDataWrapper) {
        mMedicareDataWrapper = medicareDataWrapper;
        setupGlobalFilters();
    }

    // adds one summary button per record type to the container
    protected void buildSummaryButtons(final MedlineHelper medlineHelper, ViewGroup scrollContainer, Map<SummaryButton.RecordType, SummaryButtonData> buttons) {
        // A fresh list is made on each call, but scrollContainer is not cleared, so a caller that
        // rebuilds must remove the old views first or they stay on screen without being tracked
        // here.
        summaryButtons = new ArrayList<>();
        // Buttons are added in the map's iteration order, so the kind of map passed in decides the
        // order on screen.
        for (Map.Entry<SummaryButton.RecordType, SummaryButtonData> buttonEntry : buttons.entrySet()) {
            SummaryButton.RecordType recordType = buttonEntry.getKey();
            SummaryButtonData button = buttonEntry.getValue();

            // Only the summary_button_all_current_past layout gets a SummaryButtonAllCurrentPast;
            // any other layout id gets a SummaryButtonAllItemsDateFiltered. The two listeners
            // differ only in how onOpenButton computes its scroll target.
            SummaryButton sb;

            // choose layout
            if (button.viewResourceId == R.layout.summary_button_all_current_past) {
                // add click listener to route user
                sb = new SummaryButtonAllCurrentPast(this, api, new SummaryButton.SummaryButtonListener() {
                    @Override
                    public void onMedlinePlusClicked(String codeTitle, String codeValue, Api.Standard codeSystemAsEnum, String codeSystem, String altCodeValue, Api.Standard altCodeStandard) {
                        // Delegates straight to the helper, which does the lookup and its
                        // fallbacks and reports through its own listener.
                        medlineHelper.getMedlinePlusTargetUrl(codeTitle, codeValue, codeSystemAsEnum, codeSystem, altCodeValue, altCodeStandard);
                    }

                    @Override
                    public void onLaunchActivity(Intent intent) {
                        startActivity(intent);
                    }

                    @Override
                    public void onRowClicked(SummaryButton.RecordType recordType, AdapterView<?> parent, View view, int position, long id, Map<String, ?> row) {

                    }

                    // Scrolls to scrollXy exactly as given, with no offset for the action bar or
                    // header.
                    @Override
                    public void onOpenButton(int scrollXy) {
                        // scroll to position
                        getSupportActionBar().getHeight();
                        ViewGroup scrollViewContainer = findViewById(R.id.scrollview_container);
                        Log.d(TAG, "scrollXy" + scrollXy);

                        final ScrollView scrollView = findViewById(R.id.scrollview);
                        // The scroll is posted to run 50 ms later through the scroll view's queue
                        // rather than inside this callback.
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, scrollXy);
                            }
                        }, 50L);
                    }

                    // Stores the current time as the last edit; the header text is not redrawn
                    // here but on the next onResume.
                    @Override
                    public void onDataChanged() {
                        //  show the Updated line.
                        api.getSharedPreferencesUtils().saveSummaryRecordLastEditedDate(DateTime.now());
                    }

                    @Override
                    public void showMessage(int message) {
                        // The message arrives as a string resource id and is shown under the alert
                        // title.
                        FilteredSummary.this.showMessage(getString(R.string.alert), getString(message));
                    }


                });
            } else {
                // last 12,6 months dates
                sb = new SummaryButtonAllItemsDateFiltered(this, api, new SummaryButton.SummaryButtonListener() {
                    @Override
                    public void onMedlinePlusClicked(String codeTitle, String codeValue, Api.Standard codeSystemAsEnum, String codeSystem, String altCodeValue, Api.Standard altCodeStandard) {
                        medlineHelper.getMedlinePlusTargetUrl(codeTitle, codeValue, codeSystemAsEnum, codeSystem, altCodeValue, altCodeStandard);
                    }

                    @Override
                    public void onLaunchActivity(Intent intent) {
                        startActivity(intent);
                    }

                    @Override
                    public void onRowClicked(SummaryButton.RecordType recordType, AdapterView<?> parent, View view, int position, long id, Map<String, ?> row) {

                    }

                    // Offsets the requested position by the header and the action bar before
                    // scrolling.
                    @Override
                    public void onOpenButton(int scrollXy) {
                        // scroll to position
                        ViewGroup headerContainer = findViewById(R.id.scrollview);
                        ViewGroup header = findViewById(R.id.header);
                        Log.d(TAG, "scrollXy" + scrollXy);

                        final ScrollView scrollView = findViewById(R.id.scrollview);
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The target is scrollXy minus the action bar height plus the
                                // header's bottom edge, both read when the delayed task runs. For
                                // example, scrollXy 800, an action bar of 56 and a header bottom
                                // of 200 give 944. This needs an action bar, since
                                // getSupportActionBar() returns null without one.
                                scrollView.smoothScrollTo(0, scrollXy - getSupportActionBar().getHeight() + header.getBottom());
                            }
                        }, 50L);
                    }

                    @Override
                    public void onDataChanged() {
                        //  show the Updated line.
                        api.getSharedPreferencesUtils().saveSummaryRecordLastEditedDate(DateTime.now());
                    }

                    @Override
                    public void showMessage(int resourceId) {
                        FilteredSummary.this.showMessage(getString(R.string.alert), getString(resourceId));
                    }

                });
            }

            // choose api
            sb.setButtonData(api.getUserid(), button, api.getDataManager().getMedicareManager());

            // add to scroll view
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            float margin = getResources().getDimension(R.dimen.summary_button_spacing);
            // Only a top margin is set, spacing each button from the view above it; getDimension
            // gives pixels, which are truncated to an int.
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.summary_button_spacing), 0, 0);
            // Width fills the container and height wraps the button's content.
            scrollContainer.addView(sb, layoutParams);

            // remember
            summaryButtons.add(sb);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DataChangedEvent event){
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
