/*
 * Adapts the service list of one outpatient visit to RecyclerView rows, in the order the list is
 * given. Each row shows a service label and the service text. Rows alternate background colors by
 * position. CustomViewHolder caches the row's views so binding avoids repeated lookups.
 */
package com.valdanix.ibb.summary.medical_history.outpatient_visits;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.database.Cpt;
import com.valdanix.ibb.models.OutpatientVisitsService;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OutpatientVisitServicesAdapter extends RecyclerView.Adapter<OutpatientVisitServicesAdapter.CustomViewHolder> {
	
	@SuppressWarnings("unused")
	private final String TAG = "OutpatientVisitServicesAdapter";

	private List<OutpatientVisitsService> outpatientVisitsServiceList;
	private Context context;
	private DateTimeFormatter newDtf = DateTimeFormat.forPattern("MM-dd");
	
	class CustomViewHolder extends RecyclerView.ViewHolder {
		protected TextView serviceLblTv;
		protected TextView serviceTV;
		protected ViewGroup root;
		
		public CustomViewHolder(View view) {
			super(view);
			this.serviceLblTv = (TextView) view.findViewById(R.id.service_lbl_tv);
			this.serviceTV = (TextView) view.findViewById(R.id.service_tv);
			this.root = view.findViewById(R.id.root);
		}
	}

	public OutpatientVisitServicesAdapter(Context context, List<OutpatientVisitsService> outpatientVisitsServiceList) {
		this.outpatientVisitsServiceList = outpatientVisitsServiceList;
		this.context = context;
	}

	@Override
	public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row view itself; the parent is
		// passed so the row's layout params are applied.
		View view = LayoutInflater.from(context).inflate(R.layout.outpatient_visit_list_row, viewGroup, false);
		
		CustomViewHolder customViewHolder = new CustomViewHolder(view);
		return customViewHolder;
	}

	@Override
	public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        OutpatientVisitsService outpatientVisitsService = outpatientVisitsServiceList.get(i);

		String code = outpatientVisitsService.getServiceCode();
		String system = outpatientVisitsService.getStandard();
		// With a service code, the label comes from the Cpt lookup using that code and the
		// service's standard; without one, the service's stored label is shown. The service text
		// is the same in both branches.
		if (!TextUtils.isEmpty(code)) {
			customViewHolder.serviceLblTv.setText(Cpt.getOutpatientVisitServiceLabel(code, system));
			customViewHolder.serviceTV.setText(outpatientVisitsService.getService());
		} else {
			customViewHolder.serviceLblTv.setText(outpatientVisitsService.getServiceLabel());
			customViewHolder.serviceTV.setText(outpatientVisitsService.getService());
		}
		
		// Positions count from zero, so position 0, the first row, gets the odd-row color, and
		// position 1, the second row, gets the even-row color.
		if (i % 2 == 0) {
			customViewHolder.root.setBackgroundColor(context.getResources().getColor(R.color.summary_button_list_odd_row_color_outpatient_visits));
		} else {
			customViewHolder.root.setBackgroundColor(context.getResources().getColor(R.color.summary_button_list_even_row_color_outpatient_visits));
		}
	}

	@Override
	public int getItemCount() {
		// A null list is reported as zero rows, so onBindViewHolder is never called for it.
		return (null != outpatientVisitsServiceList ? outpatientVisitsServiceList.size() : 0);
	}
}
