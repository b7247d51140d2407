/*
 * Shows, as a dialog-style activity, the interactions between one medication and other drugs, then
 * records that the user understood them. onCreate reads the drug, the list position and the
 * deduplicated medication from the intent. It resolves the medication and each interaction partner
 * by hash through the drug API, then adds one row per distinct partner, with dividers between
 * rows. Each row shows the interaction description with its placeholders replaced by the two
 * drugs' proprietary names. Tapping the understood area stores that fact, posts a refresh event
 * for the list position and closes the activity.
 */
package com.valdanix.ibb.summary.medications;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.Interaction;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.events.RefreshAdapterEvent;
import com.valdanix.ibb.models.DeduplicatedMedication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class DrugInteractionsDialog extends BaseActivity {

    private static final String TAG = DrugInteractionsDialog.class.getSimpleName();
    private Api                 api;
    private DeduplicatedMedication deduplicatedMedication;
    private ViewGroup understoodContainer;
    /**
     * Row position in the calling list, sent back in the refresh event; it is -1 when the intent
     * has no "key_list_position" extra.
     */
    private int listPos;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drug_interaction);

        api = ((TheApplication) getApplication()).getApi();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final Drug               drug = getIntent().getParcelableExtra("key_data");
        listPos = (getIntent().getIntExtra("key_list_position",-1));
        deduplicatedMedication = getIntent().getParcelableExtra("key_data2");
        final ViewGroup interactions_container = (ViewGroup) findViewById(R.id.interactions_container);
        understoodContainer = (ViewGroup) findViewById(R.id.understood_container);
        // The listener is attached before the drug lookup below, so the understood action still
        // works when onCreate returns early with no rows.
        understoodContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.addHasInteractionBeenUnderstood(drug);
                EventBus.getDefault().post(new RefreshAdapterEvent(listPos));
                finish();
            }
        });
        TextView sub_title = (TextView) findViewById(R.id.sub_title);
        sub_title.setText(drug.getProprietaryName());

        // Taps outside the window do not dismiss the activity.
        setFinishOnTouchOutside(false);

        List<String> drugNameList = new ArrayList<>();

        // drug1 is the medication itself, found by its hash. If it cannot be resolved, the method
        // returns with the title set and no interaction rows.
        Drug drug1 = api.getDrugApi().findDrugInList(deduplicatedMedication.getHash());
        if (drug1 == null)
            return;

        Log.d(TAG,"deduplicatedMedication hash="+deduplicatedMedication.getHash());
        Log.d(TAG,"drug1 drugName="+drug1.getUsDrugName());
        Log.d(TAG,"drug1 proprietaryName="+drug1.getProprietaryName());
        Log.d(TAG,"drug1 hash ="+drug1.getHash());

        StringBuffer replaced_description = null;

        int list_size = 0;
        if (deduplicatedMedication.getInteractions() != null) {
            list_size = deduplicatedMedication.getInteractions().size();
            int i=0;
            for (Interaction interaction : deduplicatedMedication.getInteractions()) {
                Log.d(TAG,"interaction hash="+interaction.getHash());
                Drug drug2 = api.getDrugApi().findDrugInList(interaction.getHash());
                // An unresolved interaction hash is skipped, and later interactions are still
                // shown.
                if (drug2 == null)
                    continue;
                Log.d(TAG,"interaction.getHash() "+ interaction.getHash());
                Log.d(TAG,"drug2 drugName ="+drug2.getUsDrugName());
                Log.d(TAG,"drug2 proprietaryName="+drug2.getProprietaryName());

                /*If drug2 is already in list, skip it*/

                if (drugNameList.contains(drug2.getProprietaryName()))
                    continue;

                // Partners are compared by proprietary name, so two interactions whose partners
                // share a name give one row, taken from the first of them.
                drugNameList.add(drug2.getProprietaryName());

                // The escaped brackets match the literal text [medication1]. For example,
                // "[medication1] raises [medication2] levels" with names Alpha and Beta becomes
                // "Alpha raises Beta levels".
                Pattern pattern  = Pattern.compile("\\[medication1\\]");
                replaced_description = new StringBuffer().append(interaction.getDescription());
                Matcher matcher  = pattern.matcher(interaction.getDescription());
                // If a placeholder is missing, that substitution is skipped. Only the first
                // occurrence of each placeholder is replaced.
                if (matcher.find())
                    replaced_description = replaced_description.replace(matcher.start(),matcher.end(),drug1.getProprietaryName());
                // This matcher runs on the buffer after the first replacement, so its offsets fit
                // the changed text. The first matcher could use the original description because
                // the buffer was still identical to it.
                Matcher matcher2  = Pattern.compile("\\[medication2\\]").matcher(replaced_description);
                if (matcher2.find())
                    replaced_description = replaced_description.replace(matcher2.start(),matcher2.end(),drug2.getProprietaryName());

                View row = LayoutInflater.from(this).inflate(R.layout.drug_interaction_row, interactions_container, false);
                TextView text_tv = (TextView) row.findViewById(R.id.text);
                text_tv.setText(replaced_description);
                interactions_container.addView(row);
                // No divider follows the row when i equals the last index of the full interaction
                // list; i counts only rows actually added.
                if (i != list_size - 1)
                    interactions_container.addView(LayoutInflater.from(this).inflate(R.layout.separator, interactions_container, false));

                i++;
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing zero for both animations suppresses the transition as the activity pauses.
        overridePendingTransition(0, 0);
    }


} /*DrugInteractionsDialog*/
