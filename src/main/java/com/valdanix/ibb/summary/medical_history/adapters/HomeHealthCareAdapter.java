/*
 * Binds home health care claims to RecyclerView rows, one row per claim. Each row shows billing
 * dates, the principal diagnosis text, the first service, provider details looked up by NPI, and
 * private and in-error markers. update stores the list and builds the NPI-to-provider map that
 * displayProviderNpi reads while binding, so update has to run before any row is bound.
 * onBindViewHolder fills each cached CustomViewHolder and measures how the service text would wrap
 * to decide whether to offer a See more link. Row taps go to the layout listener, and See more
 * taps open a details activity through the summary button listener.
 */
package com.valdanix.ibb.summary.medical_history.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomHomeHealthCareFilter;
import com.valdanix.ibb.summary.listeners.HomeHealthCareLayoutListener;
import com.valdanix.ibb.summary.medical_history.home_health_care.HomeHealthCareServiceDetails;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeHealthCareAdapter extends RecyclerView.Adapter<HomeHealthCareAdapter.CustomViewHolder> implements Filterable {
    private static final String TAG = "HomeHealthCareAdapter";
    private List<HomeHealthCare> items;
    private LayoutInflater inflater;
    private CustomHomeHealthCareFilter customFilter;
    private Constants.Filter localFilter;
    private Utils utils;
    private Resources resources;
    private Api api;
    private SummaryButton.SummaryButtonListener summaryButtonListener;
    private Context context;
    private Gson gson;
    private int globalSortValue;
    private HomeHealthCareLayoutListener layoutListener;

    /**
     * Providers of the current items, keyed by NPI.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;

    /**
     * Replaces the shown list and rereads the global sort value. The provider map is built from a
     * fresh copy of the list, and notifyDataSetChanged makes every visible row rebind against the
     * new list and map. Call this before the first bind: displayProviderNpi calls containsKey on
     * npiProvidersMap without a null check, and the map stays null until this runs.
     */
    public void update(List<HomeHealthCare> items) {
        this.items = items;
        this.globalSortValue = api.getGlobaSortValue();

        List<HomeHealthCare> list = new ArrayList<>(items);
        npiProvidersMap = api.createNpiMap(list);
        notifyDataSetChanged();
    }


    /**
     * The filter is created once, on the first call, with the list and sort value current at that
     * moment. Later update calls reassign items but do not rebuild this filter.
     */
    public Filter getFilter() {
        if (customFilter == null)
            customFilter = new CustomHomeHealthCareFilter(
                    items,
                    this,
                    this.globalSortValue
            );
        return customFilter;
    }

    /**
     * Captures everything binding needs up front: the inflater and resources from the context, the
     * API's sort value and Gson, the display metrics of the whole screen from
     * Resources.getSystem(), and the standard margin in pixels, which onBindViewHolder uses to
     * size the service text.
     */
    public HomeHealthCareAdapter(Api api,
                                 Context context,
                                 SummaryButton.SummaryButtonListener summaryButtonListener,
                                 HomeHealthCareLayoutListener layoutListener) {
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
        metrics = Resources.getSystem().getDisplayMetrics();
        marginWidth = (int) context.getResources().getDimension(R.dimen.screen_std_margin);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row's layout params are resolved against it.
        View view = inflater.inflate(R.layout.summary_botton_home_health_care_row, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row type, so every holder can be reused for any position.
        return 0;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        final HomeHealthCare homeHealthCare = items.get(position);
        // Throws if the service list is null; it is also read below with get(0).
        int serviceCarasSize = homeHealthCare.getHomeHealthCareServices().size();
        String privateState = homeHealthCare.getPrivateState();

        // A null flag, or HMContext.FALSE in any casing, hides the private marker; any other value
        // shows it. INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
        // shift.
        if (privateState == null || HMContext.FALSE.equalsIgnoreCase(privateState.toString()))
            holder.privateStateIv.setVisibility(View.INVISIBLE);
        else
            holder.privateStateIv.setVisibility(View.VISIBLE);

        String inError = homeHealthCare.getInError();
        // The in-error marker follows the same rule as the private marker above.
        if (inError == null || HMContext.FALSE.equalsIgnoreCase(inError.toString()))
            holder.inErrorIv.setVisibility(View.INVISIBLE);
        else
            holder.inErrorIv.setVisibility(View.VISIBLE);

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the item and the position captured when this row was
                // bound.
                layoutListener.onRowClicked(homeHealthCare, position);
            }
        });

        // Start and end dates are shown as the raw strings of the billable period, with no date
        // formatting.
        if (homeHealthCare.getBillablePeriod() != null) {
            String start = homeHealthCare.getBillablePeriod().start;
            holder.startDateTv.setText(start);
        }

        if (homeHealthCare.getBillablePeriod() != null) {
            String end = homeHealthCare.getBillablePeriod().end;
            holder.endDateTv.setText(end);

        }

        // The diagnosis line appears only when a code exists and the conditions API reports a
        // match for it. Only the looked-up display text is shown, never the code, so an
        // unrecognised code hides the whole container.
        PrincipalDiagnosis principalDiagnosis = homeHealthCare.getPrincipalDiagnosis();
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

        String service = null;
        // Only the first service is shown in the row. An empty service leaves serviceTv cleared.
        holder.serviceTv.setText(null);
        // Guards against both an empty list and a null first entry. In either case service stays
        // null, which later keeps See more hidden.
        if (!homeHealthCare.getHomeHealthCareServices().isEmpty() && homeHealthCare.getHomeHealthCareServices().get(0) != null) {
            service = homeHealthCare.getHomeHealthCareServices().get(0).getService();
            if (!TextUtils.isEmpty(service)) {
                holder.serviceTv.setText(service);
            }
        }

        // Provider name, phone and type are resolved through npiProvidersMap, not read from the
        // claim itself.
        String providerNpi = homeHealthCare.getProviderNpi();
        displayProviderNpi(providerNpi,
                holder.providerTv,
                holder.providerContainer,
                holder.telephoneTv,
                holder.telephoneContainer,
                holder.providerTypeTv,
                holder.providerTypeContainer);

        // Display See more if necessary.
        holder.seeMoreTv.setVisibility(View.GONE);
        // Width left for the service text is the screen width, minus the label's width measured
        // with the service paint, minus five standard margins. For example, a 1080 px screen, a
        // 200 px label and a 32 px margin leave 1080 - 200 - 160 = 720 px.
        int serviceTextViewWidth = metrics.widthPixels - (int) holder.serviceTv.getPaint().measureText(holder.serviceLblTv.getText().toString()) - marginWidth*5;
        if (TextUtils.isEmpty(service) == false) {
            // StaticLayout wraps the text off screen at that width. The line count therefore
            // reflects the wrap the row would produce, without waiting for the view to be
            // measured.
            StaticLayout text_view_layout = new StaticLayout(service, holder.serviceTv.getPaint(), serviceTextViewWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
            // See more appears when the first service would need more than three lines, or when
            // the claim has more than one service. If the first service is empty the check is
            // never reached, so the link stays hidden even when more services follow.
            if (text_view_layout.getLineCount() > 3 || serviceCarasSize > 1) {
                holder.seeMoreTv.setVisibility(View.VISIBLE);
                holder.seeMoreTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSeeMoreClicked(homeHealthCare, summaryButtonListener);
                    }
                });
            }
        }




        // Rows alternate colours: position 0, the first row, takes the odd-row colour, position 1
        // the even-row colour, and so on.
        if (position % 2 == 0) {
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_home_health_care));
        } else {
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_home_health_care));
        }
    }


    /**
     * Hides all three sections when the NPI is empty or contains "unkno" in any casing. Otherwise
     * it needs a non-null entry in npiProvidersMap. Name, phone and classification are then each
     * shown or hidden on their own, so a provider with a name but no phone shows only the name
     * line.
     */
    private void displayProviderNpi(String providerNpi, TextView providerTv, View providerContainer,
            TextView telephoneTv, View telephoneContainer,
            TextView providerTypeTv, View providerTypeContainer) {
        if (TextUtils.isEmpty(providerNpi) == false && providerNpi.toLowerCase().indexOf("unkno") < 0) {
            if (!TextUtils.isEmpty(providerNpi)) {
                NpiKey npiKey = new NpiKey(providerNpi);
                // A key that is missing and a key mapped to null both end with every provider
                // section hidden.
                if (this.npiProvidersMap.containsKey(npiKey)) {
                    NpiProvider npiProvider = this.npiProvidersMap.get(npiKey);
                    if (npiProvider != null) {
                        // The display name is built from first name, last name and credentials; an
                        // empty result hides the provider line.
                        CharSequence providerName = utils.formatProviderName(
                                npiProvider.getLegalFirstName(),
                                npiProvider.getLastName(),
                                npiProvider.getLegalCredentials());
                        if (TextUtils.isEmpty(providerName) == false) {
                            providerContainer.setVisibility(View.VISIBLE);
                            providerTv.setText(providerName);
                        } else {
                            providerContainer.setVisibility(View.GONE);
                        }

                        String phone = npiProvider.getPhone();
                        // The phone is formatted first, and only the formatted result is tested
                        // for emptiness.
                        CharSequence formattedPhoneNumber = utils.formatTelephoneNumberFor(phone);
                        if (TextUtils.isEmpty(formattedPhoneNumber) == false) {
                            telephoneContainer.setVisibility(View.VISIBLE);
                            telephoneTv.setText(formattedPhoneNumber);
                        } else
                            telephoneContainer.setVisibility(View.GONE);

                        String classification = npiProvider.getClassification();
                        if (TextUtils.isEmpty(classification) == false) {
                            providerTypeContainer.setVisibility(View.VISIBLE);
                            providerTypeTv.setText(classification);
                        } else
                            providerTypeContainer.setVisibility(View.GONE);


                    } else {
                        providerContainer.setVisibility(View.GONE);
                        telephoneContainer.setVisibility(View.GONE);
                        providerTypeContainer.setVisibility(View.GONE);
                    }
                } else {

                    // NPI is not in the map: hide the provider.
                    providerContainer.setVisibility(View.GONE);
                    telephoneContainer.setVisibility(View.GONE);
                    providerTypeContainer.setVisibility(View.GONE);
                }
            } else {
                providerContainer.setVisibility(View.GONE);
            }
        } else {
            providerContainer.setVisibility(View.GONE);
            telephoneContainer.setVisibility(View.GONE);
            providerTypeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts HomeHealthCareServiceDetails through an explicit component in this app's package. The
     * whole claim is passed as the "key_data" extra, and the receiving side has to read it under
     * that same key. The listener, not this adapter, launches the activity.
     */
    private void onSeeMoreClicked(final HomeHealthCare homeHealthCare, final SummaryButton.SummaryButtonListener summaryButtonListener) {
        ComponentName cn = new ComponentName(context.getPackageName(), HomeHealthCareServiceDetails.class.getName());
        Intent i = new Intent();
        i.setComponent(cn);
        i.putExtra("key_data", homeHealthCare);
        summaryButtonListener.onLaunchActivity(i);
    }

    @Override
    public int getItemCount() {
        // A null list, as before update runs, reports zero rows, so nothing is bound; otherwise
        // the count is the list size.
        int count = (null != items) ? items.size() : 0;
        if (count == 0)
            return 0;
        else {
            count = items.size();
            return count;
        }
    }

    private MedicareParserUtils parserUtils;
    /**
     * Screen metrics and margin are set once in the constructor and read on every bind to compute
     * the service text width.
     */
    private DisplayMetrics metrics;
    private int marginWidth;

    /**
     * Looks up each view of a row once, when the row is inflated, so binding a recycled row reuses
     * these references instead of searching the layout again.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView telephoneTv;
        protected TextView startDateTv;
        protected TextView endDateTv;
        protected TextView providerTv;
        protected ViewGroup providerTypeContainer;
        protected TextView providerTypeTv;
        protected ViewGroup principalDiagnosisContainer;
        protected TextView principalDiagnosisTv;
        protected TextView serviceTv;
        protected TextView seeMoreTv;
        private View telephoneContainer;
        protected ViewGroup serviceContainer;
        private View providerContainer;
        /**
         * The whole row; it takes the click listener and the alternating background colour.
         */
        protected View row;
        protected View privateStateIv;
        protected View inErrorIv;
        protected TextView serviceLblTv;

        public CustomViewHolder(final View itemView) {
            super(itemView);
            telephoneTv = itemView.findViewById(R.id.telephone_number_tv);
            startDateTv = itemView.findViewById(R.id.start_date_tv);
            endDateTv = itemView.findViewById(R.id.end_date_tv);
            providerTv = itemView.findViewById(R.id.provider_tv);
            providerTypeContainer = itemView.findViewById(R.id.provider_type_container);
            providerTypeTv = itemView.findViewById(R.id.provider_type_tv);
            principalDiagnosisContainer = itemView.findViewById(R.id.principal_diagnosis_container);
            principalDiagnosisTv = itemView.findViewById(R.id.principal_diagnosis_tv);
            serviceTv = itemView.findViewById(R.id.service_tv);
            serviceLblTv = itemView.findViewById(R.id.service_lbl_tv);
            seeMoreTv = itemView.findViewById(R.id.see_more_tv);
            telephoneContainer = itemView.findViewById(R.id.telephone_container);
            serviceContainer = itemView.findViewById(R.id.service_container);
            providerContainer = itemView.findViewById(R.id.provider_container);
            inErrorIv = itemView.findViewById(R.id.alert);
            privateStateIv = itemView.findViewById(R.id.entry_private);
            row = itemView.findViewById(R.id.row);
        }
    }
}
