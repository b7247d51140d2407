/*
 * Binds the detail rows of one deduplicated medication: the entry itself at position 0, followed
 * by each of its duplicates. For each row it finds the matching Medication by hash in the list
 * fetched from the API and resolves its drug for a details line. It also maps the prescriber and
 * pharmacy NPI numbers to names through the cached NPI provider list. Containers with no data are
 * hidden. A delete control appears only on self-entered rows past position 0; tapping it removes
 * the row from the adapter's list and reports the deletion to the listener.
 */
package com.valdanix.ibb.summary.medications;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.summary.listeners.MedicationDeleteListener;

import java.util.ArrayList;
import java.util.List;

public class MedicationDetailsAdapter extends RecyclerView.Adapter<MedicationDetailsAdapter.ViewHolder> {

    private static final String TAG = MedicationDetailsAdapter.class.getSimpleName();


    private       List<Medication>                items;
    /**
     * Position 0 holds the parent entry and later positions hold its duplicates; delete clicks
     * remove entries from this list.
     */
    private List<DeduplicatedMedication> parentDeduplicationWithChildren;
    private       LayoutInflater                  inflater;
    private       Api                             api;
    private       boolean                         selfEntered;
    private       MedicationDeleteListener        listener;
    private       List<NpiProvider>               npiList;

    public MedicationDetailsAdapter(Api api, Context context, DeduplicatedMedication deduplicatedMedication, boolean selfEntered, MedicationDeleteListener listener) {
        inflater = LayoutInflater.from(context);
        // Medications and NPI providers are fetched from the API once, here, and reused on every
        // bind.
        items = api.getMedications();
        this.api = api;
        parentDeduplicationWithChildren = buildDeduplicatedList(deduplicatedMedication);
        this.selfEntered = selfEntered;
        this.listener = listener;
        npiList = api.getNpiProviders();
    }

    /**
     * The parent is added first so that position 0 always means the original entry, which the
     * delete-visibility rule relies on.
     */
    private List<DeduplicatedMedication> buildDeduplicatedList(DeduplicatedMedication deduplicatedMedication){
        List<DeduplicatedMedication> list = new ArrayList<>();
        list.add(deduplicatedMedication);
        list.addAll(deduplicatedMedication.getDuplicates());
        return list;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.medications_detail_list_row, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DeduplicatedMedication deduplicatedMedication = parentDeduplicationWithChildren.get(position);
        Log.d(TAG, "onBindViewHolder: ");
        //Find the medication matching this deduplicated entry
        int       index          = items.indexOf(new HashMedication(deduplicatedMedication.getHash()));
        // With no matching medication, every optional section and the delete control are hidden
        // and the click handler is cleared, so a recycled row shows nothing from its previous
        // binding.
        if (index == -1) {
            holder.deleteIv.setOnClickListener(null);
            holder.detailsContainer.setVisibility(View.GONE);
            holder.filledContainer.setVisibility(View.GONE);
            holder.providerContainer.setVisibility(View.GONE);
            holder.pharmacyContainer.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            return;
        }
        final Medication medication = items.get(index);
        // The drug is looked up from the medication's code, standard and hash. It may be null,
        // which hides the details section.
        Drug drug = api.getDrugApi().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

        holder.deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is removed from the backing list first. Then the medication, the entry
                // and the holder's current position go to the listener.
                parentDeduplicationWithChildren.remove(holder.getAdapterPosition());
                listener.onDelete(medication, deduplicatedMedication, holder.getAdapterPosition());
            }
        });

        if (drug != null) {
            // Details are shown for drugs the service found and for the text standards. The text
            // falls back from drug details to US drug name to code, and the section is hidden when
            // all three are empty.
            if (drug.getFound() || drug.getStandard().equals(Api.Standard.text) || drug.getStandard().equals(Api.Standard.use_text)) {
                holder.detailsContainer.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(drug.getDrugDetails()))
                    holder.detailsTv.setText(drug.getDrugDetails());
                else if (!TextUtils.isEmpty(drug.getUsDrugName())) {
                    holder.detailsTv.setText(drug.getUsDrugName());
                } else if (!TextUtils.isEmpty(drug.getCode())) {
                    holder.detailsTv.setText(drug.getCode());
                } else
                    holder.detailsContainer.setVisibility(View.GONE);
            } else {
                holder.detailsContainer.setVisibility(View.GONE);
            }
        } else {
            holder.detailsContainer.setVisibility(View.GONE);
        }

        // Each container is shown when it has data and hidden otherwise, so a recycled row
        // reflects the medication currently bound.
        if (medication.getServicedDate() != null) {
            holder.filledContainer.setVisibility(View.VISIBLE);
            holder.filledTv.setText(medication.getServicedDate());
        } else
            holder.filledContainer.setVisibility(View.GONE);

        //Format provider name
        String           prescribed_by  = null;
        if (medication.getProviderNpi()!=null) {
            // A provider with only the NPI set serves as the search key, so contains and indexOf
            // locate a cached provider through NpiProvider equality.
            NpiProvider provider_npi_tmp = new NpiProvider(null,medication.getProviderNpi(),null,null,null,null,null,null,null,null,null,null,null,null,null);
            NpiProvider prescribed_by_provider = null;
            int in_provider_npi_index = -1;
            // The assignment inside the condition stores the index, or -1 when the NPI is not
            // cached. In that case the provider stays null and the name stays unset.
            if ((in_provider_npi_index = npiList.contains(provider_npi_tmp)?npiList.indexOf(provider_npi_tmp):-1)!=-1)
                prescribed_by_provider = npiList.get(in_provider_npi_index);
            if (prescribed_by_provider!=null)
                prescribed_by = api.getUtils().formatProviderName(prescribed_by_provider.getLegalFirstName(),prescribed_by_provider.getLastName(),prescribed_by_provider.getLegalCredentials());
        }
        //Format store name
        String           store_name     = null;
        if (medication.getFacilityNpi()!=null){
            NpiProvider pharmacy_npi_tmp = new NpiProvider(null,medication.getFacilityNpi(),null,null,null,null,null,null,null,null,null,null,null,null,null);
            NpiProvider pharmacy_provider = null;
            int in_pharmacy_npi_index = -1;
            if ((in_pharmacy_npi_index = npiList.contains(pharmacy_npi_tmp)?npiList.indexOf(pharmacy_npi_tmp):-1)!=-1)
                pharmacy_provider = npiList.get(in_pharmacy_npi_index);
            if (pharmacy_provider!=null)
                store_name = pharmacy_provider.getLegalBusinessName();
        }

        holder.providerContainer.setVisibility(View.VISIBLE);
        // The prescriber line prefers the formatted name and falls back to the raw NPI. It is
        // hidden only when both are empty.
        if (!TextUtils.isEmpty(prescribed_by))
            holder.providerTv.setText(prescribed_by);
        else if (!TextUtils.isEmpty(medication.getProviderNpi()))
            holder.providerTv.setText(medication.getProviderNpi());
        else
            holder.providerContainer.setVisibility(View.GONE);

        holder.pharmacyContainer.setVisibility(View.VISIBLE);
        // Unlike the prescriber line, the pharmacy line has no NPI fallback: without a cached
        // business name it is hidden.
        if (!TextUtils.isEmpty(store_name))
            holder.pharmacyTv.setText(store_name);
        else
            holder.pharmacyContainer.setVisibility(View.GONE);

        // Delete shows only when the adapter was built for self-entered data, this row's type is
        // SELF_ENTERED, and the row is not at position 0, so the parent entry gets no delete
        // control.
        if (selfEntered &&  deduplicatedMedication.getType().equals(Api.ModelType.SELF_ENTERED)) {
            if (holder.getAdapterPosition() == 0) {
                holder.delete.setVisibility(View.GONE);
            } else
                holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.delete.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {

        // Returns 0 for a null or empty list, otherwise its size.
        return parentDeduplicationWithChildren == null || parentDeduplicationWithChildren.size() == 0 ? 0 : parentDeduplicationWithChildren.size();
    }

    /**
     * Caches the row's views once at creation. delete is the view whose visibility is toggled,
     * while deleteIv carries the click listener.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView detailsTv;
        private TextView filledTv;
        private TextView providerTv;
        private TextView pharmacyTv;
        private View     detailsContainer;
        private View     filledContainer;
        private View     providerContainer;
        private View     pharmacyContainer;

        private View delete;
        private View deleteIv;

        private ViewHolder(View itemView) {
            super(itemView);
            detailsTv = itemView.findViewById(R.id.details_tv);
            filledTv = itemView.findViewById(R.id.filled_tv);
            providerTv = itemView.findViewById(R.id.provider_tv);
            pharmacyTv = itemView.findViewById(R.id.pharmacy_tv);
            detailsContainer = itemView.findViewById(R.id.details_container);
            filledContainer = itemView.findViewById(R.id.filled_container);
            providerContainer = itemView.findViewById(R.id.provider_container);
            pharmacyContainer = itemView.findViewById(R.id.pharmacy_container);
            delete = itemView.findViewById(R.id.delete);
            deleteIv = itemView.findViewById(R.id.delete_iv);
        }
    }
}
