/*
 * Binds a list of emergency-room visit records to rows of a RecyclerView, one row per visit.
 * update stores the list, refreshes the global sort value and builds a map from NPI keys to
 * provider records out of the visits, then redraws every row. onBindViewHolder fills each row with
 * the visit's flags, date, diagnoses looked up through the conditions API, the first service, and
 * provider and facility details read from that map. It also decides whether a See More link
 * appears, and that link starts a details activity carrying the visit. update must run before any
 * row is bound, since the NPI map is only assigned there.
 */
package com.valdanix.ibb.summary.medical_history.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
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
import com.valdanix.ibb.database.Cpt;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.AdmittingDiagnosis;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.models.ErVisitService;
import com.valdanix.ibb.models.OtherDiagnosis;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.models.ServiceDiagnosis;
import com.valdanix.ibb.models.ServiceProvider;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomErVisitsFilter;
import com.valdanix.ibb.summary.listeners.ErVisitsLayoutListener;
import com.valdanix.ibb.summary.medical_history.er_visits.ErVisitServiceDetails;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filterable lets a caller narrow or reorder the rows through the filter returned by getFilter,
 * which is handed this adapter.
 */
public class ErVisitsAdapter extends RecyclerView.Adapter<ErVisitsAdapter.CustomViewHolder>  implements Filterable{
    private static final String TAG = "ErVisitsAdapter";

    private Api api;
    private Context context;
    private LayoutInflater inflater;
    private ErVisitsLayoutListener layoutListener;
    /**
     * Null until update is first called, and getItemCount reports zero rows while it is null.
     */
    private List<ErVisit> items;
    private Resources resources;
    private Utils utils;
    /**
     * Read once in the constructor and again on each update, and passed to the filter when the
     * filter is created.
     */
    private int globalSortValue;

    private MedicareParserUtils parserUtils;
    private Constants.Filter localFilter;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private CustomErVisitsFilter customFilter;

    /**
     * Pixel size of the standard screen margin, used five times when working out the width
     * available to the service text.
     */
    private int marginWidth;
    /**
     * Metrics of the whole system display, so widths derived from it are screen widths, not the
     * width of the row.
     */
    private DisplayMetrics metrics;
    private Gson gson;
    /**
     * Filled by api.createNpiMap in update and read by both NPI display helpers, which hide their
     * rows for any NPI that is not a key here.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;
    private SummaryButton.SummaryButtonListener summaryButtonListener;

    /**
     * Replaces the visit list, rebuilds the NPI map for it, and redraws every row, because
     * notifyDataSetChanged gives RecyclerView no finer detail about what changed.
     */
    public void update(final List<ErVisit> items) {

        this.items = items;
        globalSortValue = api.getGlobaSortValue();

        // createNpiMap receives its own ArrayList holding the same visit references, while the
        // adapter keeps the caller's list object.
        List<ErVisit> list = new ArrayList<>(items);
        npiProvidersMap = api.createNpiMap(list);


        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // The filter keeps the list and sort value current at this first call, and later update
        // calls do not rebuild it.
        if( customFilter == null ) {
            customFilter = new CustomErVisitsFilter( items, this, globalSortValue );
        }
        return customFilter;

    }

    public ErVisitsAdapter(Api api, final Context context, SummaryButton.SummaryButtonListener summaryButtonListener, ErVisitsLayoutListener listener) {
        this.api = api;
        this.layoutListener = listener;
        this.summaryButtonListener = summaryButtonListener;
        inflater = LayoutInflater.from(context);
        utils = new Utils();
        resources = context.getResources();
        globalSortValue = api.getGlobaSortValue();

        parserUtils = new MedicareParserUtils();

        this.context = context;

        gson = api.getGson();

        metrics = Resources.getSystem().getDisplayMetrics();
        // getDimension returns the margin in pixels as a float, and the cast drops any fraction.
        marginWidth = (int) context.getResources().getDimension( R.dimen.screen_std_margin );
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View convertView = inflater.inflate(R.layout.summary_button_er_visits_row, parent, false);

        return new CustomViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {

        final ErVisit erVisit = items.get( position );
        List<ServiceProvider> serviceProviders = erVisit.getServiceProviders();
        int serviceProvidersCount = serviceProviders.size();
        // Holds the number of service providers, or 0 when the provider list is null.
        int erVisitsServicesCount = erVisit.getServiceProviders() != null ? erVisit.getServiceProviders().size() : 0;
        // true when the only service provider is the visit's own provider
        boolean isSingleAmbulance = false;
        boolean isMoreThanOneService = false;
        boolean hasOtherDiagnosis = false;
        boolean hasPrincipalDiagnosisMismatch = false;
        // The three flags below can only be set when the visit has exactly one service provider
        // and that provider's NPI equals the visit's provider NPI, ignoring case. For example, one
        // matching provider with two services sets isSingleAmbulance and isMoreThanOneService.
        for( ServiceProvider serviceProvider : serviceProviders) {
            List<ErVisitService> services = serviceProvider.getErVisitServices();
            ServiceDiagnosis serviceDiagnosis = serviceProvider.getServiceDiagnosis();
            List<OtherDiagnosis> otherDiagnosis = serviceDiagnosis.getOtherDiagnosis();
            if( serviceProvidersCount == 1 && serviceProvider.getProviderNpi().equalsIgnoreCase(erVisit.getProviderNpi())) {
                isSingleAmbulance = true;
                if( services.size() > 1){
                    isMoreThanOneService = true;
                }
                if( otherDiagnosis.size() > 0 ){
                    hasOtherDiagnosis = true;
                }
                // A mismatch means the service carries a principal diagnosis while the visit has
                // none, or both have one and their codes differ, ignoring case.
                if( serviceDiagnosis.getPrincipalDiagnosis() != null
                        && ( erVisit.getPrincipalDiagnosis() == null || !serviceDiagnosis.getPrincipalDiagnosis().getCode().equalsIgnoreCase(erVisit.getPrincipalDiagnosis().getCode()))){
                    hasPrincipalDiagnosisMismatch = true;
                }
            }
        }

        /*
        Private
         */
        String privateState = erVisit.getPrivateState();
        // Only a null value or a value equal to FALSE, ignoring case, hides the icon, and any
        // other string shows it. INVISIBLE keeps the icon's space in the layout.
        if( privateState == null || HMContext.FALSE.equalsIgnoreCase( privateState.toString() )) {
            holder.privateStateIv.setVisibility( View.INVISIBLE);
        } else {
            holder.privateStateIv.setVisibility( View.VISIBLE);
        }

        /*
        inError
         */
        String inError = erVisit.getInError();
        if( inError == null || HMContext.FALSE.equalsIgnoreCase( inError.toString() ) ) {
            holder.inErrorIv.setVisibility( View.INVISIBLE );
        } else {
            holder.inErrorIv.setVisibility( View.VISIBLE );
        }

        /*
        Row
         */
        holder.row.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked( erVisit, position );
            }
        });

        /*
        Date
         */
        if( erVisit.getBillablePeriod() != null ) {
            if (! TextUtils.isEmpty(erVisit.getBillablePeriod().start)) {
                String start = erVisit.getBillablePeriod().start;
                holder.dateTv.setText( start );
            }else{
                holder.dateTv.setText( "N/A" );
            }
        } else {
            holder.dateTv.setText( "N/A" );
        }
        /*
        Principal Diagnosis
         */
        PrincipalDiagnosis principalDiagnosis = erVisit.getPrincipalDiagnosis();
        // The row appears only when the code is non-empty and the conditions API returns a record
        // whose found flag is true. Its text is that record's display text, not the raw code.
        if( principalDiagnosis != null ) {
            if( TextUtils.isEmpty( principalDiagnosis.getCode() )) {
                holder.principalDiagnosisContainer.setVisibility( View.GONE );
            } else {
                ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
                if (conditionsProcedures != null && conditionsProcedures.getFound()) {
                    holder.principalDiagnosisContainer.setVisibility(View.VISIBLE);
                    holder.principalDiagnosisTv.setText(conditionsProcedures.getDisplayText());
                } else {
                    holder.principalDiagnosisContainer.setVisibility(View.GONE);
                }
            }
        } else {
            holder.principalDiagnosisContainer.setVisibility( View.GONE );
        }
        /*
        Admitting Diagnosis
         */
        AdmittingDiagnosis admittingDiagnosis = erVisit.getAdmittingDiagnosis();
        // Same rules as the principal diagnosis: no diagnosis, an empty code or an unfound lookup
        // all hide the row.
        if( admittingDiagnosis == null ) {
            holder.admittingDiagnosisContainer.setVisibility(View.GONE );
        } else {
            if( TextUtils.isEmpty( admittingDiagnosis.getCode() )) {
                holder.admittingDiagnosisContainer.setVisibility(View.GONE );
            } else {
                ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(admittingDiagnosis.getCode());
                if (conditionsProcedures != null && conditionsProcedures.getFound()) {
                    holder.admittingDiagnosisContainer.setVisibility(View.VISIBLE);
                    holder.admittingDiagnosisTv.setText( conditionsProcedures.getDisplayText() );
                } else {
                    holder.admittingDiagnosisContainer.setVisibility(View.GONE);
                }
            }
        }
        /*
        Service
         */
        holder.serviceContainer.setVisibility(View.GONE);
        holder.serviceLblTv.setText("");
        holder.serviceTv.setText("");
        // isSingleAmbulance already means there is exactly one provider, so only that provider's
        // first service can appear here.
        if( erVisit.getServiceProviders() != null && erVisitsServicesCount > 0 && isSingleAmbulance ) {
            List<ErVisitService> services = serviceProviders.get(0).getErVisitServices();
            if( services.size() > 0 ) {
                ErVisitService service = services.get(0);
                String label = service.getService();
                String code = service.getServiceCode();
                String system = service.getStandard();

                // With a code, the label comes from Cpt.getLabel for that code and its standard,
                // and without one it is the service's own label. In both cases the value text is
                // the service name with surrounding whitespace trimmed.
                if( ! TextUtils.isEmpty( code ) ) {
                    holder.serviceContainer.setVisibility(View.VISIBLE);
                    holder.serviceLblTv.setText( Cpt.getLabel( code, system ) );
                    holder.serviceTv.setText(label.trim());
                } else {
                    String svcLabel = service.getServiceLabel();
                    holder.serviceContainer.setVisibility(View.VISIBLE);
                    holder.serviceLblTv.setText( svcLabel );
                    holder.serviceTv.setText(label.trim());
                }
            }
        }
        /*
        Provider NPI
         */
        String providerNpi = erVisit.getProviderNpi();
        displayProviderNpi( providerNpi, holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneContainer, holder.providerTypeTv, holder.providerTypeContainer );

        /*
        Facility NPI
         */
        String facilityNpi = erVisit.getFacilityNpi();
        displayFacilityNpi( facilityNpi, holder.facilityTv, holder.facilityTelephoneTv, holder.facilityContainer, holder.facilityTelephoneContainer );

        /*
        See More
         */
        holder.seeMoreTv.setVisibility( View.GONE );

        boolean showMore = false;

        // Read back from the view, so this is the label set earlier in this bind, or empty when no
        // service was shown.
        String serviceLabel = holder.serviceLblTv.getText().toString();
        // The available width is the screen width minus the measured width of the label string
        // and five standard margins.
        // The service text is wrapped at that width, and more than three wrapped lines turns on
        // See More.
        int serviceTextWidth = metrics.widthPixels - (int)holder.serviceTv.getPaint().measureText( serviceLabel ) - (marginWidth * 5);
        // For example, on a 1080-pixel-wide screen with a label measuring 200 pixels and a
        // 32-pixel margin, the text is wrapped at 1080 − 200 − 160 = 720 pixels. The layout uses a
        // line-spacing multiplier of 1, 1 pixel of extra spacing and no font padding.
        StaticLayout sl = new StaticLayout(holder.serviceTv.getText(), holder.serviceTv.getPaint(), serviceTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 1.f, false);
        if( sl.getLineCount() > 3 ) {
            showMore = true;
        }
        // Several providers, or one provider whose NPI differs from the visit's, always show See
        // More, since the row cannot present those services.
        if( erVisitsServicesCount > 0 && ! isSingleAmbulance) {
            showMore = true;
        }
        // A single matching provider still needs See More when there are extra services, other
        // diagnoses or a differing principal diagnosis that the row does not show.
        if( isSingleAmbulance) {
            if( isMoreThanOneService || hasOtherDiagnosis || hasPrincipalDiagnosisMismatch) {
                showMore = true;
            }
        }

        // The click listener is attached only when the link is visible.
        if( showMore ) {
            holder.seeMoreTv.setVisibility( View.VISIBLE );
            holder.seeMoreTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSeeMoreClicked( erVisit, summaryButtonListener );
                }
            });
        }

        /*
        Background
         */
        int colorCode;
        // Position 0 takes the colour named odd_row and position 1 the one named even_row,
        // alternating down the list.
        if( position % 2 == 0 ) {
            colorCode = R.color.summary_button_list_odd_row_color_er_visits;
        } else {
            colorCode = R.color.summary_button_list_even_row_color_er_visits;
        }
        holder.row.setBackgroundColor( resources.getColor( colorCode ) );
    }

    /**
     * Builds an explicit intent for the ErVisitServiceDetails class inside this app's own package
     * and puts the whole visit in it under "key_data". Starting the activity is left to the
     * listener rather than the adapter's context.
     */
    private void onSeeMoreClicked(ErVisit erVisit, SummaryButton.SummaryButtonListener summaryButtonListener) {
        ComponentName componentName = new ComponentName( context.getPackageName(), ErVisitServiceDetails.class.getName() );
        Intent intent = new Intent();
        intent.setComponent( componentName );
        intent.putExtra( "key_data", erVisit );
        summaryButtonListener.onLaunchActivity(intent);
    }

    /**
     * Every row shares one layout, so a single view type of 0 is reported.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Yields 0 for a null or empty list, and the list's size otherwise.
        return items == null ? 0 : ( items.size() == 0 ? 0 : items.size() );
    }



    /**
     * Fills the provider name, telephone and type rows for one NPI from npiProvidersMap. Each row
     * is shown only when its formatted value is non-empty.
     */
    private void displayProviderNpi(String npi, TextView providerTv, View providerContainer, TextView telephoneTv, View telephoneContainer, TextView providerTypeTv, View providerTypeContainer ) {

        // A null or empty NPI, or one containing "unkno" in any letter case, hides all three
        // provider rows before any map lookup is made.
        if( TextUtils.isEmpty( npi ) || (npi.toLowerCase().indexOf( "unkno" ) >= 0) ) {
            providerContainer.setVisibility( View.GONE);
            telephoneContainer.setVisibility( View.GONE);
            providerTypeContainer.setVisibility( View.GONE);
            return;
        }

        if( TextUtils.isEmpty( npi ) ) {
            providerContainer.setVisibility( View.GONE);
            return;

        }


        NpiKey npiKey = new NpiKey( npi );
        // An NPI absent from the map built in update hides the provider, telephone and type
        // rows together.
        if( ! npiProvidersMap.containsKey( npiKey )) {
            providerContainer.setVisibility( View.GONE );
            telephoneContainer.setVisibility( View.GONE);
            providerTypeContainer.setVisibility( View.GONE);
            return;
        }
        // The map may hold the key with a null value, and that case hides all three rows just like
        // a missing key.
        NpiProvider npiProvider = npiProvidersMap.get( npiKey );
        if( npiProvider == null ) {
            providerContainer.setVisibility( View.GONE );
            telephoneContainer.setVisibility( View.GONE);
            providerTypeContainer.setVisibility( View.GONE);
            return;
        }
        /*
        Npi provider name
         */
        String providerName = utils.formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(), npiProvider.getLegalCredentials());
        if( ! TextUtils.isEmpty( providerName ) ) {
            providerContainer.setVisibility( View.VISIBLE );
            providerTv.setText( providerName );
        } else {
            providerContainer.setVisibility( View.GONE );
        }
        /*
        Npi provider telephone
         */
        String telephone = utils.formatTelephoneNumberFor(npiProvider.getPhone());
        if( ! TextUtils.isEmpty( telephone ) ) {
            telephoneContainer.setVisibility( View.VISIBLE );
            telephoneTv.setText( telephone );
        } else {
            telephoneContainer.setVisibility( View.GONE );
        }
        /*
        Provider Type ( classification )
         */
        String classification = npiProvider.getClassification();
        if( ! TextUtils.isEmpty( classification ) ) {
            providerTypeContainer.setVisibility( View.VISIBLE );

            // The classification is parsed as HTML so that any markup it contains is rendered
            // rather than shown as tags.
            CharSequence html = Html.fromHtml( classification );
            providerTypeTv.setText( html );
        } else {
            providerTypeContainer.setVisibility( View.GONE );
        }
    }

    /**
     * Fills the facility name and telephone rows for one NPI from npiProvidersMap, hiding both
     * rows whenever no facility record can be found.
     */
    private void displayFacilityNpi(String npi, TextView facilityTv, TextView facilityTelephoneTv, ViewGroup facilityContainer, View facilityTelephoneContainer) {

        // Null, or any value containing "unkno" ignoring case, hides both rows. The next check
        // catches the empty string, which this one lets through.
        if( npi == null || (npi.toLowerCase().indexOf( "unkno" ) >= 0) ) {
            facilityContainer.setVisibility( View.GONE);
            facilityTelephoneContainer.setVisibility( View.GONE);
            return;
        }
        if( TextUtils.isEmpty( npi )) {
            facilityContainer.setVisibility( View.GONE);
            facilityTelephoneContainer.setVisibility( View.GONE);
            return;
        }
        // Facilities share the NPI map with providers, so a facility is found only if its NPI was
        // included when update built the map.
        NpiKey facilityKey = new NpiKey( npi );
        if( ! npiProvidersMap.containsKey( facilityKey ) ) {
            facilityContainer.setVisibility( View.GONE);
            facilityTelephoneContainer.setVisibility( View.GONE);
            return;
        }

        NpiProvider facility = npiProvidersMap.get( facilityKey );
        if( facility == null ) {
            facilityContainer.setVisibility( View.GONE);
            facilityTelephoneContainer.setVisibility( View.GONE);
            return;
        }
        /*
        Facility Name
         */
        String businessName = facility.getLegalBusinessName();
        if( ! TextUtils.isEmpty( businessName ) ) {
            facilityContainer.setVisibility( View.VISIBLE);
            facilityTv.setText( businessName );
        } else {
            facilityContainer.setVisibility( View.GONE);
        }

        /*
        Facility Telephone
         */
        String telephone = utils.formatTelephoneNumberFor( facility.getPhone() );
        if( ! TextUtils.isEmpty( telephone ) ) {
            facilityTelephoneContainer.setVisibility( View.VISIBLE);
            facilityTelephoneTv.setText(telephone);
        } else {
            facilityTelephoneContainer.setVisibility( View.GONE);
        }
    }

    /**
     * Looks up each row view by ID once per inflated layout, so later binds reuse these references
     * instead of searching the view tree again.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View row;
        private TextView dateTv;
        private View privateStateIv;
        private View inErrorIv;
        protected ViewGroup admittingDiagnosisContainer;
        protected TextView admittingDiagnosisTv;
        private View telephoneContainer;
        private TextView providerTypeTv;
        private View providerTypeContainer;
        private View principalDiagnosisContainer;
        private TextView principalDiagnosisTv;
        private TextView serviceLblTv;
        private TextView serviceTv;
        protected View serviceContainer;
        private TextView seeMoreTv;
        private TextView providerTv;
        private View providerContainer;
        private TextView telephoneTv;
        protected ViewGroup facilityContainer;
        protected TextView facilityTv;
        protected TextView facilityLblTv;
        protected View facilityTelephoneContainer;
        protected TextView facilityTelephoneTv;

        public CustomViewHolder(View convertView) {
            super( convertView );
            telephoneTv = (TextView)convertView.findViewById( R.id.telephone_tv );
            dateTv = (TextView)convertView.findViewById( R.id.date_tv );
            // Provider
            providerTv = (TextView)convertView.findViewById( R.id.provider_tv );
            providerContainer = convertView.findViewById( R.id.provider_container );

            providerTypeContainer = convertView.findViewById( R.id.provider_type_container );
            principalDiagnosisContainer = convertView.findViewById( R.id.principal_diagnosis_container );
            providerTypeTv = (TextView)convertView.findViewById( R.id.provider_type_tv );
            // Principal Diagnosis
            principalDiagnosisTv = (TextView)convertView.findViewById( R.id.principal_diagnosis_tv );
            // Service
            serviceLblTv = (TextView)convertView.findViewById( R.id.service_lbl_tv );
            serviceTv = (TextView)convertView.findViewById( R.id.service_tv );

            seeMoreTv = (TextView)convertView.findViewById( R.id.see_more_tv );
            // alert ( in error )
            inErrorIv = convertView.findViewById( R.id.alert );

            privateStateIv = convertView.findViewById( R.id.entry_private );

            // The root row view takes both the row click listener and the alternating background
            // colour.
            row = convertView.findViewById( R.id.row );

            telephoneContainer = convertView.findViewById( R.id.telephone_container );


            facilityContainer = (ViewGroup)convertView.findViewById( R.id.facility_container );
            facilityTv = (TextView)convertView.findViewById( R.id.facility_tv );
            facilityLblTv = (TextView)convertView.findViewById( R.id.facility_lbl_tv );

            facilityTelephoneContainer = convertView.findViewById( R.id.facility_telephone_container );
            facilityTelephoneTv = (TextView)convertView.findViewById( R.id.facility_telephone_tv );

            admittingDiagnosisContainer = (ViewGroup)convertView.findViewById( R.id.admitting_diagnosis_container );
            admittingDiagnosisTv = (TextView) convertView.findViewById( R.id.admitting_diagnosis_tv);

            serviceContainer = convertView.findViewById( R.id.service_container);
        }
    }
}
