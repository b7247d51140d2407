/*
 * Screen that shows the medical-history summary as a set of buttons built from Medicare data.
 * onCreate takes the API and user id from the application, creates a Presenter and inflates the
 * layout before building the buttons. setupButtons has the Presenter turn the data wrapper into
 * button data keyed by record type, then hands it to the inherited buildSummaryButtons with the
 * button container as parent. onResume refreshes the profile picture and header date each time the
 * screen returns.
 */
package com.valdanix.ibb.summary.medical_history;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper;
import com.valdanix.ibb.summary.FilteredSummary;
import com.valdanix.ibb.summary.MedlineHelper;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;

import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicalHistory extends FilteredSummary implements MedicalHistoryContract.View {
    private final static String TAG = "MedicalHistory";

    private DateTimeFormatter longDate = DateTimeFormat.longDate();

    private ProgressDialog progress;
    private String userId;
    private String hasAnyProfiles;

    private Map<SummaryButton.RecordType, SummaryButton> summaryButtons;

    private MedlineHelper medlineHelper;

    private Presenter presenter;

    // Lifecycle handling

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFilesDir();

        // api is an inherited field; it must be set before userId is read here and before
        // setupButtons reaches the data manager through it.
        api = ((TheApplication) getApplication()).getApi();
        userId = api.getUserid();

        presenter = new Presenter();

        setup();
        // The content view must be set before setupActionBar and setupButtons, because both look
        // views up by id and findViewById returns null until the layout is inflated.
        DataBindingUtil.setContentView(this, R.layout.medical_history);
        setupClickHandlers();
        setupActionBar();
        setupButtons(api.getDataManager().getMedicareManager().getDataWrapper());
    }


    @Override
    public void setupButtons(MedicareDataWrapper medicareDataWrapper) {
        // Setup buttons.

        final ViewGroup parent = (ViewGroup) findViewById(R.id.button_container);

        super.setupButtons(medicareDataWrapper);

        // The Presenter returns a LinkedHashMap, so entries keep its creation order, from
        // outpatient visits through medical equipment.
        Map<SummaryButton.RecordType, SummaryButtonData> buttonDataList = presenter.setupButtonData(medicareDataWrapper);

        super.buildSummaryButtons(medlineHelper, parent, buttonDataList);

    }

    @Override
    protected void onResume() {
        // This tells the profile picture to update, if the user changed it.
        super.onResume();

        updateProfilePicture(userId, R.dimen.summary_profile_image_outer_circle_size, R.dimen.summary_profile_image_size);
        // Done on every resume rather than only in onCreate, so the header does not keep the date
        // read when the screen was first created.
        updateLastEditedDateOnHeader();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Close this screen on Home/Up tap.
        if (item.getItemId() == android.R.id.home) {
            // The item is still passed to the superclass after finish(); the return value comes
            // from there, not a fixed true.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    private void setupActionBar() {
        // Set up the action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar() depends on the toolbar set on the line above.
        getSupportActionBar().setTitle(R.string.medical_history_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
