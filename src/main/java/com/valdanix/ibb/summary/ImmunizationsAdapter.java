/*
 * Binds a list of Cvx items into rows of one layout, each showing the item's display short name. A
 * tap on a row is reported to the Listener with the item bound there, and update replaces the list
 * and rebinds everything.
 */
package com.valdanix.ibb.summary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.models.Cvx;

import java.util.List;

public class ImmunizationsAdapter extends RecyclerView.Adapter<ImmunizationsAdapter.CustomViewHolder> {

    private static final String TAG = ImmunizationsAdapter.class.getSimpleName();
    private List<Cvx> list;
    private Listener listener;
    private LayoutInflater inflater;

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list need
     * another notify before they show.
     */
    public void update(List<Cvx> cvxList){
        list = cvxList;
        notifyDataSetChanged();
    }

    public interface Listener{
        void onRowClicked(Cvx cvx);
    }


    public ImmunizationsAdapter(Context ctx, Listener listener, List<Cvx> list) {
        this.list = list;
        inflater = LayoutInflater.from(ctx);
        this.listener = listener;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder{
        protected TextView text;

        protected View row;

        public CustomViewHolder(View view) {
            super(view);
            this.text =  view.findViewById(R.id.text_description);
            // The row layout must contain text_description and row; the click target is the row
            // view, not the whole item view.
            row = view.findViewById(R.id.row);
        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.self_entered_immunizations_recycler_view_row, parent, false); //Inflating the layout
        CustomViewHolder vhItem = new CustomViewHolder(view); //Creating ViewHolder and passing the object of type view
        return vhItem;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        final Cvx cvx= list.get(position);
        holder.text.setText(cvx.getDisplayShortName()); // displayShortName
        // The listener is set again on every bind, replacing the one from the holder's previous
        // position, so a recycled row reports the Cvx it currently shows.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRowClicked(cvx);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null == list ) ? 0 :
                (list.size() == 0) ? 0 :
                (list.size());
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
