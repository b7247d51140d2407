/*
 * Shows drug search results in a RecyclerView, one row per HxDrug with its details text, and
 * passes a tap on a row to the Listener as a Drug. The owner swaps in new results with update,
 * which replaces the list and asks for a full rebind. A null list is shown as empty.
 */
package com.valdanix.ibb.summary.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.valdanix_services.HxDrug;

import java.util.List;

public class DrugAdapter extends RecyclerView.Adapter<DrugAdapter.CustomViewHolder> {

    private static final String TAG = "DrugAdapter";

    private List<HxDrug> drugs;
    private LayoutInflater inflater;
    private Listener listener;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list appear on the next
     * rebind.
     */
    public void update(List<HxDrug> data) {
       drugs = data;
        notifyDataSetChanged();
    }

    public DrugAdapter(Context context, Listener listener, List<HxDrug> drugs) {
        this.drugs = drugs;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public DrugAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.search_drug_recycler_view_row, parent, false);
        return new DrugAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        // The click listener is set again on every bind because holders are recycled. Capturing
        // row here makes a tap report the drug now shown at this position.
        final Drug row = drugs.get(position);
        holder.text.setText(row.getDrugDetails());
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRowClicked(row);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one view type is enough.
        return 0;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can exist before any results arrive.
        return (drugs == null || drugs.size() == 0) ? 0 : drugs.size();
    }

    public interface Listener {
        void onRowClicked(Drug row);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {

        protected TextView text;
        protected View row;

        public CustomViewHolder(View view) {
            super(view);
            this.text = (TextView) view.findViewById(R.id.text_description);
            this.row = view.findViewById(R.id.row);
        }
    }
}
