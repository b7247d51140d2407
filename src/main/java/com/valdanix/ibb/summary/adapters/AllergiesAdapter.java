/*
 * Shows allergy records from several sources in a RecyclerView, with one row layout and one view
 * holder per source type, and supplies a filter over the list. update stores the list, reloads the
 * sort value, builds the NPI lookup map from the same items and redraws. Binding reads that map,
 * so update has to run before any row is bound. getItemViewType turns each item's model type into
 * its enum ordinal, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts
 * the holder and item and calls the bind method for that source. Each bind method sets the private
 * icon, alert flag, click handler, provider, phone and facility details, date, name, reaction and
 * an alternating row colour.
 */
package com.valdanix.ibb.summary.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseAllergy;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.BaseAllergy;
import com.valdanix.ibb.models.BaseImmunization;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.EpicAllergyIntolerance;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.models.SelfEnteredAllergy;
import com.valdanix.ibb.models.TricareAllergy;
import com.valdanix.ibb.models.VaAllergy;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomAllergiesFilter;
import com.valdanix.ibb.summary.listeners.AllergiesLayoutListener;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * View types are Api.ModelType ordinals. getItemViewType, onCreateViewHolder and onBindViewHolder
 * have to agree on them, because onBindViewHolder casts both holder and item to the classes tied
 * to each ordinal; a mismatch throws ClassCastException.
 */
public class AllergiesAdapter extends HxBaseAdapter implements Filterable {
    private static final String TAG = "AllergiesAdapter";

    /**
     * Rows in display order. This is null until update runs, and getItemCount and getItemViewType
     * treat null as an empty list. Each item's getType must match its class, e.g. type VA with a
     * VaAllergy.
     */
    private List<Allergy> items;
    private Api api;

    private Utils utils;

    private SummaryButton.SummaryButtonListener summaryButtonListener;
    /**
     * Receives row clicks together with the item and the position it was bound at.
     */
    private AllergiesLayoutListener layoutListener;

    private LayoutInflater inflater;
    private Resources resources;

    private Context context;

    /**
     * Built on the first getFilter call and reused after that.
     */
    private CustomAllergiesFilter customFilter;
    /**
     * Maps an NPI key to provider details and is rebuilt from the items on every update. It is
     * null before the first update, so binding a row earlier fails when a bind method reads it. A
     * key may map to null, and the display helpers then hide the matching details.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;

    private Gson gson;

    private MedicareParserUtils parserUtils;

    /**
     * Sort setting read from the Api in the constructor and again on each update; it is handed to
     * the filter when the filter is first built.
     */
    private int globalSortValue;

    /**
     * Replaces the whole list, reloads the sort value, rebuilds the NPI map and redraws every row.
     * The list must be non-null because its size is logged first. The reference is stored as
     * given, so removeItem later changes the caller's list too.
     */
    public void update(List<Allergy> items) {
        this.items = items;
        Log.d(TAG, "items=" + items.size());
        globalSortValue = api.getGlobaSortValue();

        //here we need to get the npi from items.
        ArrayList baseProviderDataList = new ArrayList<>(items);
        // The raw ArrayList copy passes the allergy items, unchecked, as the provider data the NPI
        // map is built from.
        npiProvidersMap = api.createNpiMap(baseProviderDataList);

        // Redraws every row so each bind method reads the new map and list.
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // The filter keeps the list and sort value current at its creation. A later update swaps
        // this.items but leaves the cached filter as it was.
        if (customFilter == null) {
            customFilter = new CustomAllergiesFilter(this.items, this, globalSortValue);
        }
        return customFilter;
    }

    /**
     * Stores the Api and the listeners, and takes the inflater and resources from the context. It
     * sets neither items nor the NPI map; both come only from update.
     */
    public AllergiesAdapter(Api api, Context context, SummaryButton.SummaryButtonListener summaryButtonListener, AllergiesLayoutListener layoutListener) {
        this.api = api;
        this.layoutListener = layoutListener;
        this.summaryButtonListener = summaryButtonListener;
        this.inflater = LayoutInflater.from(context);
        this.utils = new Utils();
        this.resources = context.getResources();

        this.globalSortValue = api.getGlobaSortValue();

        this.parserUtils = new MedicareParserUtils();

        this.context = context;

        this.gson = api.getGson();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each branch matches an ordinal returned by getItemViewType. Medicare and self-entered
        // rows share one layout but get different holder classes, matching the casts in
        // onBindViewHolder.
        if (viewType == Api.ModelType.MEDICARE.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_medicare_allergies_row, parent, false);
            return new MedicareViewHolder(view);

        } else if (viewType == Api.ModelType.SELF_ENTERED.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_medicare_allergies_row, parent, false);
            return new SelfEnteredViewHolder(view);

        } else if (viewType == Api.ModelType.VA.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_va_allergies_row, parent, false);
            return new VaViewHolder(view);

        } else if (viewType == Api.ModelType.EPIC.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_epic_allergies_row, parent, false);
            return new EpicViewHolder(view);
        } else if (viewType == Api.ModelType.VA_LIGHTHOUSE.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_va_lighthouse_allergies_row, parent, false);
            return new VaLighthouseViewHolder(view);
        } else if (viewType == Api.ModelType.TRICARE.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_tricare_allergies_row, parent, false);
            return new TricareViewHolder(view);

        } else {
            Log.d(TAG, "returning null for this view viewType = " + viewType);
            //TODO should probably return something in this case.
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder's view type chooses the bind method, not the item's class. Both casts depend
        // on the item at this position having the type that produced that view type.
        final Allergy allergy = items.get(position);

        // The six branches mirror those in getItemViewType. A view type that matches none of them
        // leaves the row unbound.
        if (holder.getItemViewType() == Api.ModelType.MEDICARE.ordinal()) {
            bindMedicare((MedicareViewHolder) holder, position, (MedicareAllergy) allergy);

        } else if (holder.getItemViewType() == Api.ModelType.SELF_ENTERED.ordinal()) {
            bindSelfEntered((SelfEnteredViewHolder) holder, position, (SelfEnteredAllergy) allergy);

        } else if (holder.getItemViewType() == Api.ModelType.VA.ordinal()) {
            bindVa((VaViewHolder) holder, position, (VaAllergy) allergy);
        } else if (holder.getItemViewType() == Api.ModelType.EPIC.ordinal()) {
            bindEpic((EpicViewHolder) holder, position, (EpicAllergyIntolerance) allergy);
        } else if (holder.getItemViewType() == Api.ModelType.VA_LIGHTHOUSE.ordinal()) {
            bindVaLighthouse((VaLighthouseViewHolder) holder, position, (VaLighthouseAllergy) allergy);
        } else if (holder.getItemViewType() == Api.ModelType.TRICARE.ordinal()) {
            bindTricare((TricareViewHolder) holder, position, (TricareAllergy) allergy);
        }
    }

    /**
     * Binds a Tricare row. It sets the facility name from the facility NPI, then either the
     * self-entered layout or the NPI-based provider, phone and facility details, then the date,
     * name, reaction and background colour.
     */
    private void bindTricare(final TricareViewHolder holder, final int position, final TricareAllergy allergy) {

        //private state
        String privateState = allergy.getPrivateState();
        // The private icon shows for any non-null state other than FALSE, ignoring case, e.g.
        // "true" or "yes". INVISIBLE instead of GONE keeps the icon's space in the layout.
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        //flag
        String inError = allergy.getInError();
        String conditionPresent = allergy.getConditionPresent();

        // The alert is hidden only when the entry is not marked in error (null or FALSE) and the
        // condition is present (null or TRUE). For example, inError "true" or conditionPresent
        // "false" shows it. Both branches set the visibility, so a recycled row never keeps the
        // previous row's flag.
        if (	(inError == null || HMContext.FALSE.equalsIgnoreCase(inError.toString())) &
                (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())) ) {
            holder.alert.setVisibility(View.INVISIBLE);
        } else {
            holder.alert.setVisibility(View.VISIBLE);
        }

        // The handler captures this item and the position at bind time, and a new one replaces it
        // each time the holder is rebound.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(allergy, position);
            }
        });

        // When the facility NPI is in the map, its legal business name is written first; the
        // branch below can overwrite it.
        if (allergy.getFacilityNpi() != null) {
            final NpiKey facilityNpiKey = new NpiKey(allergy.getFacilityNpi());

            if (npiProvidersMap.containsKey(facilityNpiKey)) {
                final NpiProvider npiProvider = npiProvidersMap.get(facilityNpiKey);
                holder.facilityTv.setText(npiProvider.getLegalBusinessName());
            }
        }

        BillablePeriod billablePeriod = allergy.getBillablePeriod();
        // getSource must be non-null. SelfEntered rows show the self label as the facility and
        // hide the phone number and its label. Every other row takes provider, phone and facility
        // from the NPI map.
        if (allergy.getSource().equalsIgnoreCase("SelfEntered")) {
            holder.facilityTv.setText(R.string.self);

            holder.telephoneTv.setVisibility(View.GONE);
            holder.telephoneLblTv.setVisibility(View.GONE);
        } else {
            displayProviderNpi(api.getUtils(), npiProvidersMap, allergy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.providerLblTv, holder.telephoneTv, holder.telephoneLblTv, holder.telephoneNumberContainer);
            displayFacilityNpi(npiProvidersMap, allergy.getFacilityNpi(), holder.facilityTv, holder.facilityContainer, holder.facilityLblTv);
        }

        // A null period, or a start date equal to the placeholder 1930-01-01, shows N/A. Any other
        // start string is shown as stored; start itself must be non-null.
        if (billablePeriod == null || allergy.getBillablePeriod().start.equalsIgnoreCase("1930-01-01")) {
            holder.dateTv.setText("N/A");
        } else {
            holder.dateTv.setText(billablePeriod.start);
        }

        // Sets reaction visibility and the display name through the conditions lookup.
        setAllergyNameAndReaction(allergy, holder);

        // Position 0 is the first row a person sees, so it gets the odd colour; position 1 gets
        // the even colour, and the colours alternate from there.
        if (position % 2 == 0) {
            //odd for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_allergies));
        } else {
            //even for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_allergies));
        }
    }

    private void setAllergyName(final BaseImmunization item, TextView nameTv) {
        ConditionsProcedures conditionsProceduresFor = api.getConditionsApi().getConditionsProceduresFor(item.getCode());
        if (conditionsProceduresFor == null || !conditionsProceduresFor.getFound()) {
            nameTv.setText(item.getCode());
        } else {
            nameTv.setText(item.getName());
        }
    }

    /**
     * Binds a VA row with the same steps as bindTricare. The end step differs: a non-empty
     * substance or drug name replaces the name that setAllergyNameAndReaction chose.
     */
    private void bindVa(final VaViewHolder holder, final int position, final VaAllergy allergy) {

        //private state
        String privateState = allergy.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        //flag
        String inError = allergy.getInError();
        String conditionPresent = allergy.getConditionPresent();

        if (	(inError == null || HMContext.FALSE.equalsIgnoreCase(inError.toString())) &
                (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())) ) {
            holder.alert.setVisibility(View.INVISIBLE);
        } else {
            holder.alert.setVisibility(View.VISIBLE);
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(allergy, position);
            }
        });

        BillablePeriod billablePeriod = allergy.getBillablePeriod();
        // Read here but applied only after setAllergyNameAndReaction, so it takes precedence over
        // the looked-up name.
        String sustance= allergy.getSustanceOrDrug();
        // Self-entered rows show the self label as provider and hide the phone number and label;
        // other rows fill the details from the NPI map.
        if (allergy.getSource().equalsIgnoreCase("SelfEntered")) {
            holder.providerTv.setText(R.string.self);
            holder.telephoneTv.setVisibility(View.GONE);
            holder.telephoneLblTv.setVisibility(View.GONE);
        } else {
            displayProviderNpi(api.getUtils(), npiProvidersMap, allergy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.providerLblTv, holder.telephoneTv, holder.telephoneLblTv, holder.telephoneNumberContainer);
            displayFacilityNpi(npiProvidersMap, allergy.getProviderNpi(), holder.facilityTv, holder.facilityContainer, holder.facilityLblTv);
        }

        // These run after the branch for every source, so their results decide the final provider,
        // phone and facility views. A null or unknown NPI hides those containers.
        displayProviderNpi(allergy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneNumberContainer);
        displayFacilityNpi(allergy.getFacilityNpi(), holder.facilityTv, holder.facilityContainer);

        // Same date rule as in bindTricare: null period or placeholder start shows N/A.
        if (billablePeriod == null || allergy.getBillablePeriod().start.equalsIgnoreCase("1930-01-01")) {
            holder.dateTv.setText("N/A");
        } else {
            holder.dateTv.setText(billablePeriod.start);
        }

        setAllergyNameAndReaction(allergy, holder);

        // A null or empty substance keeps the name that setAllergyNameAndReaction set.
        if(!TextUtils.isEmpty(sustance)) {
            holder.nameTv.setText(sustance);
        }
        if (position % 2 == 0) {
            //odd for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_allergies));
        } else {
            //even for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_allergies));
        }
    }

    /**
     * Binds a VA Lighthouse row with the same steps and order as bindVa: flags, click handler, NPI
     * details, date, looked-up name, substance override, colour.
     */
    private void bindVaLighthouse(final VaLighthouseViewHolder holder, final int position, final VaLighthouseAllergy allergy) {

        //private state
        String privateState = allergy.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        //flag
        String inError = allergy.getInError();
        String conditionPresent = allergy.getConditionPresent();

        if (	(inError == null || HMContext.FALSE.equalsIgnoreCase(inError.toString())) &
                (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())) ) {
            holder.alert.setVisibility(View.INVISIBLE);
        } else {
            holder.alert.setVisibility(View.VISIBLE);
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(allergy, position);
            }
        });

        BillablePeriod billablePeriod = allergy.getBillablePeriod();
        String sustance= allergy.getSustanceOrDrug();
        if (allergy.getSource().equalsIgnoreCase("SelfEntered")) {
            holder.providerTv.setText(R.string.self);
            holder.telephoneTv.setVisibility(View.GONE);
            holder.telephoneLblTv.setVisibility(View.GONE);
        } else {
            displayProviderNpi(api.getUtils(), npiProvidersMap, allergy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.providerLblTv, holder.telephoneTv, holder.telephoneLblTv, holder.telephoneNumberContainer);
            displayFacilityNpi(npiProvidersMap, allergy.getProviderNpi(), holder.facilityTv, holder.facilityContainer, holder.facilityLblTv);
        }

        // These run after the branch for every source, so they leave the final provider, phone and
        // facility state.
        displayProviderNpi(allergy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneNumberContainer);
        displayFacilityNpi(allergy.getFacilityNpi(), holder.facilityTv, holder.facilityContainer);

        if (billablePeriod == null || allergy.getBillablePeriod().start.equalsIgnoreCase("1930-01-01")) {
            holder.dateTv.setText("N/A");
        } else {
            holder.dateTv.setText(billablePeriod.start);
        }

        setAllergyNameAndReaction(allergy, holder);

        // Runs last so a non-empty substance or drug name overrides the looked-up name.
        if(!TextUtils.isEmpty(sustance)) {
            holder.nameTv.setText(sustance);
        }
        if (position % 2 == 0) {
            //odd for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_allergies));
        } else {
            //even for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_allergies));
        }
    }

    /**
     * Binds an Epic row like bindVa, except that the reaction and name come straight from the
     * record and not from the conditions lookup.
     */
    private void bindEpic(final EpicViewHolder holder, final int position, final EpicAllergyIntolerance allergy) {

        //private state
        String privateState = allergy.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        //flag
        String inError = allergy.getInError();
        String conditionPresent = allergy.getConditionPresent();

        if (	(inError == null || HMContext.FALSE.equalsIgnoreCase(inError.toString())) &
                (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())) ) {
            holder.alert.setVisibility(View.INVISIBLE);
        } else {
            holder.alert.setVisibility(View.VISIBLE);
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(allergy, position);
            }
        });

        BillablePeriod billablePeriod = allergy.getBillablePeriod();
        String sustance= allergy.getSustanceOrDrug();
        if (allergy.getSource().equalsIgnoreCase("SelfEntered")) {
            holder.providerTv.setText(R.string.self);
            holder.telephoneTv.setVisibility(View.GONE);
            holder.telephoneLblTv.setVisibility(View.GONE);
        } else {
            displayProviderNpi(api.getUtils(), npiProvidersMap, allergy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.providerLblTv, holder.telephoneTv, holder.telephoneLblTv, holder.telephoneNumberContainer);
            displayFacilityNpi(npiProvidersMap, allergy.getProviderNpi(), holder.facilityTv, holder.facilityContainer, holder.facilityLblTv);
        }

        // These run after the branch for every source and leave the final provider, phone and
        // facility state.
        displayProviderNpi(allergy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneNumberContainer);
        displayFacilityNpi(allergy.getFacilityNpi(), holder.facilityTv, holder.facilityContainer);


        // Same date rule as the other bindings: null period or placeholder start shows N/A.
        if (billablePeriod == null || allergy.getBillablePeriod().start.equalsIgnoreCase("1930-01-01")) {
            holder.dateTv.setText("N/A");
        } else {
            holder.dateTv.setText(billablePeriod.start);
        }


        CareService careService = api.getSourceIdCareServicesMap().get(allergy.getSource());
        // The reaction block shows only for a non-empty reaction and is hidden otherwise, so a
        // recycled row never keeps an old reaction.
        if(!TextUtils.isEmpty(allergy.getReaction())) {
            holder.reactionContainer.setVisibility(View.VISIBLE);
            holder.reactionTV.setText(allergy.getReaction());
        } else {
            holder.reactionContainer.setVisibility(View.GONE);
        }
        // The record's own name, which a non-empty substance or drug name replaces just below.
        holder.nameTv.setText(allergy.getName());

        if(!TextUtils.isEmpty(sustance)) {
            holder.nameTv.setText(sustance);
        }
        if (position % 2 == 0) {
            //odd for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_allergies));
        } else {
            //even for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_allergies));
        }
    }

    /**
     * Binds a Medicare row. Unlike the VA and Epic bindings, the provider and facility details
     * come only from the five- and three-argument helpers, and self-entered rows hide all three
     * detail containers.
     */
    private void bindMedicare(final MedicareViewHolder holder, final int position, final MedicareAllergy allergy) {

        //private state
        String privateState = allergy.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        //flag
        String inError = allergy.getInError();
        String conditionPresent = allergy.getConditionPresent();

        if (	(inError == null || HMContext.FALSE.equalsIgnoreCase(inError.toString())) &
                (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())) ) {
            holder.alert.setVisibility(View.INVISIBLE);
        } else {
            holder.alert.setVisibility(View.VISIBLE);
        }


        // The handler captures this item and the position at bind time.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(allergy, position);
            }
        });

        BillablePeriod billablePeriod = allergy.getBillablePeriod();

        // getSource must be non-null because it is dereferenced directly.
        Boolean selfEntered = allergy.getSource().equalsIgnoreCase("SelfEntered");

        if (billablePeriod == null || billablePeriod.end.equalsIgnoreCase("1930-01-01")) {
            holder.dateTv.setText("N/A");
        } else {
            holder.dateTv.setText(billablePeriod.start);
        }

        // Sets the reaction block and the looked-up name. No substance override follows for this
        // source.
        setAllergyNameAndReaction(allergy, holder);


        // Self-entered rows hide the provider, facility and phone containers; all other rows fill
        // them from the NPI map.
        if (selfEntered) {
            holder.providerTv.setText(R.string.self);
            holder.providerContainer.setVisibility(View.GONE);
            holder.facilityContainer.setVisibility(View.GONE);
            holder.telephoneNumberContainer.setVisibility(View.GONE);
        } else {
            displayProviderNpi(allergy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneNumberContainer);
            displayFacilityNpi(allergy.getFacilityNpi(), holder.facilityTv, holder.facilityContainer);
        }

        if (position % 2 == 0) {
            //odd for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_allergies));
        } else {
            //even for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_allergies));
        }
    }

    /**
     * Binds a self-entered row with the same steps and order as bindMedicare, using the layout it
     * shares with Medicare rows.
     */
    private void bindSelfEntered(final SelfEnteredViewHolder holder, final int position, final SelfEnteredAllergy allergy) {

        //private state
        String privateState = allergy.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        //flag
        String inError = allergy.getInError();
        String conditionPresent = allergy.getConditionPresent();

        if (	(inError == null || HMContext.FALSE.equalsIgnoreCase(inError.toString())) &
                (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())) ) {
            holder.alert.setVisibility(View.INVISIBLE);
        } else {
            holder.alert.setVisibility(View.VISIBLE);
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(allergy, position);
            }
        });

        BillablePeriod billablePeriod = allergy.getBillablePeriod();

        Boolean selfEntered = allergy.getSource().equalsIgnoreCase("SelfEntered");

        if (billablePeriod == null || billablePeriod.end.equalsIgnoreCase("1930-01-01")) {
            holder.dateTv.setText("N/A");
        } else {
            holder.dateTv.setText(billablePeriod.start);
        }

        setAllergyNameAndReaction(allergy, holder);


        // Self-entered rows hide the provider, facility and phone containers; otherwise the NPI
        // helpers fill them in or hide them.
        if (selfEntered) {
            holder.providerTv.setText(R.string.self);
            holder.providerContainer.setVisibility(View.GONE);
            holder.facilityContainer.setVisibility(View.GONE);
            holder.telephoneNumberContainer.setVisibility(View.GONE);
        } else {
            displayProviderNpi(allergy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneNumberContainer);
            displayFacilityNpi(allergy.getFacilityNpi(), holder.facilityTv, holder.facilityContainer);
        }

        if (position % 2 == 0) {
            //odd for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_allergies));
        } else {
            //even for humans
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_allergies));
        }
    }

    /**
     * Shows the reaction block only for a non-empty reaction, then picks the name from the
     * conditions lookup for the allergy's code. With no lookup result, the raw code is shown. With
     * the use_text standard, self-entered rows show the substance or drug and other rows show the
     * lookup's display text. Any other standard shows the display text when the lookup reports
     * found, else the code. For example, a non-self-entered use_text row shows the display text
     * even when found is false.
     */
    private void setAllergyNameAndReaction(final BaseAllergy allergy, final BaseViewHolder viewHolder) {
        if(!TextUtils.isEmpty(allergy.getReaction())) {
            viewHolder.reactionContainer.setVisibility(View.VISIBLE);
            viewHolder.reactionTV.setText(allergy.getReaction());
        } else {
            viewHolder.reactionContainer.setVisibility(View.GONE);
        }

        // Works on BaseViewHolder fields, so one method serves every holder type.
        ConditionsProcedures conditionsProceduresFor = api.getConditionsApi().getConditionsProceduresFor(allergy.getCode());
        if (conditionsProceduresFor == null) {
            viewHolder.nameTv.setText(allergy.getCode());

        } else if (allergy.getStandard() == Api.Standard.use_text) {
            if (allergy.getSource().equalsIgnoreCase("SelfEntered")) {
                viewHolder.nameTv.setText(allergy.getSustanceOrDrug());
            } else {
                viewHolder.nameTv.setText(conditionsProceduresFor.getDisplayText());
            }
        } else {
            if (conditionsProceduresFor.getFound()) {
                viewHolder.nameTv.setText(conditionsProceduresFor.getDisplayText());
            } else {
                viewHolder.nameTv.setText(allergy.getCode());
            }
        }
    }

    /**
     * Returns the ordinal of the item's model type. A null or empty list returns 0 without reading
     * any item. A type outside the six handled ones is logged and throws, so a new model type
     * needs a branch here, in onCreateViewHolder and in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (items == null || items.size() == 0) {
            return 0;
        }

        if (items.get(position).getType() == Api.ModelType.MEDICARE) {
            return Api.ModelType.MEDICARE.ordinal();
        } else if (items.get(position).getType() == Api.ModelType.SELF_ENTERED) {
            return Api.ModelType.SELF_ENTERED.ordinal();

        } else if (items.get(position).getType() == Api.ModelType.VA) {
            return Api.ModelType.VA.ordinal();

        } else if (items.get(position).getType() == Api.ModelType.EPIC) {
            return Api.ModelType.EPIC.ordinal();

        } else if (items.get(position).getType() == Api.ModelType.VA_LIGHTHOUSE) {
            return Api.ModelType.VA_LIGHTHOUSE.ordinal();

        } else if (items.get(position).getType() == Api.ModelType.TRICARE) {
            return Api.ModelType.TRICARE.ordinal();

        } else {
            Log.d(TAG, "this type is not implemented" + items.get(position).getType().name());
            throw new RuntimeException("This type is not implemented");
        }
    }

    /**
     * A null list and an empty list both count as zero rows; the size is logged on every call.
     */
    @Override
    public int getItemCount() {

        if (items == null || items.size() == 0) {
            return 0;
        }
        int size = items.size();
        Log.d(TAG, "size=" + size);

        return size;
    }

    /**
     * Removes the item from the stored list, which is the caller's list passed to update. No
     * change notification is sent; telling the adapter about the removal is left to the caller.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    /**
     * Fills the provider name and phone from the NPI map and hides what it cannot fill. A null
     * NPI, or one containing "unkno" in any case such as "UNKNOWN", hides both containers. An
     * empty string, a key missing from the map and a key mapped to null hide them as well. Every
     * path sets both visibilities, which matters because holders are recycled.
     */
    private void displayProviderNpi(String providerNpi, TextView providerTv, ViewGroup providerContainer, TextView telephoneNumberTv, ViewGroup telephoneNumberContainer) {
        //unknown providers are not shown
        if (providerNpi == null || providerNpi.toLowerCase().indexOf("unkno") >= 0) {
            telephoneNumberContainer.setVisibility(View.GONE);
            providerContainer.setVisibility(View.GONE);
            return;
        }

        //be paranoid and check for empty string
        if (!TextUtils.isEmpty(providerNpi)) {

            NpiKey npiKey = new NpiKey(providerNpi);
            // An NPI missing from the map or mapped to null hides the provider row and the phone
            // container, so a recycled row does not keep a phone from an earlier row.
            if (npiProvidersMap.containsKey(npiKey)) {
                NpiProvider npiProvider = npiProvidersMap.get(npiKey);

                if (npiProvider != null) {
                    // Utils formats the name from first name, last name and credentials.
                    providerTv.setText(utils.formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(), npiProvider.getLegalCredentials()));
                    providerContainer.setVisibility(View.VISIBLE);

                    // The phone container shows only when the provider has a non-empty phone;
                    // otherwise it is hidden even though the name shows.
                    if (!TextUtils.isEmpty(npiProvider.getPhone())) {
                        telephoneNumberTv.setText(utils.formatTelephoneNumberFor(npiProvider.getPhone()));
                        telephoneNumberContainer.setVisibility(View.VISIBLE);
                    } else {
                        telephoneNumberContainer.setVisibility(View.GONE);
                    }

                } else {

                    providerContainer.setVisibility(View.GONE);
                    telephoneNumberContainer.setVisibility(View.GONE);
                }
            } else {

                providerContainer.setVisibility(View.GONE);
                telephoneNumberContainer.setVisibility(View.GONE);
            }
        } else {

            providerContainer.setVisibility(View.GONE);
            telephoneNumberContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the rules of displayProviderNpi to a facility. The legal business name shows only
     * when the NPI is non-empty, not "unkno"-like, and mapped to a non-null provider; every other
     * case hides the container.
     */
    private void displayFacilityNpi(String facilityNpi, TextView facilityTv, ViewGroup facilityContainer) {
        //unknown facilities are not shown
        if (facilityNpi == null || facilityNpi.toLowerCase().indexOf("unkno") >= 0) {
            facilityContainer.setVisibility(View.GONE);
            return;
        }

        //be paranoid and check for empty string
        if (!TextUtils.isEmpty(facilityNpi)) {

            NpiKey npiKey = new NpiKey(facilityNpi);
            if (npiProvidersMap.containsKey(npiKey)) {
                NpiProvider npiProvider = npiProvidersMap.get(npiKey);

                if (npiProvider != null) {
                    facilityTv.setText(npiProvider.getLegalBusinessName());
                    facilityContainer.setVisibility(View.VISIBLE);

                } else {

                    facilityContainer.setVisibility(View.GONE);
                }
            } else {

                facilityContainer.setVisibility(View.GONE);
            }
        } else {

            facilityContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views that setAllergyNameAndReaction needs, so that method can bind any row type.
     * Each row layout is expected to contain these ids, because findViewById returns null for an
     * id the layout lacks.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        protected View dataContainer;
        protected View annotationContainer;
        protected View reactionContainer;
        protected TextView reactionTV;
        protected TextView nameTv;

        public BaseViewHolder(View v) {
            super(v);
            dataContainer = v.findViewById(R.id.data_container);
            annotationContainer = v.findViewById(R.id.annotation_container);
            reactionContainer = v.findViewById(R.id.reaction_container);
            reactionTV = (TextView) v.findViewById(R.id.reaction_tv);
            nameTv = (TextView)v.findViewById(R.id.name_tv);
        }
    }

    /**
     * Looks up the provider, phone, facility, date, private icon, alert and row views once for
     * each inflated row, so binding does no view searches.
     */
    class MedicareViewHolder extends BaseViewHolder {
        protected ViewGroup reactionContainer;
        protected TextView reactionTv;
        protected TextView providerTv;
        protected TextView providerLblTv;
        protected TextView telephoneTv;
        protected TextView telephoneLblTv;
        protected TextView facilityTv;
        protected TextView facilityLblTv;
        protected TextView dateTv;
        protected View entryPrivateIv;
        protected View alert;
        protected View row;
        protected ViewGroup telephoneNumberContainer;
        protected ViewGroup facilityContainer;
        protected ViewGroup providerContainer;

        public MedicareViewHolder(View v) {
            super(v);
            providerTv = (TextView) v.findViewById(R.id.provider_tv);
            providerLblTv = (TextView) v.findViewById(R.id.provider_lbl_tv);
            telephoneTv = (TextView) v.findViewById(R.id.telephone_number_tv);
            telephoneLblTv = (TextView) v.findViewById(R.id.telephone_number_lbl_tv);
            facilityTv = (TextView) v.findViewById(R.id.facility_tv);
            facilityLblTv = (TextView) v.findViewById(R.id.facility_lbl_tv);
            dateTv = (TextView) v.findViewById(R.id.date_tv);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alert = v.findViewById(R.id.alert);
            row = v.findViewById(R.id.row);
            telephoneNumberContainer = (ViewGroup) v.findViewById(R.id.telephone_number_container);

            facilityContainer = (ViewGroup) v.findViewById(R.id.facility_container);
            providerContainer = (ViewGroup) v.findViewById(R.id.provider_container);

        }
    }

    /**
     * Makes the same view lookups as MedicareViewHolder, applied to the Tricare layout.
     */
    class TricareViewHolder extends BaseViewHolder {
        protected TextView facilityTv;
        protected TextView facilityLblTv;
        protected TextView providerTv;
        protected TextView providerLblTv;
        protected TextView telephoneTv;
        protected TextView telephoneLblTv;
        protected TextView dateTv;
        protected View entryPrivateIv;
        protected View alert;
        protected View row;
        protected ViewGroup telephoneNumberContainer;
        protected ViewGroup facilityContainer;
        protected ViewGroup providerContainer;

        public TricareViewHolder(View v) {
            super(v);
            facilityTv = (TextView) v.findViewById(R.id.facility_tv);
            facilityLblTv = (TextView) v.findViewById(R.id.facility_lbl_tv);

            providerTv = (TextView) v.findViewById(R.id.provider_tv);
            providerLblTv = (TextView) v.findViewById(R.id.provider_lbl_tv);

            telephoneTv = (TextView) v.findViewById(R.id.telephone_number_tv);
            telephoneLblTv = (TextView) v.findViewById(R.id.telephone_number_lbl_tv);
            dateTv = (TextView) v.findViewById(R.id.date_tv);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alert = v.findViewById(R.id.alert);
            row = v.findViewById(R.id.row);
            telephoneNumberContainer = (ViewGroup) v.findViewById(R.id.telephone_number_container);
            facilityContainer = (ViewGroup) v.findViewById(R.id.facility_container);
            providerContainer = (ViewGroup) v.findViewById(R.id.provider_container);
        }
    }

    /**
     * Makes the same lookups as MedicareViewHolder and is used with the layout shared with
     * Medicare rows.
     */
    class SelfEnteredViewHolder extends BaseViewHolder {
        protected ViewGroup reactionContainer;
        protected TextView reactionTv;
        protected TextView providerTv;
        protected TextView providerLblTv;
        protected TextView telephoneTv;
        protected TextView telephoneLblTv;
        protected TextView facilityTv;
        protected TextView facilityLblTv;
        protected TextView dateTv;
        protected View entryPrivateIv;
        protected View alert;
        protected View row;
        protected ViewGroup telephoneNumberContainer;
        protected ViewGroup facilityContainer;
        protected ViewGroup providerContainer;

        public SelfEnteredViewHolder(View v) {
            super(v);
            providerTv = (TextView) v.findViewById(R.id.provider_tv);
            providerLblTv = (TextView) v.findViewById(R.id.provider_lbl_tv);
            telephoneTv = (TextView) v.findViewById(R.id.telephone_number_tv);
            telephoneLblTv = (TextView) v.findViewById(R.id.telephone_number_lbl_tv);
            facilityTv = (TextView) v.findViewById(R.id.facility_tv);
            facilityLblTv = (TextView) v.findViewById(R.id.facility_lbl_tv);
            dateTv = (TextView) v.findViewById(R.id.date_tv);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alert = v.findViewById(R.id.alert);
            row = v.findViewById(R.id.row);
            telephoneNumberContainer = (ViewGroup) v.findViewById(R.id.telephone_number_container);
            facilityContainer = (ViewGroup) v.findViewById(R.id.facility_container);
            providerContainer = (ViewGroup) v.findViewById(R.id.provider_container);
        }
    }

    /**
     * dataContainer and annotationContainer here hide the base-class fields of the same name. Both
     * sets are read from the same ids, so they refer to the same views.
     */
    class VaViewHolder extends BaseViewHolder {
        protected TextView providerTv;
        protected TextView providerLblTv;
        protected TextView telephoneTv;
        protected TextView telephoneLblTv;
        protected TextView facilityTv;
        protected TextView facilityLblTv;
        protected TextView dateTv;
        protected View entryPrivateIv;
        protected View alert;
        protected View row;
        protected View dataContainer;
        protected View annotationContainer;
        protected ViewGroup telephoneNumberContainer;
        protected ViewGroup facilityContainer;
        protected ViewGroup providerContainer;

        public VaViewHolder(View v) {
            super(v);
            providerTv = (TextView) v.findViewById(R.id.provider_tv);
            providerLblTv = (TextView) v.findViewById(R.id.provider_lbl_tv);

            facilityTv = (TextView) v.findViewById(R.id.facility_tv);
            facilityLblTv = (TextView) v.findViewById(R.id.facility_lbl_tv);

            telephoneTv = (TextView) v.findViewById(R.id.telephone_number_tv);
            telephoneLblTv = (TextView) v.findViewById(R.id.telephone_number_lbl_tv);
            dateTv = (TextView) v.findViewById(R.id.date_tv);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alert = v.findViewById(R.id.alert);
            row = v.findViewById(R.id.row);
            dataContainer = v.findViewById(R.id.data_container);
            annotationContainer = v.findViewById(R.id.annotation_container);
            telephoneNumberContainer = (ViewGroup) v.findViewById(R.id.telephone_number_container);
            facilityContainer = (ViewGroup) v.findViewById(R.id.facility_container);
            providerContainer = (ViewGroup) v.findViewById(R.id.provider_container);
        }
    }

    /**
     * Makes the same lookups as VaViewHolder on the Epic layout, including the redeclared data and
     * annotation containers.
     */
    class EpicViewHolder extends BaseViewHolder {
        protected TextView providerTv;
        protected TextView providerLblTv;
        protected TextView telephoneTv;
        protected TextView telephoneLblTv;
        protected TextView facilityTv;
        protected TextView facilityLblTv;
        protected TextView dateTv;
        protected View entryPrivateIv;
        protected View alert;
        protected View row;
        protected View dataContainer;
        protected View annotationContainer;
        protected ViewGroup telephoneNumberContainer;
        protected ViewGroup facilityContainer;
        protected ViewGroup providerContainer;

        public EpicViewHolder(View v) {
            super(v);
            providerTv = (TextView) v.findViewById(R.id.provider_tv);
            providerLblTv = (TextView) v.findViewById(R.id.provider_lbl_tv);

            facilityTv = (TextView) v.findViewById(R.id.facility_tv);
            facilityLblTv = (TextView) v.findViewById(R.id.facility_lbl_tv);

            telephoneTv = (TextView) v.findViewById(R.id.telephone_number_tv);
            telephoneLblTv = (TextView) v.findViewById(R.id.telephone_number_lbl_tv);
            dateTv = (TextView) v.findViewById(R.id.date_tv);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alert = v.findViewById(R.id.alert);
            row = v.findViewById(R.id.row);
            dataContainer = v.findViewById(R.id.data_container);
            annotationContainer = v.findViewById(R.id.annotation_container);
            telephoneNumberContainer = (ViewGroup) v.findViewById(R.id.telephone_number_container);
            facilityContainer = (ViewGroup) v.findViewById(R.id.facility_container);
            providerContainer = (ViewGroup) v.findViewById(R.id.provider_container);
        }
    }

    /**
     * Makes the same lookups as VaViewHolder on the VA Lighthouse layout, including the redeclared
     * data and annotation containers.
     */
    class VaLighthouseViewHolder extends BaseViewHolder {
        protected TextView providerTv;
        protected TextView providerLblTv;
        protected TextView telephoneTv;
        protected TextView telephoneLblTv;
        protected TextView facilityTv;
        protected TextView facilityLblTv;
        protected TextView dateTv;
        protected View entryPrivateIv;
        protected View alert;
        protected View row;
        protected View dataContainer;
        protected View annotationContainer;
        protected ViewGroup telephoneNumberContainer;
        protected ViewGroup facilityContainer;
        protected ViewGroup providerContainer;

        public VaLighthouseViewHolder(View v) {
            super(v);
            providerTv = (TextView) v.findViewById(R.id.provider_tv);
            providerLblTv = (TextView) v.findViewById(R.id.provider_lbl_tv);

            facilityTv = (TextView) v.findViewById(R.id.facility_tv);
            facilityLblTv = (TextView) v.findViewById(R.id.facility_lbl_tv);

            telephoneTv = (TextView) v.findViewById(R.id.telephone_number_tv);
            telephoneLblTv = (TextView) v.findViewById(R.id.telephone_number_lbl_tv);
            dateTv = (TextView) v.findViewById(R.id.date_tv);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alert = v.findViewById(R.id.alert);
            row = v.findViewById(R.id.row);
            dataContainer = v.findViewById(R.id.data_container);
            annotationContainer = v.findViewById(R.id.annotation_container);
            telephoneNumberContainer = (ViewGroup) v.findViewById(R.id.telephone_number_container);
            facilityContainer = (ViewGroup) v.findViewById(R.id.facility_container);
            providerContainer = (ViewGroup) v.findViewById(R.id.provider_container);
        }
    }

}
