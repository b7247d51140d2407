/*
 * Binds a list of BaseCommonCondition items to RecyclerView rows that show each item's name, and
 * sends the tapped item to a Listener. Callers swap the whole list through update, which redraws
 * every row. A single row layout and view type are used.
 */
package com.valdanix.ibb.summary.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.models.valdanix_services.BaseCommonCondition;
import com.valdanix.ibb.api.models.valdanix_services.CommonCondition;

import java.util.List;

public class ConditionsAdapter extends RecyclerView.Adapter<ConditionsAdapter.CustomViewHolder> {
    private static final String TAG = "ConditionsAdapter";

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public interface Listener {
        void onRowClicked(BaseCommonCondition result);
    }

    private LayoutInflater inflater;
    private List<BaseCommonCondition> baseCommonConditions;
    private CommonCondition commonCondition;
    private Listener listener;

    /**
     * Stores the given list reference itself and rebinds every row, because no finer change
     * notification is sent.
     */
    public void update(List<BaseCommonCondition> baseCommonConditions) {
        this.baseCommonConditions = baseCommonConditions;
        notifyDataSetChanged();
    }

    /**
     * The click handler calls the listener without a null check, so a non-null listener is needed
     * for rows to be tapped.
     */
    public ConditionsAdapter(Context context, Listener listener, List<BaseCommonCondition> baseCommonConditions) {
        this.baseCommonConditions = baseCommonConditions;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.search_drug_recycler_view_row, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ConditionsAdapter.CustomViewHolder holder, int i) {
        // The item is captured as final, so each row's click handler sends the item bound at this
        // position.
        final BaseCommonCondition baseCommonCondition = baseCommonConditions.get(i);
        holder.text.setText(baseCommonCondition.getName());
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRowClicked(baseCommonCondition);
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the adapter can be built before the data arrives.
        return (null != baseCommonConditions && baseCommonConditions.size() != 0 ? baseCommonConditions.size() : 0);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView text;
        protected View row;

        public CustomViewHolder(View view) {
            super(view);
            // The row text shows the condition name, and the whole row view takes the click.
            this.text = (TextView) view.findViewById(R.id.text_description);
            this.row = view.findViewById(R.id.row);
        }
    }
}
