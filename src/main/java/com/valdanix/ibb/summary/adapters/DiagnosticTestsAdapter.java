/*
 * Shows a list of diagnostic tests as RecyclerView rows and hands row taps to a layout listener.
 * update replaces the list, rereads the global sort value and builds an NPI-to-provider map from
 * the new items. onBindViewHolder fills each row from the test itself, from that map (provider,
 * laboratory, phone) and from the Api's conditions lookup (test display text). update must run
 * before any row is bound, because the list and the map both start null. getFilter hands filtering
 * to a CustomDiagnosticsTestFilter created on first use.
 */
package com.valdanix.ibb.summary.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomDiagnosticsTestFilter;
import com.valdanix.ibb.summary.listeners.DiagnosticsTestsLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiagnosticTestsAdapter extends RecyclerView.Adapter<DiagnosticTestsAdapter.CustomViewHolder> implements Filterable  {
    private static final String TAG = DiagnosticTestsAdapter.class.getSimpleName();
    private Gson gson;
    /**
     * Null until update is called; getItemCount reports zero rows while it is null.
     */
    private List<DiagnosticTest> items;
    private LayoutInflater inflater;
    private SummaryButton.SummaryButtonListener summaryButtonListener;
    private MedicareParserUtils parserUtils;
    private Api api;
    private Context context;
    /**
     * Read from the Api in the constructor and again on each update, but passed to the filter only
     * when the filter is first created.
     */
    private int globalSortValue;
    private DiagnosticsTestsLayoutListener layoutListener;
    private Resources resources;
    private Utils utils;
    private Constants.Filter localFilter;
    private CustomDiagnosticsTestFilter customFilter;
    /**
     * Built by update from the current items and null before the first update; displayProviderNpi
     * dereferences it for any non-empty NPI that does not contain unkno.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to that list
     * show up on the next bind.
     */
    public void update(List<DiagnosticTest> items){
        this.items = items;
        globalSortValue = api.getGlobaSortValue();
        ArrayList hxBaseList = new ArrayList<>(items);
        // createNpiMap receives a copy, not the items list itself.
        npiProvidersMap = api.createNpiMap(hxBaseList);
        // Redraws every row; the map has to be built first, since binding reads it.
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Created on the first call only, from the items and globalSortValue current at that
        // moment; later calls return the same object even after update has replaced items.
        if (customFilter == null) {
            customFilter = new CustomDiagnosticsTestFilter(items, this, globalSortValue);
        }
        return customFilter;
    }

    /**
     * Fetches the global sort value and the shared Gson from the Api once, and takes the inflater
     * and resources from the given context. items and the NPI map stay null until update.
     */
    public DiagnosticTestsAdapter(Api api, Context context,
                          SummaryButton.SummaryButtonListener summaryButtonListener,
                          DiagnosticsTestsLayoutListener layoutListener) {
        this.api = api;
        this.layoutListener = layoutListener;
        this.summaryButtonListener = summaryButtonListener;
        this.inflater = LayoutInflater.from(context);
        this.utils = new Utils();
        this.resources = context.getResources();
        globalSortValue = api.getGlobaSortValue();
        parserUtils = new MedicareParserUtils();
        this.context = context;
        gson = api.getGson();
    }

    /**
     * Looks up each row's child views once at inflation, so binding does not search the view tree
     * again. Any id missing from the row layout leaves its field null.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        private View testContainer, providerContainer;
        private View laboratoryContainer;
        private View principalDiagnosisContainer, dateContainer;
        private View telephoneContainer, row;

        private TextView telephoneTv, dateTv, providerTv;
        private TextView principalDiagnosisTv, laboratoryTV, testTv;

        private View inErrorIv, privateStateIv;

        public CustomViewHolder(View view) {
            super(view);
            telephoneTv = (TextView) view.findViewById(R.id.telephone_tv);
            dateTv = (TextView) view.findViewById(R.id.date_tv);
            providerTv = (TextView) view.findViewById(R.id.provider_tv);
            principalDiagnosisContainer = view.findViewById(R.id.principal_diagnosis_container);
            laboratoryContainer = view.findViewById(R.id.lab_container);
            providerContainer = view.findViewById(R.id.provider_container);
            testContainer = view.findViewById(R.id.test_container);
            dateContainer = view.findViewById(R.id.date_container);
            telephoneContainer = view.findViewById(R.id.telephone_container);

            principalDiagnosisTv = (TextView) view.findViewById(R.id.principal_diagnosis_tv);
            testTv = (TextView) view.findViewById(R.id.test_tv);
            laboratoryTV = (TextView) view.findViewById(R.id.lab_tv);
            privateStateIv = view.findViewById(R.id.entry_private);
            inErrorIv = view.findViewById(R.id.alert);
            row = view.findViewById(R.id.row);
        }
    }

    @Override
    public DiagnosticTestsAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout parameters be resolved against it.
        final View view = inflater.inflate(R.layout.summary_button_diagnostic_tests_row, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DiagnosticTestsAdapter.CustomViewHolder holder, final int position) {
        final DiagnosticTest diagnosticTest = items.get(position);

        // The listener captures this bind's test and position; when the holder is recycled, the
        // next bind replaces it.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(diagnosticTest, position);
            }
        });

        // The icon shows for any non-null value other than HMContext.FALSE compared without case,
        // so null or that value in any case hides it. INVISIBLE keeps the icon's space, so the
        // rows stay aligned.
        String privateState = diagnosticTest.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.privateStateIv.setVisibility(View.VISIBLE);
        } else {
            holder.privateStateIv.setVisibility(View.INVISIBLE);
        }

        // Same rule as the private flag, applied to the in-error marker.
        String inError = diagnosticTest.getInError();
        if (inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString())) {
            holder.inErrorIv.setVisibility(View.VISIBLE);
        } else {
            holder.inErrorIv.setVisibility(View.INVISIBLE);
        }

        ServicedPeriod servicedPeriod = diagnosticTest.getServicedPeriod();
        String reasonForTest = diagnosticTest.getReasonForTest();
        String doctorNpi = diagnosticTest.getProviderNpi();
        diagnosticTest.getTest();

        // Sets provider, phone and laboratory visibility together from the NPI map.
        displayProviderNpi(doctorNpi, holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneContainer, holder.laboratoryTV, holder.laboratoryContainer);

        // Only the period's end is shown; a missing period and an empty end both give N/A.
        if (servicedPeriod != null) {
            if (!TextUtils.isEmpty(servicedPeriod.end)) {
                holder.dateContainer.setVisibility(View.VISIBLE);
                holder.dateTv.setText(servicedPeriod.end);
            } else {
                holder.dateTv.setText("N/A");
            }
        } else {
            holder.dateTv.setText("N/A");
        }

        // Hidden when the reason is null, empty or the word none in any case (for example NONE);
        // any other text is shown as the principal diagnosis.
        if (!TextUtils.isEmpty(reasonForTest)) {
            if (reasonForTest.equalsIgnoreCase("none")) {
                holder.principalDiagnosisContainer.setVisibility(View.GONE);
            } else {
                holder.principalDiagnosisContainer.setVisibility(View.VISIBLE);
                holder.principalDiagnosisTv.setText(reasonForTest);
            }
        } else {
            holder.principalDiagnosisContainer.setVisibility(View.GONE);
        }

        // Resolves the test's code through the conditions Api. The row shows that entry's display
        // text, never the raw code, and hides the test field when no entry or no text is found.
        ConditionsProcedures conditionsProcedures = this.api.getConditionsApi().getConditionsProceduresFor(diagnosticTest.getTest());
        if (conditionsProcedures != null && !TextUtils.isEmpty(conditionsProcedures.getDisplayText())) {
            holder.testContainer.setVisibility(View.VISIBLE);
            holder.testTv.setText(conditionsProcedures.getDisplayText());
        } else {
            holder.testContainer.setVisibility(View.GONE);
        }
        
        // Positions are zero-based, so position 0, the first row, takes the odd-row color and
        // position 1 takes the even-row color.
        if (position % 2 == 0) {
            holder.row.setBackgroundColor((resources.getColor(R.color.summary_button_list_odd_row_color_diagnostic_tests)));
        } else {
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_diagnostic_tests));
        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows, so no row is bound before update
        // supplies items.
        if (items == null) {
            return 0;
        }
        if (items.size() == 0) {
            return 0;
        }
        items.size();
        return items.size();
    }

    /**
     * Shows at most one of provider and laboratory. With only a formatted provider name the
     * provider is shown, with only a business name the laboratory is shown, and with both or
     * neither both are hidden. The phone is formatted through Utils and shown whenever that result
     * is non-empty, whichever name is shown.
     */
    private void displayProviderNpi(String doctorNpi, TextView providerTv, View providerContainer, TextView telephoneTv, View telephoneContainer, TextView laboratoryTV, View laboratoryContainer) {
        // Matching is case-insensitive through toLowerCase, so an NPI such as UNKNOWN hides all
        // three containers without a map lookup.
        if( !TextUtils.isEmpty(doctorNpi) && doctorNpi.toLowerCase().indexOf("unkno") >= 0) {
            providerContainer.setVisibility(View.GONE);
            telephoneContainer.setVisibility(View.GONE);
            laboratoryContainer.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(doctorNpi)) {
                NpiKey npiKey = new NpiKey(doctorNpi);
                // A key present with a null value is handled like a missing key: all three
                // containers are hidden.
                if (npiProvidersMap.containsKey(npiKey) == true) {
                    NpiProvider npiProvider = npiProvidersMap.get(npiKey);
                    if (npiProvider != null) {
                        String providerName = utils.formatProviderName(
                                npiProvider.getLegalFirstName(),
                                npiProvider.getLastName(),
                                npiProvider.getLegalCredentials());
                        String laboratoryName = npiProvider.getLegalBusinessName();
                        String telephone = utils.formatTelephoneNumberFor(npiProvider.getPhone());

                        if (TextUtils.isEmpty(providerName) && TextUtils.isEmpty(laboratoryName)) {
                            providerContainer.setVisibility(View.GONE);
                            laboratoryContainer.setVisibility(View.GONE);
                        } else if (!TextUtils.isEmpty(providerName) & TextUtils.isEmpty(laboratoryName)) {
                            providerContainer.setVisibility(View.VISIBLE);
                            laboratoryContainer.setVisibility(View.GONE);
                            providerTv.setText(providerName);
                        } else if (TextUtils.isEmpty(providerName) & !TextUtils.isEmpty(laboratoryName)) {
                            providerContainer.setVisibility(View.GONE);
                            laboratoryContainer.setVisibility(View.VISIBLE);
                            laboratoryTV.setText(laboratoryName);
                        } else { // both
                            providerContainer.setVisibility(View.GONE);
                            laboratoryContainer.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(telephone)) {
                            telephoneContainer.setVisibility(View.VISIBLE);
                            telephoneTv.setText(telephone);
                        } else {
                            telephoneContainer.setVisibility(View.GONE);
                        }
                    } else {
                        telephoneContainer.setVisibility(View.GONE);
                        providerContainer.setVisibility(View.GONE);
                        laboratoryContainer.setVisibility(View.GONE);
                    }
                } else {
                    telephoneContainer.setVisibility(View.GONE);
                    providerContainer.setVisibility(View.GONE);
                    laboratoryContainer.setVisibility(View.GONE);
                }
            } else {
                telephoneContainer.setVisibility(View.GONE);
                providerContainer.setVisibility(View.GONE);
                laboratoryContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every row uses the same view type, so any recycled holder can serve any position.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
