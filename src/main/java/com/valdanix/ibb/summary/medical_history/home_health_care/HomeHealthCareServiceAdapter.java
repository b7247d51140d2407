/*
 * Shows a list of home health care services as rows in a RecyclerView, each row holding a date and
 * a service name. The list it gets from the caller is shown in the order given, and rows get two
 * background colors in turn. A holder class finds each row's views once, and onBindViewHolder
 * fills them in.
 */
package com.valdanix.ibb.summary.medical_history.home_health_care;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.models.HomeHealthCareService;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HomeHealthCareServiceAdapter extends RecyclerView.Adapter<HomeHealthCareServiceAdapter.CustomViewHolder>{

    private final String TAG = HomeHealthCareServiceAdapter.class.getSimpleName();

    
    /**
     * Kept by reference, not copied, so changes to the caller's list show up only after the
     * adapter is told to refresh.
     */
    private List<HomeHealthCareService> homeHealthCareServiceList;
    private Context context;
    private DateTimeFormatter newDtf;

    public HomeHealthCareServiceAdapter(Context context, List<HomeHealthCareService> homeHealthCareServiceList){
        newDtf = DateTimeFormat.forPattern("MM-dd");
        this.homeHealthCareServiceList = homeHealthCareServiceList;
        this.context = context;
    }

    @Override
    public HomeHealthCareServiceAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.home_health_care_service_list_row, parent, false);
        HomeHealthCareServiceAdapter.CustomViewHolder viewHolder = new HomeHealthCareServiceAdapter.CustomViewHolder(
                view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(HomeHealthCareServiceAdapter.CustomViewHolder customViewHolder,
            int i) {

        HomeHealthCareService homeHealthCareService = homeHealthCareServiceList.get(i);
        // The serviced date is shown as the string the model stores, with no formatting here.
        customViewHolder.dateTv.setText(homeHealthCareService.getServicedDate());
        customViewHolder.serviceTV.setText(homeHealthCareService.getService());


        // Positions count from zero, so the first row (i = 0) gets the "odd" color, as row one
        // when counting from one; i = 1 gets the "even" color.
        if(i % 2 == 0) {
            customViewHolder.root.setBackgroundColor(context.getResources().getColor(R.color.summary_button_list_odd_row_color_home_health_care));
        }
        else {

            customViewHolder.root.setBackgroundColor(context.getResources().getColor(R.color.summary_button_list_even_row_color_home_health_care));
        }

    }

    @Override
    public int getItemCount() {
        // Returns 0 for both a null list and an empty one, so a missing list shows no rows instead
        // of throwing.
        return ((null != homeHealthCareServiceList && homeHealthCareServiceList.size() != 0) ? homeHealthCareServiceList.size() : 0);
    }


    /**
     * Caches the row's date, service and root views so binding does not search the layout again
     * for each row.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {


        protected TextView dateTv;
        protected TextView serviceTV;
        protected ViewGroup root;


        public CustomViewHolder(View view)
        {
            super(view);
            dateTv = (TextView) view.findViewById(R.id.date_tv);
            serviceTV = (TextView) view.findViewById(R.id.service_tv);
            root = (ViewGroup) view.findViewById(R.id.root);
        }
    }
}
