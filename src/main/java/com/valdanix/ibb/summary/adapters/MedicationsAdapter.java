/*
 * Feeds a RecyclerView with one row per deduplicated medication entry, choosing a row layout and a
 * binder from each entry's model type. update stores the full medication list and the deduplicated
 * list, sorts both in place and redraws; onBindViewHolder then finds each row's full medication by
 * hash, asks the drug API for its Drug record, and sets the private, alert, warning and
 * interaction icons before the displayed name. Taps on a row or on its warning and interaction
 * icons are handed to the MedicationsLayoutListener, which also receives the row position.
 * getFilter passes both lists to a CustomMedicationsFilter that is built on first use and then
 * kept. Both lists start out null, so getItemCount reports zero and nothing is bound until update
 * has run.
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
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.valdanix_services.HxDrug;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseMedication;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.CareSourceMedication;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.models.EpicMedication;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.HealthPartnersMedication;
import com.valdanix.ibb.models.HumanaMedication;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.SelfEnteredMedication;
import com.valdanix.ibb.models.TricareMedication;
import com.valdanix.ibb.models.UnitedHealthcareMedication;
import com.valdanix.ibb.models.VaMedication;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomMedicationsFilter;
import com.valdanix.ibb.summary.listeners.MedicationsLayoutListener;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is an adaptor for the recycler view used to display the user's medications
 */
public class MedicationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements  Filterable {
    private static final String TAG = "MedicationsAdapter";
    /**
     * Full medication records, one per source entry. Rows don't index this list directly:
     * onBindViewHolder finds a record by building a HashMedication from the row's hash and calling
     * indexOf.
     */
    private List<Medication> items;
    /**
     * Row list: its order sets adapter positions, its getType sets view types, and getItemCount
     * reports its size. removeItem and the filter work on this list.
     */
    private List<DeduplicatedMedication> deduplicatedMedications;

    private LayoutInflater inflater;
    private Api api;
    private SummaryButton.SummaryButtonListener summaryButtonListener;
    private MedicationsLayoutListener layoutListener;
    private Utils utils;
    /**
     * Built in update from a copy of items; nothing in this adapter reads it back.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;
    private Resources resources;
    /**
     * Read from the API in the constructor and again on each update; getFilter passes it to the
     * filter only when the filter is first created.
     */
    private int globalSortValue;
    private MedicareParserUtils parserUtils;
    /**
     * Created lazily in getFilter and then reused, so it keeps the list references and sort value
     * that were current when it was built.
     */
    private CustomMedicationsFilter customFilter;
    private Gson gson;
    private Context context;
    /**
     * Read once in the constructor and passed to both the warning check and the warning dialog, so
     * the age rule stays fixed for this adapter's lifetime.
     */
    private boolean isOlderThan65;

    /**
     * Replaces both lists and redraws every row. The lists are sorted in place, so callers see
     * their own lists reordered after this returns.
     */
    public void update(List<Medication> items, List<DeduplicatedMedication> deduplicatedMedications) {
        this.items = items;
        this.deduplicatedMedications = deduplicatedMedications;
        // createNpiMap is given a separate ArrayList holding the same medication objects, so the
        // list passed in isn't the one handed to it.
        ArrayList<Medication> medications = new ArrayList<>(items);
        npiProvidersMap = this.api.createNpiMap(medications);
        // Sorting happens after the map is built and is done on the caller's lists themselves; row
        // positions come from the sorted deduplicated list.
        parserUtils.sortMedication(items);
        parserUtils.sortDeduplicatedMedications(deduplicatedMedications);
        // The sort value is read again here, but a filter made earlier in getFilter keeps the
        // value it was given.
        globalSortValue = api.getGlobaSortValue();
        // A full refresh: RecyclerView rebinds every visible row and calls getItemViewType again,
        // since rows may have moved or changed type.
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // The filter is created only on the first call, so the items, deduplicatedMedications and
        // globalSortValue it receives are whatever is set at that moment; a later update that
        // passes new list objects doesn't rebuild it.
        if (customFilter == null) {
            customFilter = new CustomMedicationsFilter(items, deduplicatedMedications, this, globalSortValue);
        }
        return  customFilter;
    }

    /**
     * Removes only from the row list; items keeps the record. It calls no notify method, so
     * refreshing the RecyclerView after a removal is left to the caller, and an out-of-range
     * position throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        deduplicatedMedications.remove(position);
    }

    public interface Listener {
        void onRowClicked(DiagnosticTest test);
    }

    /**
     * Reads the sort value, Gson instance and age flag from the API once, up front. The lists stay
     * null until update is called, which getItemCount treats as an empty list.
     */
    public MedicationsAdapter(Api api, Context context, SummaryButton.SummaryButtonListener summaryButtonListener, MedicationsLayoutListener layoutListener) {
        this.api = api;
        this.layoutListener = layoutListener;
        this.summaryButtonListener = summaryButtonListener;
        // The inflater is tied to the Context given here and is reused for every row created in
        // onCreateViewHolder.
        this.inflater = LayoutInflater.from(context);
        this.utils = new Utils();
        this.resources = context.getResources();
        this.globalSortValue = api.getGlobaSortValue();
        parserUtils = new MedicareParserUtils();
        this.context = context;
        gson = api.getGson();
        isOlderThan65 = api.isOlderThan65();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Maps the ordinal returned by getItemViewType back to a layout and holder class. The
        // medicare-style row layout is shared by three types (MEDICARE, SELF_ENTERED and
        // HEALTH_PARTNERS), each wrapped in its own holder class so onBindViewHolder can cast it
        // to the matching binder.
        if (viewType == Api.ModelType.MEDICARE.ordinal()) {
            // Inflating with a null root means layout parameters declared on the row's root
            // element are not applied to it, so RecyclerView supplies its default ones.
            View view = inflater.inflate(R.layout.summary_button_medicare_medications_row, null);
            return new MedicareViewHolder(view);
        } else if (viewType == Api.ModelType.SELF_ENTERED.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_medicare_medications_row, null);
            return new SelfEnteredViewHolder(view);
        } else if (viewType == Api.ModelType.EPIC.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_epic_medications_row, null);
            return new EpicViewHolder(view);
        } else if (viewType == Api.ModelType.HEALTH_PARTNERS.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_medicare_medications_row, null);
            return new HpViewHolder(view);
        } else if (viewType == Api.ModelType.HUMANA.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_humana_medications_row, null);
            return new HumanaViewHolder(view);
        } else if (viewType == Api.ModelType.UNITED_HEALTHCARE.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_united_healthcare_medications_row, null);
            return new UnitedHealthcareViewHolder(view);
        } else if (viewType == Api.ModelType.CARE_SOURCE.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_care_source_medications_row, null);
            return new CareSourceViewHolder(view);
        } else if (viewType == Api.ModelType.VA.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_va_medications_row, null);
            return new VaViewHolder(view);
        } else if (viewType == Api.ModelType.VA_LIGHTHOUSE.ordinal()) {
            // This type is the only one inflated against the parent with attachToRoot false, which
            // keeps the row root's declared layout parameters while leaving RecyclerView to attach
            // the view.
            View view = inflater.inflate(R.layout.summary_button_va_lighthouse_medications_row, viewGroup, false);
            return new VaLighthouseViewHolder(view);
        }else if (viewType == Api.ModelType.TRICARE.ordinal()) {
            View view = inflater.inflate(R.layout.summary_button_tricare_medications_row, null);
            return new TricareViewHolder(view);
        }
        // Reached only for a view type outside the ten listed above; getItemViewType throws for
        // any other model type before this could happen.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The row's entry comes from the deduplicated list, and its hash is the only link to the
        // full record in items.
        DeduplicatedMedication deduplicatedMedication = deduplicatedMedications.get(position);
        // indexOf depends on the medication classes' equals treating a HashMedication built from
        // the same hash as equal; if it doesn't, the lookup returns -1.
        int index = items.indexOf(new HashMedication(deduplicatedMedication.getHash()));
        // With no matching record the method returns before binding or colouring, so a recycled
        // holder keeps whatever it showed for its previous row.
        if (index == -1) {
            return;
        }
        // The record's class must match the row's view type: the cast in the branch below throws
        // ClassCastException if items holds a different medication class under that hash.
        Medication medication = items.get(index);

        // The holder's view type was chosen by getItemViewType from the same deduplicated entry,
        // so each branch casts both holder and medication to the classes of that type.
        if (holder.getItemViewType() == Api.ModelType.MEDICARE.ordinal()) {
            // ---- Bind Medicare ----
            bindMedicare((MedicareViewHolder)holder, position, (MedicareMedication)medication, deduplicatedMedication);
        } else if(holder.getItemViewType() == Api.ModelType.HEALTH_PARTNERS.ordinal()) {
            // ---- Bind Health Partners ----
            bindHealthPartners((HpViewHolder)holder, position, (HealthPartnersMedication)medication, deduplicatedMedication);
        } else if(holder.getItemViewType() == Api.ModelType.CARE_SOURCE.ordinal()) {
            // ---- Bind CareSource ----
            bindCareSource((CareSourceViewHolder)holder, position, (CareSourceMedication)medication, deduplicatedMedication);
        } else if (holder.getItemViewType() == Api.ModelType.SELF_ENTERED.ordinal()) {
            // ---- Bind Self Entered ----
            bindSelfEntered((SelfEnteredViewHolder)holder, position, (SelfEnteredMedication)medication, deduplicatedMedication);
        } else if (holder.getItemViewType() == Api.ModelType.VA_LIGHTHOUSE.ordinal()) {
            // ---- Bind VA Lighthouse ----
            bindVaLighthouse((VaLighthouseViewHolder)holder, position, (VaLighthouseMedication)medication, deduplicatedMedication);
        } else if (holder.getItemViewType() == Api.ModelType.EPIC.ordinal()) {
            // ---- Bind Epic ----
            bindEpic((EpicViewHolder)holder, position, (EpicMedication)medication, deduplicatedMedication);
        } else if(holder.getItemViewType() == Api.ModelType.HUMANA.ordinal()) {
            // ---- Bind Humana ----
            bindHumana((HumanaViewHolder)holder, position, (HumanaMedication)medication, deduplicatedMedication);
        } else if(holder.getItemViewType() == Api.ModelType.UNITED_HEALTHCARE.ordinal()) {
            // ---- Bind United Health Care ----
            bindUnitedHealthcare((UnitedHealthcareViewHolder)holder, position, (UnitedHealthcareMedication)medication, deduplicatedMedication);
        } else if(holder.getItemViewType() == Api.ModelType.VA.ordinal()) {
            // ---- Bind Va ----
            bindVa((VaViewHolder)holder, position, (VaMedication)medication, deduplicatedMedication);
        } else if (holder.getItemViewType() == Api.ModelType.TRICARE.ordinal()) {
            // ---- Bind Tricare ----
            bindTricare((TricareViewHolder)holder, position, (TricareMedication)medication, deduplicatedMedication);
        }

        // Every view holder class here extends BaseViewHolder, so the cast holds for every row
        // created by onCreateViewHolder.
        highlightRow((BaseViewHolder)holder, position);
    }



    private void highlightRow(BaseViewHolder holder, int position) {
        // Positions count from zero, so the first row (position 0) gets the odd-row colour and
        // position 1 the even-row colour; for example position 4 takes the odd colour and position
        // 7 the even one.
        if ((position % 2) == 0) {
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_medications));
        } else {
            holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_medications));
        }
    }


    /** Returns the whether or not a warning should be displayed for a medication */
    private boolean handleWarning(final BaseViewHolder holder, final Drug drug, final int position) {
        // The drug and the age flag decide whether there is a warning at all; whether it has been
        // understood is a separate check against the API below.
        boolean drugHasWarnings = api.getDrugApi().hasDrugWarning(drug, isOlderThan65);
        if (drugHasWarnings) {
            // The two containers are mutually exclusive: an unacknowledged warning shows
            // warningContainer, an acknowledged one shows warningUnderstoodContainer, and the
            // other is hidden with GONE.
            if (!api.hasWarningBeenUnderstood(drug)) {
                holder.warningContainer.setVisibility(View.VISIBLE);
                holder.warningUnderstoodContainer.setVisibility(View.GONE);
                holder.warningContainer.setClickable(true);
                // The drug, age flag and position are captured when the row is bound; the listener
                // receives the position as it was at bind time, not as it is when tapped.
                holder.warningContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutListener.showDrugWarnings(drug, isOlderThan65, position);
                        Log.d(TAG, "onClick: understood");
                    }
                });

            } else {
                // An understood warning stays tappable, opening the same warning display through
                // the listener.
                holder.warningUnderstoodContainer.setVisibility(View.VISIBLE);
                holder.warningContainer.setVisibility(View.GONE);
                holder.warningUnderstoodContainer.setClickable(true);
                holder.warningUnderstoodContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutListener.showDrugWarnings(drug, isOlderThan65,position);
                    }
                });
            }
            // True means one of the two warning containers is visible, which the binder feeds into
            // the annotation container's visibility.
            return true;
        } else {
            // Clearing both listeners matters because holders are recycled: without this, a row
            // for a drug with no warning could keep an earlier drug's handler.
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.GONE);
            holder.warningUnderstoodContainer.setOnClickListener(null);
            holder.warningContainer.setOnClickListener(null);
            return false;
        }
    }


    /** Returns the whether or not a interaction should be displayed for a medication */
    private boolean handleInteraction(final BaseViewHolder holder, final Drug drug, final DeduplicatedMedication deduplicatedMedication, final int position) {
        // Interactions are checked against the deduplicated entry rather than the Drug, while
        // whether they have been understood is checked against the Drug.
        boolean drugHasInteractions = api.getDrugApi().hasDrugInteraction(deduplicatedMedication);
        if (drugHasInteractions) {
            // Same layout rule as for warnings: the unacknowledged and understood containers are
            // never visible together, and the hidden one is set to GONE.
            if (!api.hasInteractionBeenUnderstood(drug)) {
                holder.interactionUnderstoodContainer.setVisibility(View.GONE);
                holder.interactionContainer.setVisibility(View.VISIBLE);
                holder.interactionContainer.setClickable(true);
                // Both branches call showDrugInteractions with the same arguments; only the
                // visible container differs.
                holder.interactionContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutListener.showDrugInteractions(drug, deduplicatedMedication, position);
                        Log.d(TAG, "onClick: understood");
                    }
                });

            } else {
                holder.interactionContainer.setVisibility(View.GONE);
                holder.interactionUnderstoodContainer.setVisibility(View.VISIBLE);
                holder.interactionUnderstoodContainer.setClickable(true);
                holder.interactionUnderstoodContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutListener.showDrugInteractions(drug, deduplicatedMedication, position);
                        Log.d(TAG, "onClick: understood");
                    }
                });
            }
            // True means one of the interaction containers is visible, so the binder keeps the
            // annotation area shown.
            return true;
        } else {
            // With no interaction, both containers collapse and lose their listeners so a recycled
            // holder keeps neither a stale icon nor a stale click handler.
            holder.interactionUnderstoodContainer.setVisibility(View.GONE);
            holder.interactionContainer.setVisibility(View.GONE);
            holder.interactionUnderstoodContainer.setOnClickListener(null);
            holder.interactionContainer.setOnClickListener(null);
            return false;
        }
    }


    /** Binds the va view holder with data
     *  @param holder is the view holder to be bound
     *  @param medication is the model to be bound to the view holder
     */
    private void bindVa(VaViewHolder holder, int position, final VaMedication medication, final DeduplicatedMedication deduplicatedMedication) {

        // show if entry is private
        boolean isShowing = false;
        // The private icon shows for any non-null value other than HMContext.FALSE (ignoring
        // case); null or HMContext.FALSE hides it with INVISIBLE, which keeps its space in the
        // row.
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        // The lookup key combines the medication's code, coding standard and hash; the Drug
        // returned is used directly for the warning, interaction and name steps below.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        // Warning runs before interaction, and both set their containers' visibility, so the
        // adjustment further down can override what handleWarning left.
        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);

        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        // An alert shows if any of three holds: inError is set and not HMContext.FALSE, inUse is
        // set and not HMContext.TRUE, or hasSideEffects is set and not HMContext.FALSE. For
        // example inError null, inUse equal to HMContext.TRUE and hasSideEffects equal to
        // HMContext.FALSE gives noAlert true; changing inUse to HMContext.FALSE flips it to false.
        // The single & evaluates all three terms, which gives the same result here because none
        // has side effects.
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }

        // When only an interaction shows, the warning slot is set INVISIBLE instead of the GONE
        // handleWarning left, so it still takes up its space in the row layout while nothing is
        // drawn there.
        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        // The annotation container is collapsed only when no private flag, alert, warning or
        // interaction applies to the row.
        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        // A new listener replaces the previous one on each bind; it reports the position captured
        // now, which stays the same if rows later shift without a rebind.
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutListener.onRowClicked(medication, deduplicatedMedication, position);
            }
        });

        // Fallback order is proprietary name, then US drug name, then the drug's code, using null
        // checks only, so an empty proprietary name is still shown as an empty name.
        if (drug.getProprietaryName() == null) {
            if (drug.getUsDrugName() == null) {
                holder.name.setText(drug.getCode());
            } else {
                holder.name.setText(drug.getUsDrugName());
            }
        } else {
            holder.name.setText(drug.getProprietaryName());
        }
    }

    /** Binds the epic view holder with data
     *  @param  holder is view holder of the row
     *  @param  position is the position of this row
     *  @param  medication is the model to be bound to the view holder
     */
    private void bindEpic(EpicViewHolder holder, int position, final EpicMedication medication, final DeduplicatedMedication deduplicatedMedication) {
        // show if entry is private
        boolean isShowing = false;
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        if (medication.getCode().equals("153823") || medication.getName().equals("153823")) {
            Log.d("tag", "true");
        }

        // Same lookup key as the other record-based binders: code, standard and hash of this
        // medication.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);

        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                    && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }


        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        // Any one of the private flag, alert, warning or interaction keeps the annotation
        // container visible.
        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position passed on click is the one given to this bind call, not read from
                // the holder at tap time.
                layoutListener.onRowClicked(medication, deduplicatedMedication, position);
            }
        });

        // TextUtils.isEmpty treats both null and "" as missing, and a last fallback uses the
        // medication's own code when the Drug has none. For example, a proprietary name of "" with
        // a US drug name set shows the US drug name.
        if (TextUtils.isEmpty(drug.getProprietaryName())) {
            if (TextUtils.isEmpty(drug.getUsDrugName())) {
                if (TextUtils.isEmpty(drug.getCode())) {
                    holder.name.setText(medication.getCode());
                } else {
                    holder.name.setText(drug.getCode());
                }
            } else {
                holder.name.setText(drug.getUsDrugName());
            }
        } else {
            holder.name.setText(drug.getProprietaryName());
        }

    }

    /** Binds the humana view holder with data
     * @param holder is the view holder to be bound
     * @param medication is the model to be bound to the view holder
     */
    private void bindHumana(HumanaViewHolder holder, int position, final HumanaMedication medication, final DeduplicatedMedication deduplicatedMedication) {
        // show if entry is private
        boolean isShowing = false;
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        // The returned Drug is used without a null check for the warning, interaction and name
        // steps.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);

        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        // Same alert rule as the other binders: an inError value equal to HMContext.FALSE or null
        // counts as no error, while inUse counts as fine only when null or equal to
        // HMContext.TRUE.
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }


        // The INVISIBLE warning slot keeps the row's icon layout the same whether or not a warning
        // exists, as long as an interaction shows.
        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutListener.onRowClicked(medication, deduplicatedMedication, position);
            }
        });

        // Four-step fallback: proprietary name, US drug name, the drug's code, then the
        // medication's code, each skipped when null or empty.
        if (TextUtils.isEmpty(drug.getProprietaryName())) {
            if (TextUtils.isEmpty(drug.getUsDrugName())) {
                if (TextUtils.isEmpty(drug.getCode())) {
                    holder.name.setText(medication.getCode());
                } else {
                    holder.name.setText(drug.getCode());
                }
            } else {
                holder.name.setText(drug.getUsDrugName());
            }
        } else {
            holder.name.setText(drug.getProprietaryName());
        }

    }

    /** Binds the united healthcare view holder with data
     * @param holder is the view holder to be bound
     * @param medication is the model to be bound to the view holder
     */
    private void bindUnitedHealthcare(UnitedHealthcareViewHolder holder, int position, final UnitedHealthcareMedication medication, final DeduplicatedMedication deduplicatedMedication) {
        // show if entry is private
        boolean isShowing = false;
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        // Lookup key built from this record's code, standard and hash.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);

        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        // noAlert is true only when none of the three alert conditions holds; a missing field
        // never raises an alert by itself.
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }


        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        // The row tap passes the record, its deduplicated entry and the position from this bind
        // call to the layout listener.
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutListener.onRowClicked(medication, deduplicatedMedication, position);
            }
        });

        // Empty strings fall through to the next name source here, ending with the medication's
        // own code if the Drug has no code.
        if (TextUtils.isEmpty(drug.getProprietaryName())) {
            if (TextUtils.isEmpty(drug.getUsDrugName())) {
                if (TextUtils.isEmpty(drug.getCode())) {
                    holder.name.setText(medication.getCode());
                } else {
                    holder.name.setText(drug.getCode());
                }
            } else {
                holder.name.setText(drug.getUsDrugName());
            }
        } else {
            holder.name.setText(drug.getProprietaryName());
        }

    }

    /** Binds the tricare view holder with data
     *  @param holder is the view holder to be bound
     *  @param medication is the model to be bound to the view holder
     */
    private void bindTricare(TricareViewHolder holder, int position, final TricareMedication medication, final DeduplicatedMedication deduplicatedMedication) {
        // show if entry is private
        boolean isShowing = false;
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        // The Drug found here drives the warning and interaction icons and the displayed name.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);

        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        // With inError equal to HMContext.FALSE, inUse null and hasSideEffects set to any value
        // other than HMContext.FALSE, the third term raises the alert and alertIv becomes visible.
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }


        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the binders that capture position, this one reads getAdapterPosition when
                // tapped, so it reports the row's current place; it is RecyclerView.NO_POSITION
                // (-1) if the holder is no longer tied to a position.
                layoutListener.onRowClicked(medication, deduplicatedMedication, holder.getAdapterPosition());
            }
        });

        // Null-only fallback: proprietary name, then US drug name, then the drug's code; an empty
        // string is displayed as it is.
        if (drug.getProprietaryName() == null) {
            if (drug.getUsDrugName() == null) {
                holder.name.setText(drug.getCode());
            } else {
                holder.name.setText(drug.getUsDrugName());
            }
        } else {
            holder.name.setText(drug.getProprietaryName());
        }
    }
    /** Binds the medicare view holder with data
     * @param holder is the view holder to be bound
     * @param medication is the model to be bound to the view holder
     */
    private void bindMedicare(MedicareViewHolder holder, int position, final MedicareMedication medication, final DeduplicatedMedication deduplicatedMedication) {
        // show if entry is private
        boolean isShowing = false;
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        // The Drug found here also provides the row's display name below.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);

        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        // Same three-part alert rule as the other binders; only alertIv and the annotation flag
        // depend on its result.
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }


        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the holder at tap time rather than captured at bind
                // time.
                layoutListener.onRowClicked(medication, deduplicatedMedication, holder.getAdapterPosition());
            }
        });
        // This row type uses the Drug's single getDrugName value with no fallback chain.
        holder.name.setText(drug.getDrugName());

    }

    /** Binds the health partners view holder with data
     * @param holder is the view holder to be bound
     * @param medication is the model to be bound to the view holder
     */
    private void bindHealthPartners(HpViewHolder holder, int position, final HealthPartnersMedication medication, final DeduplicatedMedication deduplicatedMedication) {
        // show if entry is private
        boolean isShowing = false;
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        // Lookup by this record's code, standard and hash, as for every other binder except the
        // self-entered one.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);

        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        // An inUse value that is set but not equal to HMContext.TRUE is enough on its own to show
        // the alert icon.
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }


        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutListener.onRowClicked(medication, deduplicatedMedication, holder.getAdapterPosition());
            }
        });
        // The name comes straight from getDrugName, so whatever it returns for this drug is what
        // the row shows.
        holder.name.setText(drug.getDrugName());
    }

    /** Binds the caresource view holder with data
     *  @param holder is the view holder to be bound
     *  @param medication is the model to be bound to the view holder
     */
    private void bindCareSource(CareSourceViewHolder holder, int position, final CareSourceMedication medication, final DeduplicatedMedication deduplicatedMedication) {
        // show if entry is private
        boolean isShowing = false;
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        // The Drug record drives the warning, interaction and name display for this row.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);

        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        // noAlert stays true when all three fields are null, so records without these fields show
        // no alert icon.
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }


        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutListener.onRowClicked(medication, deduplicatedMedication, holder.getAdapterPosition());
            }
        });
        // Displays getDrugName directly, with no fallback to other name fields.
        holder.name.setText(drug.getDrugName());
    }

    /** Binds the VA Lighthouse view holder with data
     *  @param holder is the view holder to be bound
     *  @param medication is the model to be bound to the view holder
     */
    private void bindVaLighthouse(VaLighthouseViewHolder holder, int position, final VaLighthouseMedication medication, final DeduplicatedMedication deduplicatedMedication) {
        // show if entry is private
        boolean isShowing = false;
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        // Keyed on code, standard and hash of this record.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);

        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        // Alert rule as elsewhere: inError or hasSideEffects set to anything but HMContext.FALSE,
        // or inUse set to anything but HMContext.TRUE, shows the alert.
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }


        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the holder's current adapter position when tapped, which can be -1 if
                // the row was removed before the click is handled.
                layoutListener.onRowClicked(medication, deduplicatedMedication, holder.getAdapterPosition());
            }
        });


        // Proprietary name first, then US drug name, then the drug's code, checking only for null.
        if (drug.getProprietaryName() == null) {
            if (drug.getUsDrugName() == null) {
                holder.name.setText(drug.getCode());
            } else {
                holder.name.setText(drug.getUsDrugName());
            }
        } else {
            holder.name.setText(drug.getProprietaryName());
        }
    }


    /** Binds the self-entered view holder with data
     * @param holder is the view holder to be bound
     * @param medication is the model to be bound to the view holder
     */
    private void bindSelfEntered(SelfEnteredViewHolder holder, int position, final SelfEnteredMedication medication, final DeduplicatedMedication deduplicatedMedication) {
        // show if entry is private
        boolean isShowing = false;
        String privateState = medication.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
            isShowing = true;
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        // Debug log of the code and hash used for the lookup below.
        Log.d(TAG, "bindSelfEntered: medication code = " + medication.getCode() + ", hash = " + medication.getHash());

        // Self-entered records are looked up with an HxDrug built from code and standard only,
        // without the hash the other binders pass, and this is the only binder that handles a null
        // result.
        Drug drug = api.getDrugApi().findDrug(new HxDrug(medication.getCode(), medication.getStandard()));

        // When no drug is found, the row shows only the medication code and the private icon.
        // Warning, interaction and alert icons and the click handler are cleared. The row colour
        // is still set by onBindViewHolder.
        if (drug == null) {
            holder.warningContainer.setVisibility(View.GONE);
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.interactionContainer.setVisibility(View.GONE);
            holder.interactionUnderstoodContainer.setVisibility(View.GONE);
            holder.alertIv.setVisibility(View.INVISIBLE);
            // In the no-drug path only the private flag can keep the annotation container visible.
            checkForIconVisibility(holder, isShowing);
            holder.dataContainer.setOnClickListener(null);
            holder.name.setText(medication.getCode());
            return;
        }

        // From here on the drug is known to be non-null, and the steps match the other binders.
        boolean isShowingWarning = handleWarning(holder, drug, position);
        boolean isShowingInteraction = handleInteraction(holder, drug, deduplicatedMedication, position);


        // show if there is alert
        String inError = medication.getInError();
        String inUse = medication.getInUse();
        String hasSideEffects = medication.getHasSideEffects();
        // inUse must be null or equal to HMContext.TRUE for the row to stay alert-free, while the
        // other two must be null or equal to HMContext.FALSE.
        boolean noAlert = !(inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString()))
                & !(inUse != null && !HMContext.TRUE.equalsIgnoreCase(inUse.toString()))
                & !(hasSideEffects != null
                && !HMContext.FALSE.equalsIgnoreCase(hasSideEffects.toString()));
        if (noAlert) { // either not specified or false
            holder.alertIv.setVisibility(View.INVISIBLE);
        } else {
            isShowing = true;
            holder.alertIv.setVisibility(View.VISIBLE);
        }


        if (isShowingInteraction && !isShowingWarning) {
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setVisibility(View.INVISIBLE);
        }

        // Any of the private flag, alert, warning or interaction keeps the annotation container
        // visible.
        checkForIconVisibility(holder, isShowing || isShowingInteraction || isShowingWarning);

        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's current adapter position at tap time.
                layoutListener.onRowClicked(medication, deduplicatedMedication, holder.getAdapterPosition());
            }
        });

        // Null checks only: proprietary name, then US drug name, then the drug's code.
        if (drug.getProprietaryName() == null) {
            if (drug.getUsDrugName() == null) {
                holder.name.setText(drug.getCode());
            } else {
                holder.name.setText(drug.getUsDrugName());
            }
        } else {
            holder.name.setText(drug.getProprietaryName());
        }
    }

    /** Shows or hides the annotation container of the row */
    private void checkForIconVisibility(BaseViewHolder holder, boolean isShowing) {
        // GONE, not INVISIBLE, so a row with nothing to annotate gives the container's space back
        // to the rest of the row.
        if (isShowing) {
            holder.annotationContainer.setVisibility(View.VISIBLE);
        } else {
            holder.annotationContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The returned ordinal is what onCreateViewHolder and onBindViewHolder compare against, so
        // these ten types must match the branches there.
        if (deduplicatedMedications.get(position).getType() == Api.ModelType.MEDICARE) {
            return Api.ModelType.MEDICARE.ordinal();
        } else if (deduplicatedMedications.get(position).getType() == Api.ModelType.SELF_ENTERED) {
            return Api.ModelType.SELF_ENTERED.ordinal();
        } else if (deduplicatedMedications.get(position).getType() == Api.ModelType.VA) {
            return Api.ModelType.VA.ordinal();
        } else if (deduplicatedMedications.get(position).getType() == Api.ModelType.HEALTH_PARTNERS) {
            return Api.ModelType.HEALTH_PARTNERS.ordinal();
        } else if (deduplicatedMedications.get(position).getType() == Api.ModelType.EPIC) {
            return Api.ModelType.EPIC.ordinal();
        } else if (deduplicatedMedications.get(position).getType() == Api.ModelType.HUMANA) {
            return Api.ModelType.HUMANA.ordinal();
        } else if (deduplicatedMedications.get(position).getType() == Api.ModelType.UNITED_HEALTHCARE) {
            return Api.ModelType.UNITED_HEALTHCARE.ordinal();
        } else if (deduplicatedMedications.get(position).getType() == Api.ModelType.VA_LIGHTHOUSE) {
            return Api.ModelType.VA_LIGHTHOUSE.ordinal();
        }  else if (deduplicatedMedications.get(position).getType() == Api.ModelType.CARE_SOURCE) {
            return Api.ModelType.CARE_SOURCE.ordinal();
        } else if (deduplicatedMedications.get(position).getType() == Api.ModelType.TRICARE) {
            return Api.ModelType.TRICARE.ordinal();
        } else {
            // Any model type not listed here stops the list with a RuntimeException instead of
            // reaching onCreateViewHolder, which has no layout for it.
            throw new RuntimeException("This type is not implemented");
        }
    }

    @Override
    public int getItemCount() {
        // Covers the state before update has run, when the list is still null; an empty list also
        // gives zero.
        if(deduplicatedMedications == null || deduplicatedMedications.size() == 0){
            return 0;
        }
        return deduplicatedMedications.size();
    }

    /* medicare view holder */
    class MedicareViewHolder extends BaseViewHolder {
        /**
         * Adds the name text and the private and alert icons to the shared row views; the same
         * three lookups appear in every holder class here.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        /**
         * The base constructor runs first, finding the row, data, annotation, warning and
         * interaction views shared by all row types.
         */
        private MedicareViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }


    /* self-entered view holder */
    class SelfEnteredViewHolder extends BaseViewHolder {
        /**
         * Built on the same medicare-style layout as the MEDICARE and HEALTH_PARTNERS holders, so
         * the same view ids resolve.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        private SelfEnteredViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }

    /* tricare view holder */
    class TricareViewHolder extends BaseViewHolder {
        /**
         * Holds the name text and the private and alert icons for its row layout.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        private TricareViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }

    /* united healthcare view holder */
    class UnitedHealthcareViewHolder extends BaseViewHolder {
        /**
         * Looks up the same three view ids in its own row layout.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        private UnitedHealthcareViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }

    /* va view holder */
    class VaViewHolder extends BaseViewHolder {
        /**
         * Holds the three type-specific views for its own row layout.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        private VaViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }

    /* VA Lighthouse view holder */
    class VaLighthouseViewHolder extends BaseViewHolder {
        /**
         * Its view is the only one inflated against the parent in onCreateViewHolder; the lookups
         * are the same as in the other holders.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        private VaLighthouseViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }


    /* caresource provider view holder */
    class CareSourceViewHolder extends BaseViewHolder {
        /**
         * Looks up the name, private and alert views in its own row layout.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        private CareSourceViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }

    /* health partners provider view holder */
    class HpViewHolder extends BaseViewHolder {
        /**
         * Built from the shared medicare-style row layout.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        private HpViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }

    /* epic view holder */
    class EpicViewHolder extends BaseViewHolder {
        /**
         * Looks up the name, private and alert views in its own row layout.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        private EpicViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }

    /* humana view holder */
    class HumanaViewHolder extends BaseViewHolder {
        /**
         * Same three lookups, in its own row layout.
         */
        protected TextView name;
        protected View entryPrivateIv;
        protected View alertIv;

        private HumanaViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            entryPrivateIv = v.findViewById(R.id.entry_private);
            alertIv = v.findViewById(R.id.alert);
        }
    }

    /**
     * Views that highlightRow, handleWarning, handleInteraction and checkForIconVisibility use for
     * every row type; each row layout needs these ids for the lookups to succeed.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder{
        protected ViewGroup row;
        protected View dataContainer;
        protected View annotationContainer;
        protected View interactionContainer;
        protected View interactionUnderstoodContainer;
        protected View warningUnderstoodContainer;
        protected View warningContainer;

        private BaseViewHolder(View v) {
            super(v);
            // The row is cast to ViewGroup, so each layout's R.id.row element must be a ViewGroup
            // or this cast throws ClassCastException.
            row = (ViewGroup) v.findViewById(R.id.row);
            dataContainer = v.findViewById(R.id.data_container);
            annotationContainer = v.findViewById(R.id.annotation_container);
            interactionContainer = v.findViewById(R.id.interaction_container);
            interactionUnderstoodContainer = v.findViewById(R.id.interaction_understood_container);
            warningUnderstoodContainer = v.findViewById(R.id.warning_understood_container);
            warningContainer = v.findViewById(R.id.warning_container);
        }

    }
}
