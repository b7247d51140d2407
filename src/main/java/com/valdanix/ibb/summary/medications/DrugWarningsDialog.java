/*
 * Shows a drug's warnings as a dialog-style activity and records that the user understood them.
 * onCreate reads the drug, an age flag and the list position from the intent. It then adds one row
 * per warning to the container, leaving out the AGE_65 warning unless the patient is flagged as
 * older than 65. Tapping the understood area stores the acknowledgement, posts a refresh event
 * carrying the list position and finishes.
 */
package com.valdanix.ibb.summary.medications;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.MedicationWarning;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.events.RefreshAdapterEvent;

import org.greenrobot.eventbus.EventBus;

public class DrugWarningsDialog extends BaseActivity {

    private static final String TAG = DrugWarningsDialog.class.getSimpleName();
    private Api                 api;
    private ViewGroup understoodContainer;
    /**
     * Read from the "isOlderThan65" extra; it is false when the extra is absent, which hides
     * AGE_65 warnings.
     */
    private boolean   isOlderThan65;
    private int listPos;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drug_warning);

        api = ((TheApplication) getApplication()).getApi();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final Drug drug = getIntent().getParcelableExtra("key_data");
        isOlderThan65 = getIntent().getBooleanExtra("isOlderThan65", false);
        listPos = (getIntent().getIntExtra("key_list_position",-1));
        final ViewGroup warnings_container = (ViewGroup) findViewById(R.id.warnings_container);
        understoodContainer = (ViewGroup) findViewById(R.id.understood_container);
        understoodContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.addHasWarningBeenUnderstood(drug);
                EventBus.getDefault().post(new RefreshAdapterEvent(listPos));
                finish();
            }
        });
        TextView sub_title = (TextView) findViewById(R.id.sub_title);
        sub_title.setText(drug.getProprietaryName());

        setFinishOnTouchOutside(false);

        int list_size = drug.getWarnings().size();
        // A leading divider goes above the rows whenever the drug has any warnings, even if every
        // one of them is then filtered out.
        if (list_size > 0)
            warnings_container.addView(LayoutInflater.from(this).inflate(R.layout.separator, warnings_container, false));
        int i = 0;
        for (MedicationWarning warning : drug.getWarnings()) {
            /* If the patient is not older than 65, we should ignore the AGE_65 warning*/
            if (!(warning.getType().equals("AGE_65") && !isOlderThan65)) {
                View row = LayoutInflater.from(this).inflate(R.layout.drug_warning_row, warnings_container, false);
                TextView text_tv = (TextView) row.findViewById(R.id.text);
                // Each newline is doubled, so "a\nb" is shown as "a", a blank line, then "b".
                text_tv.setText(warning.getDisplay().replaceAll("\n","\n\n"));
                warnings_container.addView(row);
                // i counts shown rows only, while list_size counts all warnings, so the
                // trailing-divider check compares against the full list.
                if (i != list_size - 1)
                    warnings_container.addView(LayoutInflater.from(this).inflate(R.layout.separator, warnings_container, false));
                i++;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero animation resources turn off the transition as the activity pauses.
        overridePendingTransition(0, 0);
    }

}/*DrugWarningsDialog*/
