/*
 * Binds a list of ER visit services to RecyclerView rows, one service per row. Each row shows a
 * label and the service text, and rows alternate background colors. The constructor gets the Api
 * and Utils from the application through the given context.
 */
package com.valdanix.ibb.summary.medical_history.er_visits;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.database.Cpt;
import com.valdanix.ibb.models.ErVisitService;
import com.valdanix.ibb.util.Utils;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ErVisitServiceAdapter extends RecyclerView.Adapter<ErVisitServiceAdapter.CustomViewHolder> {
    @SuppressWarnings("unused")
    private final String TAG = ErVisitServiceAdapter.class.getSimpleName();

    private Context context;
    private Api api;

    private List<ErVisitService> erVisitServiceList;
    private Utils utils;

    private DateTimeFormatter newDtf = DateTimeFormat.forPattern("MM-dd");

    public ErVisitServiceAdapter(Context context, List<ErVisitService> erVisitServiceList) {
        this.erVisitServiceList = erVisitServiceList;
        this.context = context;
        // The context must be an AppCompatActivity whose application is a TheApplication, or these
        // casts throw.
        api = ((TheApplication) ((AppCompatActivity) context).getApplication()).getApi();
        utils = api.getUtils();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.er_visit_service_details_row, viewGroup, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        ErVisitService erVisitService = erVisitServiceList.get(position);

        String serviceCode = erVisitService.getServiceCode();
        String standard = erVisitService.getStandard();

        // With a service code, the label comes from Cpt.getLabel using the code and its standard;
        // without one, the row falls back to the service's own label text.
        if (!TextUtils.isEmpty(serviceCode)) {
            holder.serviceLblTv.setText(Cpt.getLabel(serviceCode, standard));
            holder.serviceTV.setText(erVisitService.getService());
        } else {
            holder.serviceLblTv.setText(erVisitService.getServiceLabel());
            holder.serviceTV.setText(erVisitService.getService());
        }

        // Positions are zero-based, so the first row (position 0) gets the odd-row color, the
        // second the even-row color, and so on.
        if (position % 2 == 0) {
            holder.root.setBackgroundColor(context.getResources().getColor(R.color.summary_button_list_odd_row_color_outpatient_visits));
        } else {
            holder.root.setBackgroundColor(context.getResources().getColor(R.color.summary_button_list_even_row_color_outpatient_visits));
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list reports 0 rows, so the adapter can be built before the data is
        // available.
        return (erVisitServiceList == null || erVisitServiceList.size() == 0) ? 0 : erVisitServiceList.size();
    }

    /**
     * Looks up the row's views once when the row is inflated, so later binds reuse them without
     * searching again.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

        protected TextView serviceLblTv;
        protected TextView serviceTV;

        protected ViewGroup root;
        protected TextView dateTv;
        protected TextView providerTv;
        protected TextView providerTypeTv;
        protected TextView providerTelephoneTv;
        protected TextView principalDiagnosisTv;
        protected ViewGroup principalDiagnosisContainer;
        protected ViewGroup admittingDiagnosisContainer;
        protected TextView admittingDiagnosisTv;

        protected ViewGroup providerContainer;
        protected ViewGroup providerTypeContainer;
        protected ViewGroup telephoneContainer;


        public CustomViewHolder(View itemView) {
            super(itemView);
            serviceLblTv = (TextView) itemView.findViewById(R.id.service_lbl_tv);
            serviceTV = (TextView) itemView.findViewById(R.id.service_tv);
            root = (ViewGroup) itemView.findViewById(R.id.root);
            dateTv = (TextView) itemView.findViewById(R.id.date_tv);
            providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
            providerTypeTv = (TextView) itemView.findViewById(R.id.provider_type_tv);
            providerTelephoneTv = (TextView) itemView.findViewById(R.id.telephone_tv);
            principalDiagnosisTv = (TextView) itemView.findViewById(R.id.principal_diagnosis_tv);
            principalDiagnosisContainer = (ViewGroup) itemView.findViewById(R.id.principal_diagnosis_container);
            admittingDiagnosisContainer = (ViewGroup) itemView.findViewById(R.id.admitting_diagnosis_container);
            admittingDiagnosisTv = (TextView) itemView.findViewById(R.id.admitting_diagnosis_tv);
            providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
            providerTypeContainer = (ViewGroup) itemView.findViewById(R.id.provider_type_container);
            telephoneContainer = (ViewGroup) itemView.findViewById(R.id.telephone_container);
        }
    }
}
