/*
 * Feeds a RecyclerView of health conditions, one row per deduplicated entry, and binds each row
 * from the full condition record that entry points to. update stores both lists, has parserUtils
 * sort them, and redraws every row. For each row, getItemViewType turns the entry's Api.ModelType
 * into a view type, onCreateViewHolder inflates the matching row layout, and onBindViewHolder
 * finds the record by hash and passes it to a per-type bind method. Each bind method sets the
 * privacy and alert icons, the row label and a click listener that reports to
 * ConditionsLayoutListener; most also run handleWarning. getFilter hands out a
 * CustomConditionsFilter over the same lists, built once.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseCondition;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.CareSourceCondition;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.models.EpicCondition;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HealthPartnersCondition;
import com.valdanix.ibb.models.HumanaCondition;
import com.valdanix.ibb.models.MedicareCondition;
import com.valdanix.ibb.models.SelfEnteredCondition;
import com.valdanix.ibb.models.TricareCondition;
import com.valdanix.ibb.models.UnitedHealthcareCondition;
import com.valdanix.ibb.models.VaCondition;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomConditionsFilter;
import com.valdanix.ibb.summary.listeners.ConditionsLayoutListener;
import com.valdanix.ibb.util.Utils;

import java.util.List;

/**
 * Row positions always index deduplicatedConditions; items is only searched to fetch the record
 * behind a row. Until update supplies the lists, getItemCount reports zero and nothing is bound.
 */
public class ConditionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final String TAG = "ConditionsAdapter";
    private Api api;
    private Utils utils;
    private ConditionsLayoutListener layoutListener;
    /**
     * Full condition records. Rows reach them by hash, not by position, so their order does not
     * have to match the row order.
     */
    private List<Condition> items;
    private LayoutInflater inflater;
    /**
     * One entry per visible row, in row order. Its size is the item count, and each entry's type
     * picks the row's view type.
     */
    private List<DeduplicatedCondition> deduplicatedConditions;
    private Context context;
    private SummaryButton.SummaryButtonListener summaryButtonListener;
    private Resources resources;
    /**
     * Read from api in the constructor and again in each update. In this class it is only passed
     * to the filter when getFilter first builds it.
     */
    private int globalSortValue;
    private Gson gson;
    private MedicareParserUtils parserUtils;
    private boolean isOlderThan65;
    /**
     * Built on the first getFilter call and reused after that.
     */
    private CustomConditionsFilter customConditionsFilter;

    /**
     * Takes the inflater and resources from context and reads the sort value and age flag from api
     * once. No list is set here, so the adapter shows no rows until update is called.
     */
    public ConditionsAdapter(@NonNull Api api, @NonNull Context context, @NonNull Gson gson, @NonNull SummaryButton.SummaryButtonListener summaryButtonListener, @NonNull ConditionsLayoutListener conditionsLayoutListener) {
        this.api = api;
        this.layoutListener = conditionsLayoutListener;
        this.summaryButtonListener = summaryButtonListener;
        inflater = LayoutInflater.from(context);
        utils = new Utils();
        resources = context.getResources();
        globalSortValue = api.getGlobaSortValue();
        parserUtils = new MedicareParserUtils();
        this.context = context;
        this.gson = gson;
        this.isOlderThan65 = api.isOlderThan65();
    }

    /**
     * Removes only the row entry; the record stays in items. This method makes no notify call, so
     * the caller must notify the RecyclerView of the removal at this position to keep its count in
     * step. A position outside the list throws from List.remove.
     */
    public void removeItem(int position) {
        deduplicatedConditions.remove(position);
    }

    /**
     * Keeps the caller's list instances rather than copies, has parserUtils sort them, and rereads
     * the sort value so the field follows api's current value. A filter that getFilter has already
     * built keeps the lists and sort value it was first given.
     */
    public void update(@NonNull List<Condition> items, @NonNull List<DeduplicatedCondition> deduplicatedConditions) {
        this.items = items;
        this.deduplicatedConditions = deduplicatedConditions;
        parserUtils.sortCondition(this.items);
        globalSortValue = api.getGlobaSortValue();
        parserUtils.sortDeduplicatedConditions(deduplicatedConditions);
        // Rebinds every visible row, because both the length and the order of the lists may have
        // changed.
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {

        // The filter is created on the first call with whatever lists are held at that moment. If
        // update has not run yet, both lists are still null.
        if (customConditionsFilter == null) {
            customConditionsFilter = new CustomConditionsFilter(items, deduplicatedConditions, this, globalSortValue);
        }

        return customConditionsFilter;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Api.ModelType.MEDICARE.ordinal()) {
            return new MedicareViewHolder(inflater.inflate(R.layout.summary_button_medicare_conditions_row, parent, false));
        }
        if (viewType == Api.ModelType.HEALTH_PARTNERS.ordinal()) {
            HealthPartnersViewHolder healthPartnerViewHolder = new HealthPartnersViewHolder(inflater.inflate(R.layout.summary_button_health_partners_conditions_row, parent, false));
            return healthPartnerViewHolder;
        }
        if (viewType == Api.ModelType.UNITED_HEALTHCARE.ordinal()) {
            UnitedHealthcareViewHolder unitedHealthcareViewHolder = new UnitedHealthcareViewHolder(inflater.inflate(R.layout.summary_button_united_healthcare_conditions_row, parent, false));
            return unitedHealthcareViewHolder;
        }
        if (viewType == Api.ModelType.CARE_SOURCE.ordinal()) {
            CareSourceViewHolder careSourceViewHolder = new CareSourceViewHolder(inflater.inflate(R.layout.summary_button_care_source_conditions_row, parent, false));
            return careSourceViewHolder;
        }
        if (viewType == Api.ModelType.SELF_ENTERED.ordinal()) {
            // Self-entered rows reuse the conditions row layout of the first branch but get their
            // own holder class.
            return new SelfEnteredViewHolder(inflater.inflate(R.layout.summary_button_medicare_conditions_row, parent, false));
        }
        if (viewType == Api.ModelType.VA.ordinal()) {
            return new VaViewHolder(inflater.inflate(R.layout.summary_button_va_conditions_row, parent, false));
        }
        if (viewType == Api.ModelType.EPIC.ordinal()) {
            return new EpicViewHolder(inflater.inflate(R.layout.summary_button_epic_conditions_row, parent, false));
        }
        if (viewType == Api.ModelType.HUMANA.ordinal()) {
            return new HumanaViewHolder(inflater.inflate(R.layout.summary_button_humana_conditions_row, parent, false));
        }
        if (viewType == Api.ModelType.VA_LIGHTHOUSE.ordinal()) {
            return new VaLighthouseViewHolder(inflater.inflate(R.layout.summary_button_va_lighthouse_conditions_row, parent, false));
        }
        if (viewType == Api.ModelType.TRICARE.ordinal()) {
            return new TricareViewHolder(inflater.inflate(R.layout.summary_button_tricare_conditions_row, parent, false));
        }
        // getItemViewType throws for every other type, so this return is reached only if the two
        // type mappings stop matching.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // position indexes the deduplicated list. The record is then found by a linear indexOf,
        // which compares each element of items with a HashCondition built from this entry's hash,
        // using equals.
        DeduplicatedCondition currentDeduplicatedEntry = deduplicatedConditions.get(position);
        int itemIndex = items.indexOf(new HashCondition(currentDeduplicatedEntry.getHash()));
        // With no match, the method returns before touching any view, listener or background
        // colour.
        if (itemIndex == -1) {
            // No matching condition in the item list
            return;
        }
        Condition condition = items.get(itemIndex);
        // Each cast to a concrete record class assumes that the record found by hash has the same
        // model type as the entry. If they differ, the cast throws ClassCastException.
        if (viewHolder.getItemViewType() == Api.ModelType.MEDICARE.ordinal()) {
            MedicareViewHolder holder = (MedicareViewHolder) viewHolder;
            MedicareCondition medicareCondition = (MedicareCondition) condition;
            bindMedicare(holder, position, medicareCondition, currentDeduplicatedEntry);
        } else if (viewHolder.getItemViewType() == Api.ModelType.VA.ordinal()) {
            VaViewHolder holder = (VaViewHolder) viewHolder;
            VaCondition vaCondition = (VaCondition) condition;
            bindVa(holder, position, vaCondition, currentDeduplicatedEntry);
        }else if (viewHolder.getItemViewType() == Api.ModelType.VA_LIGHTHOUSE.ordinal()) {
            VaLighthouseViewHolder holder = (VaLighthouseViewHolder) viewHolder;
            VaLighthouseCondition vaLighthouseCondition = (VaLighthouseCondition) condition;
            bindVaLighthouse(holder, position, vaLighthouseCondition, currentDeduplicatedEntry);
        } else if (viewHolder.getItemViewType() == Api.ModelType.EPIC.ordinal()) {
            EpicViewHolder holder = (EpicViewHolder) viewHolder;
            EpicCondition epicCondition = (EpicCondition) condition;
            bindEpic(holder, position, epicCondition, currentDeduplicatedEntry);
        } else if (viewHolder.getItemViewType() == Api.ModelType.HUMANA.ordinal()) {
            HumanaViewHolder holder = (HumanaViewHolder) viewHolder;
            HumanaCondition humanaCondition = (HumanaCondition) condition;
            bindHumana(holder, position, humanaCondition, currentDeduplicatedEntry);
        } else if (viewHolder.getItemViewType() == Api.ModelType.UNITED_HEALTHCARE.ordinal()) {
            UnitedHealthcareViewHolder holder = (UnitedHealthcareViewHolder) viewHolder;
            UnitedHealthcareCondition unitedHealthcareCondition = (UnitedHealthcareCondition) condition;
            bindUnitedHealthcare(holder, position, unitedHealthcareCondition, currentDeduplicatedEntry);
        } else if (viewHolder.getItemViewType() == Api.ModelType.HEALTH_PARTNERS.ordinal()) {
            HealthPartnersViewHolder holder = (HealthPartnersViewHolder) viewHolder;
            HealthPartnersCondition healthPartnersCondition = (HealthPartnersCondition) condition;
            bindHealthPartners(holder, position, healthPartnersCondition, currentDeduplicatedEntry);
        } else if (viewHolder.getItemViewType() == Api.ModelType.TRICARE.ordinal()) {
                TricareViewHolder holder = (TricareViewHolder) viewHolder;
                TricareCondition tricareCondition = (TricareCondition) condition;
                bindTricare(holder, position, tricareCondition, currentDeduplicatedEntry);
        } else if (viewHolder.getItemViewType() == Api.ModelType.CARE_SOURCE.ordinal()) {
            CareSourceViewHolder holder = (CareSourceViewHolder) viewHolder;
            CareSourceCondition careSourceCondition = (CareSourceCondition) condition;
            bindCareSource(holder, position, careSourceCondition, currentDeduplicatedEntry);
        } else if (viewHolder.getItemViewType() == Api.ModelType.SELF_ENTERED.ordinal()) {
            SelfEnteredViewHolder holder = (SelfEnteredViewHolder) viewHolder;
            SelfEnteredCondition selfEnteredCondition = (SelfEnteredCondition) condition;
            bindSelfEntered(holder, position, selfEnteredCondition, currentDeduplicatedEntry);
        }
        // Positions are zero-based, so position 0 (the first row) takes the odd-row colour,
        // position 1 the even-row colour, position 2 the odd-row colour again, and so on.
        if (position%2 == 0) {
            ((BaseViewHolder)viewHolder).row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_conditions));
        } else {
            ((BaseViewHolder)viewHolder).row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_conditions));
        }
    }

    /**
     * When the conditions API reports a common-condition warning for this catalog entry, shows
     * exactly one of two warning containers: the understood container if api has it marked as
     * understood, otherwise the plain warning container. The visible container is made clickable
     * and opens the warnings for this entry and position through layoutListener. The hidden
     * container loses its listener and clickability, which matters because holders are recycled
     * across rows. Returns true whenever a warning exists, in either state, so the caller can show
     * the annotation container.
     */
    private boolean handleWarning(BaseViewHolder holder, final ConditionsProcedures conditionsProcedures, final int position) {
        boolean annotationVisible = false;
        // conditionsProcedures is passed through as given, including null when the code has no
        // catalog entry.
        if (api.getConditionsApi().hasCommonConditionWarning(conditionsProcedures)) {
            if (api.hasBeenUnderstood(conditionsProcedures)) {
                holder.warningContainer.setVisibility(View.GONE);
                holder.warningContainer.setOnClickListener(null);
                holder.warningContainer.setClickable(false);
                holder.warningUnderstoodContainer.setClickable(true);
                holder.warningUnderstoodContainer.setVisibility(View.VISIBLE);
                holder.warningUnderstoodContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layoutListener.showConditionWarnings(conditionsProcedures, position);

                    }
                });
            } else {
                holder.warningUnderstoodContainer.setOnClickListener(null);
                holder.warningUnderstoodContainer.setVisibility(View.GONE);
                holder.warningUnderstoodContainer.setClickable(false);
                holder.warningContainer.setClickable(true);
                holder.warningContainer.setVisibility(View.VISIBLE);
                holder.warningContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layoutListener.showConditionWarnings(conditionsProcedures, position);
                        Log.d(TAG, "onClick: understood");
                    }
                });
            }
            // The annotation container is needed for both warning states, understood or not.
            annotationVisible = true;
        } else {
            // With no warning, both containers are hidden and disarmed, so a holder recycled from
            // a warned row shows nothing and ignores taps.
            holder.warningContainer.setVisibility(View.GONE);
            holder.warningUnderstoodContainer.setVisibility(View.GONE);
            holder.warningContainer.setOnClickListener(null);
            holder.warningContainer.setClickable(false);
            holder.warningUnderstoodContainer.setOnClickListener(null);
            holder.warningUnderstoodContainer.setClickable(false);
        }
        return annotationVisible;
    }

    /**
     * Labels the row with the catalog display text for the condition code, falling back to the raw
     * code. The privacy flag, the alert flag and the warning can each turn on the annotation
     * container.
     */
    private void bindMedicare(MedicareViewHolder holder, int position, final MedicareCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;
        // Catalog lookup by code. It can be null, which the label step checks for.
        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());
        String privateState = condition.getPrivateState();
        // Any non-null private state other than HMContext.FALSE (compared ignoring case) marks the
        // entry private; null or that value hides the icon. INVISIBLE, unlike GONE, keeps the
        // icon's space in the row.
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        // The alert shows when inError is non-null and it is not the case that inError equals
        // HMContext.FALSE while conditionPresent is null or HMContext.TRUE. Traces: inError FALSE
        // with conditionPresent null hides it; inError FALSE with conditionPresent FALSE shows it;
        // inError TRUE shows it whatever conditionPresent is; inError null hides it. The single &
        // evaluates both operands, and each operand does its own null check.
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        // handleWarning sits on the left of || so it runs on every bind. If the operands were
        // swapped, a true annotationVisible would skip the call and leave the warning containers
        // as an earlier row set them.
        annotationVisible = handleWarning(holder, conditionsProcedures, position) || annotationVisible;

        // Must come after every flag step, because it reads their combined result.
        checkForIconVisibility(holder, annotationVisible);
        // getAdapterPosition is read at click time, so the listener reports the row's current
        // position even after inserts or removals above it. During a pending layout change it can
        // return RecyclerView.NO_POSITION.
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(condition, deduplicatedCondition, holder.getAdapterPosition());
            }
        });

        // The label is the catalog display text when it is present and non-empty, otherwise the
        // code itself.
        if (conditionsProcedures != null && !TextUtils.isEmpty(conditionsProcedures.getDisplayText())) {
            holder.name.setText(conditionsProcedures.getDisplayText());
        } else {
            holder.name.setText(condition.getCode());
        }
    }

    /**
     * Same steps as the first bind method: catalog lookup, all three flag sources, the
     * current-position click, and display text falling back to the code.
     */
    private void bindHealthPartners(HealthPartnersViewHolder holder, int position, final HealthPartnersCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;
        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());
        String privateState = condition.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        annotationVisible = handleWarning(holder, conditionsProcedures, position) || annotationVisible;

        checkForIconVisibility(holder, annotationVisible);
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(condition, deduplicatedCondition, holder.getAdapterPosition());
            }
        });

        if (conditionsProcedures != null && !TextUtils.isEmpty(conditionsProcedures.getDisplayText())) {
            holder.name.setText(conditionsProcedures.getDisplayText());
        } else {
            holder.name.setText(condition.getCode());
        }
    }

    /**
     * No catalog lookup and no handleWarning call here, so only the private and alert flags can
     * show the annotation container. The warning containers keep whatever state the row layout
     * gives them, since this method never sets them.
     */
    private void bindCareSource(CareSourceViewHolder holder, int position, final CareSourceCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;
        String privateState = condition.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, annotationVisible);
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(condition, deduplicatedCondition, holder.getAdapterPosition());
            }
        });

        // The row label is the condition's own name.
        if (!TextUtils.isEmpty(condition.getName())) {
            holder.name.setText(condition.getName());
        } else {
            holder.name.setText(condition.getName());
        }
    }

    /**
     * Same catalog-text-else-code labelling and full set of flags as the first bind method, whose
     * row layout this type shares.
     */
    private void bindSelfEntered(SelfEnteredViewHolder holder, int position, final SelfEnteredCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;
        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());
        String privateState = condition.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        annotationVisible = handleWarning(holder, conditionsProcedures, position) || annotationVisible;

        checkForIconVisibility(holder, annotationVisible);
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(condition, deduplicatedCondition, holder.getAdapterPosition());
            }
        });

        if (conditionsProcedures != null && !TextUtils.isEmpty(conditionsProcedures.getDisplayText())) {
            holder.name.setText(conditionsProcedures.getDisplayText());
        } else {
            holder.name.setText(condition.getCode());
        }
    }

    /**
     * Matches the code-labelled bind methods, except that the label falls back to the condition's
     * name instead of its code. A missing catalog entry is logged with the code and its coding
     * standard.
     */
    private void bindVa(VaViewHolder holder, int position, final VaCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;
        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());
        if (conditionsProcedures == null) {
            // Debug log only. The bind carries on with the null lookup, and the label step falls
            // back to the name.
            Log.d(TAG, "conditionsProcedures is null for condition.getCOde()" + condition.getCode() + ", std=" + condition.getStandard().name());
        }
        String privateState = condition.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        annotationVisible = handleWarning(holder, conditionsProcedures, position) || annotationVisible;

        checkForIconVisibility(holder, annotationVisible);
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(condition, deduplicatedCondition, holder.getAdapterPosition());
            }
        });

        if (conditionsProcedures != null && !TextUtils.isEmpty(conditionsProcedures.getDisplayText())) {
            holder.name.setText(conditionsProcedures.getDisplayText());
        } else {
            holder.name.setText(condition.getName());
        }
    }

    /**
     * The label order differs from the other bind methods: the condition's own name first, then
     * the catalog display text, then the name as it is. The click listener reports the position
     * captured at bind time rather than the current adapter position.
     */
    private void bindVaLighthouse(final VaLighthouseViewHolder holder, int position,
                                  final VaLighthouseCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;
        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());
        if (conditionsProcedures == null) {
            Log.d(TAG, "conditionsProcedures is null for condition.getCOde()" + condition.getCode() + ", std=" + condition.getStandard().name());
        }
        String privateState = condition.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        annotationVisible = handleWarning(holder, conditionsProcedures, position) || annotationVisible;

        checkForIconVisibility(holder, annotationVisible);
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the bind-time parameter, captured because it is effectively final.
                layoutListener.onRowClicked(condition, deduplicatedCondition, position);
            }
        });

        if (!TextUtils.isEmpty(condition.getName())) {
            holder.name.setText(condition.getName());
        } else if (conditionsProcedures != null && !TextUtils.isEmpty(conditionsProcedures.getDisplayText())) {
            holder.name.setText(conditionsProcedures.getDisplayText());
        } else {
            holder.name.setText(condition.getName());
        }
    }

    /**
     * Looks up the catalog entry for logging and the warning only; the label is always the
     * condition's name. Clicks report the bind-time position.
     */
    private void bindEpic(EpicViewHolder holder, int position, final EpicCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;
        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());
        if (conditionsProcedures == null) {
            Log.d(TAG, "conditionsProcedures is null for condition.getCOde()" + condition.getCode() + ", std=" + condition.getStandard().name());
        }
        String privateState = condition.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        annotationVisible = handleWarning(holder, conditionsProcedures, position) || annotationVisible;

        checkForIconVisibility(holder, annotationVisible);
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(condition, deduplicatedCondition, position);
            }
        });

        if (!TextUtils.isEmpty(condition.getName())) {
            holder.name.setText(condition.getName());
        } else {
            holder.name.setText(condition.getName());
        }
    }

    /**
     * The catalog display text becomes the label whenever it is non-null, even if it is empty;
     * otherwise the condition's name is used. Clicks report the current adapter position.
     */
    private void bindTricare(final TricareViewHolder holder, int position,
                             final TricareCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;
        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());
        String privateState = condition.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        annotationVisible = handleWarning(holder, conditionsProcedures, position) || annotationVisible;

        checkForIconVisibility(holder, annotationVisible);
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(condition, deduplicatedCondition, holder.getAdapterPosition());
            }
        });

        if (conditionsProcedures != null && conditionsProcedures.getDisplayText() != null) {
            holder.name.setText(conditionsProcedures.getDisplayText());
        } else {
            holder.name.setText(condition.getName());
        }
    }

    /**
     * Sets only the private and alert flags: no catalog lookup and no warning handling. The label
     * is the name, and clicks report the bind-time position.
     */
    private void bindHumana(@NonNull final HumanaViewHolder holder, final int position, @NonNull final HumanaCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;

        String privateState = condition.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, annotationVisible);
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(condition, deduplicatedCondition, position);
            }
        });

        if (!TextUtils.isEmpty(condition.getName())) {
            holder.name.setText(condition.getName());
        } else {
            holder.name.setText(condition.getName());
        }
    }

    /**
     * Same flag-only binding as the method above: name as the label, bind-time position on click,
     * and warning containers never touched.
     */
    private void bindUnitedHealthcare(@NonNull final UnitedHealthcareViewHolder holder, final int position, @NonNull final UnitedHealthcareCondition condition, final DeduplicatedCondition deduplicatedCondition) {
        boolean annotationVisible = false;

        String privateState = condition.getPrivateState();
        if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
            annotationVisible = true;
            holder.entryPrivateIv.setVisibility(View.VISIBLE);
        } else {
            holder.entryPrivateIv.setVisibility(View.INVISIBLE);
        }

        String inError = condition.getInError();
        String conditionPresent = condition.getConditionPresent();
        if (inError != null && !(HMContext.FALSE.equalsIgnoreCase(inError.toString()) & (conditionPresent == null || HMContext.TRUE.equalsIgnoreCase(conditionPresent.toString())))) {
            annotationVisible = true;
            holder.alert.setVisibility(View.VISIBLE);
        } else {
            holder.alert.setVisibility(View.INVISIBLE);
        }

        checkForIconVisibility(holder, annotationVisible);
        holder.dataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutListener.onRowClicked(condition, deduplicatedCondition, position);
            }
        });

        if (!TextUtils.isEmpty(condition.getName())) {
            holder.name.setText(condition.getName());
        } else {
            holder.name.setText(condition.getName());
        }
    }

    /**
     * Returns the ordinal of the entry's Api.ModelType, so view type numbers follow the enum's
     * declaration order, and onCreateViewHolder and onBindViewHolder compare against those same
     * ordinals. Any type not listed here throws before a holder is created for it.
     */
    @Override
    public int getItemViewType(int position) {
        if (deduplicatedConditions.get(position).getType() == Api.ModelType.MEDICARE) {
            return Api.ModelType.MEDICARE.ordinal();
        } else if (deduplicatedConditions.get(position).getType() == Api.ModelType.SELF_ENTERED) {
            return Api.ModelType.SELF_ENTERED.ordinal();
        } else if (deduplicatedConditions.get(position).getType() == Api.ModelType.VA) {
            return Api.ModelType.VA.ordinal();
        } else if (deduplicatedConditions.get(position).getType() == Api.ModelType.EPIC) {
            return Api.ModelType.EPIC.ordinal();
        } else if (deduplicatedConditions.get(position).getType() == Api.ModelType.HUMANA) {
            return Api.ModelType.HUMANA.ordinal();
        } else if (deduplicatedConditions.get(position).getType() == Api.ModelType.UNITED_HEALTHCARE) {
            return Api.ModelType.UNITED_HEALTHCARE.ordinal();
        } else if (deduplicatedConditions.get(position).getType() == Api.ModelType.CARE_SOURCE) {
            return Api.ModelType.CARE_SOURCE.ordinal();
        } else if (deduplicatedConditions.get(position).getType() == Api.ModelType.HEALTH_PARTNERS) {
            return Api.ModelType.HEALTH_PARTNERS.ordinal();
        } else if (deduplicatedConditions.get(position).getType() == Api.ModelType.VA_LIGHTHOUSE) {
            return Api.ModelType.VA_LIGHTHOUSE.ordinal();
        } else if (deduplicatedConditions.get(position).getType() == Api.ModelType.TRICARE) {
            return Api.ModelType.TRICARE.ordinal();
        } else {
            throw new RuntimeException("This type is not implemented");
        }
    }

    /**
     * Returns zero while the list is null (that is, before update) or empty, so RecyclerView never
     * asks to bind a row from a missing list.
     */
    @Override
    public int getItemCount() {
        if (deduplicatedConditions != null && deduplicatedConditions.size() != 0) {
            return deduplicatedConditions.size();
        } else {
            return 0;
        }

    }

    /**
     * GONE removes the annotation container's space entirely, unlike the INVISIBLE used for the
     * icons inside it.
     */
    private void checkForIconVisibility(BaseViewHolder holder, boolean annotationVisible) {
        if (annotationVisible) {
            holder.annotationContainer.setVisibility(View.VISIBLE);
        } else {
            holder.annotationContainer.setVisibility(View.GONE);
        }
    }

    public interface Listener {
        void onRowClicked(DiagnosticTest item);
    }

    /**
     * Adds the name label and the private and alert icons to the shared base views. Every
     * type-specific holder repeats these three lookups, so each conditions row layout must define
     * the ids name, entry_private and alert.
     */
    class UnitedHealthcareViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private UnitedHealthcareViewHolder(@NonNull View itemView) {
            super(itemView);
            // The cast requires the view with the name id to be a TextView in the inflated layout.
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    /**
     * Same three lookups as the holder above; the row layout it is inflated from is chosen in
     * onCreateViewHolder.
     */
    class HumanaViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private HumanaViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    class EpicViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private EpicViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    /**
     * The bind method for this holder type reads name, entryPrivateIv and alert, and reaches the
     * warning views through the base class.
     */
    class TricareViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private TricareViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    class VaViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private VaViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    /**
     * Used only by the bind method that puts the record's own name ahead of the catalog text.
     */
    class VaLighthouseViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private VaLighthouseViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    class CareSourceViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private CareSourceViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    class HealthPartnersViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private HealthPartnersViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    /**
     * Inflated from the same layout as the holder at the end of this list, so both find the same
     * ids.
     */
    class SelfEnteredViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private SelfEnteredViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    class MedicareViewHolder extends ConditionsAdapter.BaseViewHolder {
        protected TextView name;
        protected View entryPrivateIv;
        protected View alert;

        private MedicareViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            entryPrivateIv = itemView.findViewById(R.id.entry_private);
            alert = itemView.findViewById(R.id.alert);
        }
    }

    /**
     * Looks up the five views that every row type shares: row for the stripe colour, dataContainer
     * for clicks, annotationContainer for the icon area, and the two warning containers.
     * findViewById returns null for an id the layout does not define, and the bind code would then
     * throw on first use, so every conditions row layout needs all five ids.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        protected View row;
        protected View dataContainer;
        protected View annotationContainer;
        protected View warningUnderstoodContainer;
        protected View warningContainer;

        /**
         * The constructor is private, so only the holder classes nested in this adapter can create
         * it.
         */
        private BaseViewHolder(@NonNull View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.row);
            dataContainer = itemView.findViewById(R.id.data_container);
            annotationContainer = itemView.findViewById(R.id.annotation_container);
            warningUnderstoodContainer = itemView.findViewById(R.id.warning_understood_container);
            warningContainer = itemView.findViewById(R.id.warning_container);
        }
    }
}
