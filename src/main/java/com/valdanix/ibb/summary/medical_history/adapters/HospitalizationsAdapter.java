/*
 * Binds hospitalization claims to RecyclerView rows. Each row shows admission and discharge dates,
 * principal and admitting diagnosis texts, the provider's name and phone, the facility's business
 * name, and private and in-error markers. update stores the list and builds the NPI-to-provider
 * map that both displayProviderNpi and displayFacilityNpi read while binding, so update has to run
 * before rows are bound. Each bind sends row taps to the layout listener and See more taps to a
 * details activity launched through the summary button listener. Filtering is handed to a custom
 * filter given this adapter and the item list.
 */
package com.valdanix.ibb.summary.medical_history.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.AdmittingDiagnosis;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Hospitalization;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomHospitalizationsFilter;
import com.valdanix.ibb.summary.listeners.HospitalizationsLayoutListener;
import com.valdanix.ibb.summary.medical_history.hospitalizations.HospitalizationsDetails;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HospitalizationsAdapter extends RecyclerView.Adapter<HospitalizationsAdapter.CustomViewHolder> implements Filterable {
    private static final String TAG = "HospitalizationsAdapter";
    private List<Hospitalization> items;
    private LayoutInflater inflater;
    private CustomHospitalizationsFilter customFilter;
    private Constants.Filter localFilter;
    private Utils utils;
    private Resources resources;
    private Api api;
    private SummaryButton.SummaryButtonListener summaryButtonListener;
    private Context context;
    private Gson gson;
    private int globalSortValue;
    private HospitalizationsLayoutListener layoutListener;

    private MedicareParserUtils parserUtils;

    /**
     * Providers and facilities of the current items, keyed by NPI.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;

    /**
     * Replaces the list and rereads the sort value. notifyDataSetChanged then rebinds visible rows
     * against the new list and the map built from a copy of it. npiProvidersMap stays null until
     * the first call, and both NPI display methods call containsKey on it without a null check.
     */
    public void update(List<Hospitalization> items) {
        this.items = items;
        this.globalSortValue = api.getGlobaSortValue();

        List<Hospitalization> list = new ArrayList<>(items);
        npiProvidersMap = api.createNpiMap(list);
        notifyDataSetChanged();
    }


    /**
     * The filter is created once, on the first call, with the list and sort value current at that
     * moment. Later update calls reassign items but do not rebuild this filter.
     */
    public Filter getFilter() {
        if (customFilter == null)
            customFilter = new CustomHospitalizationsFilter(
                    items,
                    this,
                    this.globalSortValue
            );
        return customFilter;
    }

    /**
     * Takes the same dependencies as HomeHealthCareAdapter but reads no screen metrics, since See
     * more here does not depend on how any text wraps.
     */
    public HospitalizationsAdapter(Api api,
                                   Context context,
                                   SummaryButton.SummaryButtonListener summaryButtonListener,
                                   HospitalizationsLayoutListener layoutListener) {
        this.api = api;
        this.layoutListener = layoutListener;
        this.summaryButtonListener = summaryButtonListener;
        this.inflater = LayoutInflater.from(context);
        this.utils = new Utils();
        this.resources = context.getResources();
        this.globalSortValue = api.getGlobaSortValue();
        parserUtils = new MedicareParserUtils();
        this.context = context;
        this.gson = api.getGson();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // so the row's layout params are resolved against it.
        View view = inflater.inflate(R.layout.summary_button_hospitalizations_row, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row type, so every holder can be reused for any position.
        return 0;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        final Hospitalization hospitalization = items.get(position);

        final String privateState = hospitalization.getPrivateState();
        // A null flag, or HMContext.FALSE in any casing, hides the marker with INVISIBLE, keeping
        // its space; any other value shows it. The in-error marker below follows the same rule.
        if (privateState == null || HMContext.FALSE.equalsIgnoreCase(privateState.toString()))
            holder.privateStateIv.setVisibility(View.INVISIBLE);
        else
            holder.privateStateIv.setVisibility(View.VISIBLE);

        String inError = hospitalization.getInError();
        if (inError == null || HMContext.FALSE.equalsIgnoreCase(inError.toString()))
            holder.inErrorIv.setVisibility(View.INVISIBLE);
        else
            holder.inErrorIv.setVisibility(View.VISIBLE);


        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the item and the position captured when this row was
                // bound.
                layoutListener.onRowClicked(hospitalization, position);
            }
        });

        // Both diagnoses are fetched up front and resolved the same way below.
        PrincipalDiagnosis principalDiagnosis = hospitalization.getPrincipalDiagnosis();
        AdmittingDiagnosis admittingDiagnosis = hospitalization.getAdmittingDiagnosis();

        // Admission and discharge dates are the raw strings of the billable period, with no date
        // formatting.
        if (hospitalization.getBillablePeriod() != null) {
            String start = hospitalization.getBillablePeriod().start;
            holder.admissionDateTv.setText(start);
        }


        if (hospitalization.getBillablePeriod() != null) {
            String end = hospitalization.getBillablePeriod().end;
            holder.dischargeDateTv.setText(end);

        }

        // A diagnosis line is shown only when its code is non-empty and the conditions API finds a
        // match. Only the looked-up display text appears, never the code.
        if (principalDiagnosis == null) {
            holder.principalDiagnosisContainer.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(principalDiagnosis.getCode())) {
                holder.principalDiagnosisContainer.setVisibility(View.GONE);
            } else {
                ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
                if (conditionsProcedures != null && conditionsProcedures.getFound()) {
                    holder.principalDiagnosisContainer.setVisibility(View.VISIBLE);
                    holder.principalDiagnosisTv.setText(conditionsProcedures.getDisplayText());
                } else {
                    holder.principalDiagnosisContainer.setVisibility(View.GONE);
                }
            }
        }


        // The admitting diagnosis has its own container, so either diagnosis can show without the
        // other.
        if (admittingDiagnosis == null) {
            holder.admittingDiagnosisContainer.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(admittingDiagnosis.getCode())) {
                holder.admittingDiagnosisContainer.setVisibility(View.GONE);
            } else {
                ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(admittingDiagnosis.getCode());
                if (conditionsProcedures != null && conditionsProcedures.getFound()) {
                    holder.admittingDiagnosisContainer.setVisibility(View.VISIBLE);
                    holder.admittingDiagnosisTv.setText(conditionsProcedures.getDisplayText());
                } else {
                    holder.admittingDiagnosisContainer.setVisibility(View.GONE);
                }
            }
        }


        // Provider and facility are both resolved through npiProvidersMap. The provider fills the
        // name and phone lines; the facility fills only its own line.
        String providerNpi = hospitalization.getProviderNpi();
        displayProviderNpi(providerNpi, holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneNumberContainer);

        String facilityNpi = hospitalization.getFacilityNpi();
        displayFacilityNpi(facilityNpi, holder.facilityTv, holder.facilityContainer);


        // See more gets a click listener on every bind, but its visibility is never changed here.
        // It stays as the layout declares it, and a tap always opens the details screen.
        holder.seeMoreTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSeeMoreClicked(hospitalization, summaryButtonListener);
            }
        });

        // Rows alternate colours: position 0, the first row, takes the odd-row colour, position 1
        // the even-row colour, and so on.
        if (position % 2 == 0) {
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_hospitalization));
        } else {
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_hospitalization));
        }
    }

    /**
     * Starts HospitalizationsDetails through an explicit component in this app's package. The
     * claim is passed under "key_hospitalization", the key the receiving side has to read. The
     * listener launches the activity.
     */
    private void onSeeMoreClicked(final Hospitalization hospitalization, final SummaryButton.SummaryButtonListener summaryButtonListener) {
        ComponentName cn = new ComponentName(context.getPackageName(), HospitalizationsDetails.class.getName());
        Intent i = new Intent();
        i.setComponent(cn);
        i.putExtra("key_hospitalization", hospitalization);
        summaryButtonListener.onLaunchActivity(i);
    }


    @Override
    public int getItemCount() {
        // A null list, as before update runs, reports zero rows; otherwise the count is the list
        // size.
        int count = (null != items) ? items.size() : 0;
        if (count == 0)
            return 0;
        else {
            count = items.size();
            return count;
        }
    }

    /**
     * Looks up each view of a row once, at inflation, so rebinding a recycled row reuses these
     * references.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView admissionDateTv;
        protected TextView dischargeDateTv;
        protected ViewGroup principalDiagnosisContainer;
        protected TextView principalDiagnosisTv;
        protected ViewGroup admittingDiagnosisContainer;
        protected TextView admittingDiagnosisTv;
        protected TextView seeMoreTv;
        protected View privateStateIv;
        protected View inErrorIv;
        protected View row;
        protected TextView telephoneTv;
        protected TextView telephoneLblTv;
        protected ViewGroup telephoneNumberContainer;
        protected ViewGroup facilityContainer;
        protected ViewGroup providerContainer;
        protected TextView facilityLblTv;
        protected TextView facilityTv;
        protected TextView providerTv;
        protected TextView providerLblTv;

        public CustomViewHolder(final View itemView) {
            super(itemView);
            admissionDateTv = itemView.findViewById(R.id.admission_date_tv);
            dischargeDateTv = itemView.findViewById(R.id.discharge_date_tv);
            principalDiagnosisContainer = itemView.findViewById(R.id.principal_diagnosis_container);
            principalDiagnosisTv = itemView.findViewById(R.id.principal_diagnosis_tv);
            admittingDiagnosisContainer = itemView.findViewById(R.id.admitting_diagnosis_container);
            admittingDiagnosisTv = itemView.findViewById(R.id.admitting_diagnosis_tv);
            seeMoreTv = itemView.findViewById(R.id.see_more_tv);
            privateStateIv = itemView.findViewById(R.id.entry_private);
            inErrorIv = itemView.findViewById(R.id.alert);
            row = itemView.findViewById(R.id.row);
            telephoneTv = itemView.findViewById(R.id.telephone_number_tv);
            telephoneLblTv = itemView.findViewById(R.id.telephone_number_lbl_tv);
            telephoneNumberContainer = itemView.findViewById(R.id.telephone_number_container);
            facilityContainer = itemView.findViewById(R.id.facility_container);
            providerContainer = itemView.findViewById(R.id.provider_container);
            facilityLblTv = itemView.findViewById(R.id.facility_lbl_tv);
            facilityTv = itemView.findViewById(R.id.facility_tv);
            providerTv = itemView.findViewById(R.id.provider_tv);
            providerLblTv = itemView.findViewById(R.id.provider_lbl_tv);
        }
    }

    /**
     * Hides the facility line in any of these cases: a null NPI, one containing "unkno" in any
     * casing, an empty NPI, a key missing from npiProvidersMap, or a key mapped to null. Otherwise
     * it shows the provider's legal business name as stored, with no formatting.
     */
    private void displayFacilityNpi(String npi, TextView facilityTv, ViewGroup facilityContainer) {
        if (npi == null || npi.toLowerCase().indexOf("unkno") >= 0) {
            facilityContainer.setVisibility(View.GONE);
            return;
        }

        if (!TextUtils.isEmpty(npi)) {
            NpiKey npiKey = new NpiKey(npi);
            if (this.npiProvidersMap.containsKey(npiKey)) {

                NpiProvider npiProvider = this.npiProvidersMap.get(npiKey);
                if (npiProvider != null) {
                    String npiName = npiProvider.getLegalBusinessName();
                    facilityTv.setText(npiName);
                    facilityContainer.setVisibility(View.VISIBLE);
                } else
                    facilityContainer.setVisibility(View.GONE);

            } else {
                facilityContainer.setVisibility(View.GONE);
            }
        } else
            facilityContainer.setVisibility(View.GONE);
    }

    /**
     * Uses the same rejection rules as displayFacilityNpi, but hides both the provider and
     * telephone lines. When a provider is found, the name line is always shown, even if
     * formatProviderName returns empty text. The phone line depends on the raw phone being
     * non-empty, and only then is the phone formatted.
     */
    private void displayProviderNpi(String npi, TextView providerTv, ViewGroup providerContainer, TextView telephoneTv, ViewGroup telephoneContainer) {
        if (npi == null || npi.toLowerCase().indexOf("unkno") >= 0) {
            telephoneContainer.setVisibility(View.GONE);
            providerContainer.setVisibility(View.GONE);
            return;
        }
        if (!TextUtils.isEmpty(npi)) {
            NpiKey npiKey = new NpiKey(npi);
            if (this.npiProvidersMap.containsKey(npiKey)) {
                NpiProvider npiProvider = this.npiProvidersMap.get(npiKey);
                if (npiProvider != null) {
                    CharSequence providerName = utils.formatProviderName(
                            npiProvider.getLegalFirstName(),
                            npiProvider.getLastName(),
                            npiProvider.getLegalCredentials());
                    providerTv.setText(providerName);
                    providerContainer.setVisibility(View.VISIBLE);

                    String phone = npiProvider.getPhone();
                    if (!TextUtils.isEmpty(phone)) {
                        CharSequence formattedPhoneNumber = utils.formatTelephoneNumberFor(phone);
                        telephoneTv.setText(formattedPhoneNumber);
                        telephoneContainer.setVisibility(View.VISIBLE);
                    } else
                        telephoneContainer.setVisibility(View.GONE);

                } else {
                    telephoneContainer.setVisibility(View.GONE);
                    providerContainer.setVisibility(View.GONE);
                }
            } else {
                telephoneContainer.setVisibility(View.GONE);
                providerContainer.setVisibility(View.GONE);
            }
        } else {
            telephoneContainer.setVisibility(View.GONE);
            providerContainer.setVisibility(View.GONE);
        }
    }
}
