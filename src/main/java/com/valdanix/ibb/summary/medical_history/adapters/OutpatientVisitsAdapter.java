/*
 * Shows a list of OutpatientVisit records in a RecyclerView, one row per visit. update() is the
 * only place the item list and the NPI-to-provider map are set, so it must run before rows bind;
 * getItemCount() reports 0 until then. Binding fills the flags, the diagnosis, the billable end
 * date and one service, then fills the provider and facility lines from that map. Last, it
 * measures the service text at an estimated width and shows a "see more" link when the text runs
 * past three lines or there is more than one service. The link hands an intent for
 * OutpatientVisitDetails to the summary button listener.
 */
package com.valdanix.ibb.summary.medical_history.adapters;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.Cpt;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.OutpatientVisit;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomOutpatientVisitsFilter;
import com.valdanix.ibb.summary.listeners.OutpatientVisitsLayoutListener;
import com.valdanix.ibb.summary.medical_history.outpatient_visits.OutpatientVisitDetails;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutpatientVisitsAdapter extends RecyclerView.Adapter<OutpatientVisitsAdapter.CustomViewHolder> implements Filterable {

	private static final String TAG = OutpatientVisitsAdapter.class.getSimpleName();

	private SummaryButton.SummaryButtonListener summaryButtonListener;
	private OutpatientVisitsLayoutListener layoutListener;
	private Api api;
	private LayoutInflater inflater;
	private List<OutpatientVisit> items;
	private Gson gson;
	private int globalSortValue;
	private MedicareParserUtils parserUtils;
	private Context context;
	private Utils utils;
	private CustomOutpatientVisitsFilter customFilter;
	private Map<NpiKey, NpiProvider> npiProvidersMap;
	private Resources resources;
	private Constants.Filter localFilter;
	/**
	 * Whole-display metrics from the system resources, not the list's own width; together with
	 * marginWidth they estimate how wide the service text can be.
	 */
	private DisplayMetrics metrics;
	/**
	 * Standard screen margin in pixels; getDimension returns a float and the cast drops the
	 * fraction.
	 */
	private int marginWidth;

	@SuppressLint("NotifyDataSetChanged")
	public void update(List<OutpatientVisit> visitList) {

		items = visitList;
		globalSortValue = api.getGlobaSortValue();
		// Copies the visits into a raw ArrayList for createNpiMap; the provider and facility
		// lookups during binding read the resulting map.
		ArrayList visits = new ArrayList<>(items);
		npiProvidersMap = api.createNpiMap(visits);
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {

		if (customFilter == null) {
			// Built once on the first call with the list and sort value current then; later
			// update() calls do not rebuild it.
			customFilter = new CustomOutpatientVisitsFilter(items, this, globalSortValue);
		}
		return customFilter;
	}

	public OutpatientVisitsAdapter(Api api, Context context, SummaryButton.SummaryButtonListener summaryButtonListener, OutpatientVisitsLayoutListener layoutListener) {

		this.api = api;
		this.layoutListener = layoutListener;
		this.summaryButtonListener = summaryButtonListener;
		this.inflater = LayoutInflater.from(context);
		this.utils = new Utils();
		this.resources = context.getResources();
		this.globalSortValue = api.getGlobaSortValue();
		parserUtils = new MedicareParserUtils();
		this.context = context;
		gson = api.getGson();
		metrics = Resources.getSystem().getDisplayMetrics();
		marginWidth = (int) context.getResources().getDimension(R.dimen.screen_std_margin);

	}

	@NonNull
	@Override
	public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.summary_button_outpatient_visits_row, parent, false);

		return new CustomViewHolder(view);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
		// p is the holder's adapter position and picks the item and the row color; the click
		// handler still reports the position argument to the listener and only logs p.
		int p = holder.getAdapterPosition();
		OutpatientVisit outpatientVisit = items.get(p);
		// Number of services, read once here and used below together with the service-list check.
		int servicesCount = outpatientVisit.getOutpatientVisitsService().size();

		String privateState = outpatientVisit.getPrivateState();
		// The icon shows for any non-null value not equal to HMContext.FALSE ignoring case;
		// INVISIBLE keeps its space so rows line up. The in-error marker below follows the same
		// rule.
		if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
			holder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			holder.privateStateIv.setVisibility(View.INVISIBLE);
		}

		String inError = outpatientVisit.getInError();
		if (inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString())) {
			holder.inErrorIv.setVisibility(View.VISIBLE);
		} else {
			holder.inErrorIv.setVisibility(View.INVISIBLE);
		}

		holder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "onClick: on row clicked: adapter: adapter position = " + p);

				layoutListener.onRowClicked(outpatientVisit, position);

			}
		});

		// Principal Diagnosis
		PrincipalDiagnosis principalDiagnosis = outpatientVisit.getPrincipalDiagnosis();

		// Diagnosis text comes from the conditions API and is shown only for a non-empty code
		// whose entry is marked found; every other case hides the line with GONE.
		if (principalDiagnosis != null) {
			if (!TextUtils.isEmpty(principalDiagnosis.getCode())) {

				ConditionsProcedures conditionsProcedure = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
				if (conditionsProcedure != null && conditionsProcedure.getFound()) {
					holder.principalDiagnosisContainer.setVisibility(View.VISIBLE);
					holder.principalDiagnosisTv.setText(conditionsProcedure.getDisplayText());

				} else {
					holder.principalDiagnosisContainer.setVisibility(View.GONE);
				}

			} else {
				holder.principalDiagnosisContainer.setVisibility(View.GONE);
			}
		} else {
			holder.principalDiagnosisContainer.setVisibility(View.GONE);
		}

		// date
		if (outpatientVisit.getBillablePeriod() != null) {
			if (!TextUtils.isEmpty(outpatientVisit.getBillablePeriod().end)) {
				String dateStr = outpatientVisit.getBillablePeriod().end;
				holder.dateTv.setText( dateStr );
			} else {
				holder.dateTv.setText("N/A");
			}
		} else {
			holder.dateTv.setText("N/A");
		}

		// just display first service from list
		if (outpatientVisit.getOutpatientVisitsService() != null && servicesCount > 0) {
			String service = outpatientVisit.getOutpatientVisitsService().get(0).getService();
			String serviceCode = outpatientVisit.getOutpatientVisitsService().get(0).getServiceCode();
			String serviceStandard = outpatientVisit.getOutpatientVisitsService().get(0).getStandard();
			String lbl = "";

			if (!TextUtils.isEmpty( serviceCode )) {
				holder.serviceLblTv.setVisibility(View.VISIBLE);
				lbl = resources.getString(Cpt.getOutpatientVisitServiceLabel( serviceCode, serviceStandard));
				holder.serviceLblTv.setText( lbl );
				holder.serviceTv.setText( service.trim() );
			} else {
				lbl = outpatientVisit.getOutpatientVisitsService().get(0).getServiceLabel();
				holder.serviceLblTv.setText( lbl );
				holder.serviceTv.setText(service.trim());
			}

		} else {
			holder.serviceTv.setText("N/A");
		}

		displayProviderNpi(outpatientVisit.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneContainer, holder.providerTypeTv, holder.providerTypeContainer, holder.providerLblTv);

		String facilityNpi = outpatientVisit.getFacilityNpi();
		// The facility lookup receives the map as an argument instead of reading the field.
		displayFacilityNpi(npiProvidersMap, facilityNpi, holder.facilityTv, holder.facilityContainer, holder.facilityLblTv, holder.facilityTelephoneContainer, holder.facilityTelephoneTv);

		int numVisitService = outpatientVisit.getOutpatientVisitsService().size();

		// Hidden first because holders are reused; it is shown again below only when this row
		// needs it.
		holder.seeMoreTv.setVisibility(View.GONE);

		// width left for the service text: screen width minus the label and the margins
		int textWidth = Math.max(0, metrics.widthPixels - (int) holder.serviceTv.getPaint().measureText(holder.serviceLblTv.getText().toString()) - marginWidth * 5);

		// StaticLayout wraps the text already set on serviceTv with that view's paint at the
		// estimated width (spacing multiplier 1, extra 1, no font padding), giving a line count
		// before the view itself is laid out.
		StaticLayout staticLayout = new StaticLayout(holder.serviceTv.getText(), holder.serviceTv.getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
		// Either case shows the link: four or more wrapped lines, or two or more services even
		// when the first one's text is short.
		if (staticLayout.getLineCount() > 3 || numVisitService > 1) {
			holder.seeMoreTv.setVisibility(View.VISIBLE);
			holder.seeMoreTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onSeeMoreClicked(outpatientVisit, summaryButtonListener);
				}
			});
		}

		// Uses the medical equipment row colors; even values of p, starting at 0, get the color
		// named odd.
		if (p % 2 == 0) {
			holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_medical_equipment));
		} else {
			holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_medical_equipment));
		}


	}

	/**
	 * Builds an explicit intent from this app's package name and the OutpatientVisitDetails class
	 * name, stores the whole visit under "key_data", and lets the listener start it rather than
	 * starting it here.
	 */
	private void onSeeMoreClicked(OutpatientVisit outpatientVisit, SummaryButton.SummaryButtonListener listener) {

		ComponentName cn = new ComponentName(context.getPackageName(), OutpatientVisitDetails.class.getName());
		Intent intent = new Intent();
		intent.setComponent(cn);
		intent.putExtra("key_data", outpatientVisit);
		listener.onLaunchActivity(intent);

	}

	@Override
	public int getItemCount() {

		if (items == null || items.size() == 0) {
			return 0;
		}

		return items.size();

	}

	/**
	 * Hides the provider, phone and type lines for an empty NPI or one containing "unkno" in any
	 * case, e.g. "UNKNOWN". A found provider with a last name is shown as a formatted person name
	 * under "Provider Name:", otherwise by legal business name under "Facility:"; the provider
	 * line hides when the chosen name is empty.
	 */
	private void displayProviderNpi(String valProviderNpi, TextView tvProvider, View providerContainer, TextView tvTelephone, View telephoneContainer, TextView tvType, View typeContainer, TextView lblTv) {
		if (TextUtils.isEmpty(valProviderNpi) || valProviderNpi.toLowerCase().lastIndexOf("unkno") >= 0) {
			providerContainer.setVisibility(View.GONE);
			telephoneContainer.setVisibility(View.GONE);
			typeContainer.setVisibility(View.GONE);
			return;
		}

		if (TextUtils.isEmpty(valProviderNpi)) {
			providerContainer.setVisibility(View.GONE);
			return;
		}

		NpiKey npiKey = new NpiKey(valProviderNpi);

		if (npiProvidersMap.containsKey(npiKey)) {

			NpiProvider npiProvider = npiProvidersMap.get(npiKey);

			if (npiProvider != null) {


				String npiName;
				if (!TextUtils.isEmpty(npiProvider.getLastName())) {
					npiName = utils.formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(), npiProvider.getLegalCredentials());
					lblTv.setText("Provider Name:");
				} else {
					npiName = npiProvider.getLegalBusinessName();
					lblTv.setText("Facility:");
				}

				if (!TextUtils.isEmpty(npiName)) {
					providerContainer.setVisibility(View.VISIBLE);
					tvProvider.setText(npiName);
				} else {
					providerContainer.setVisibility(View.GONE);
				}


				// The phone is formatted before the emptiness check, so the formatted result
				// decides whether the phone line shows.
				String phone = utils.formatTelephoneNumberFor(npiProvider.getPhone());

				if (!TextUtils.isEmpty(phone)) {
					telephoneContainer.setVisibility(View.VISIBLE);
					tvTelephone.setText(phone);
				} else {
					telephoneContainer.setVisibility(View.GONE);
				}

				String classification = npiProvider.getClassification();
				if (!TextUtils.isEmpty(classification)) {
					// The classification is parsed as HTML so any markup in it renders as styled
					// text instead of raw tags.
					Spanned sp = Html.fromHtml(classification);

					typeContainer.setVisibility(View.VISIBLE);
					tvType.setText(sp);
				} else {
					typeContainer.setVisibility(View.GONE);
				}

			} else {
				providerContainer.setVisibility(View.GONE);
			}

		} else {
			providerContainer.setVisibility(View.GONE);
			telephoneContainer.setVisibility(View.GONE);
			typeContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Fills the facility name and phone for the visit's facility NPI. Both lines are made visible
	 * before the lookup and hidden again when the NPI is not in the map; unlike the provider
	 * phone, the facility phone is shown as stored, without formatting.
	 */
	protected void displayFacilityNpi(Map<NpiKey, NpiProvider> npiProvidersMap, String facilityNpi, TextView facilityTv, ViewGroup facilityContainer, TextView facilityLblTv, ViewGroup telephoneContainer,
	                                  TextView telephoneTv) {

		// The null test comes first so toLowerCase() is never called on null; an empty string
		// passes this test and is caught by the next one.
		if (facilityNpi == null || facilityNpi.toLowerCase().lastIndexOf("unkno") >= 0) {
			facilityContainer.setVisibility(View.GONE);
			telephoneContainer.setVisibility(View.GONE);
			return;
		}

		if (TextUtils.isEmpty(facilityNpi)) {
			facilityContainer.setVisibility(View.GONE);
			// An empty NPI hides both the facility and the phone container.
			telephoneContainer.setVisibility(View.GONE);
			return;
		}

		facilityContainer.setVisibility(View.VISIBLE);
		telephoneContainer.setVisibility(View.VISIBLE);
		NpiKey npiKey = new NpiKey(facilityNpi);

		if (npiProvidersMap.containsKey(npiKey)) {

			NpiProvider npiProvider = npiProvidersMap.get(npiKey);

			if (npiProvider != null) {

				String businessName = npiProvider.getLegalBusinessName();

				facilityTv.setText(businessName);
				telephoneTv.setText(npiProvider.getPhone());
				facilityContainer.setVisibility(View.VISIBLE);


			} else {
				facilityContainer.setVisibility(View.GONE);
			}

		} else {
			facilityContainer.setVisibility(View.GONE);
			telephoneContainer.setVisibility(View.GONE);
		}

	}

	@Override
	public int getItemViewType(int position) {

		return 0;
	}


	/**
	 * Caches each row's views once at inflation; the facility containers are cast to ViewGroup to
	 * match displayFacilityNpi's parameter types.
	 */
	class CustomViewHolder extends RecyclerView.ViewHolder {

		private TextView telephoneTv;
		private TextView dateTv;
		private TextView providerTv;
		private TextView facilityTv;
		private TextView principalDiagnosisTv;
		private TextView serviceTv;
		private TextView serviceLblTv;
		private TextView seeMoreTv;
		private View providerContainer;
		private View providerTypeContainer;
		private View principalDiagnosisContainer;
		private View inErrorIv;
		private View privateStateIv;
		private TextView providerLblTv;
		private View telephoneContainer;
		private TextView providerTypeTv;
		private View serviceContainer;
		protected ViewGroup facilityContainer;
		protected TextView facilityLblTv;
		protected ViewGroup facilityTelephoneContainer;
		protected TextView facilityTelephoneTv;

		private View row;

		public CustomViewHolder(View view) {
			super(view);

			telephoneTv = (TextView) view.findViewById(R.id.telephone_tv);
			dateTv = (TextView) view.findViewById(R.id.date_tv);
			providerTv = (TextView) view.findViewById(R.id.provider_tv);
			providerContainer = view.findViewById(R.id.provider_container);
			providerLblTv = (TextView) view.findViewById(R.id.provider_lbl_tv);
			providerTypeContainer = view.findViewById(R.id.provider_type_container);
			principalDiagnosisContainer = view.findViewById(R.id.principal_diagnosis_container);
			providerTypeTv = (TextView) view.findViewById(R.id.provider_type_tv);
			principalDiagnosisTv = (TextView) view.findViewById(R.id.principal_diagnosis_tv);
			serviceLblTv = (TextView) view.findViewById(R.id.service_lbl_tv);
			seeMoreTv = (TextView) view.findViewById(R.id.see_more_tv);
			serviceTv = (TextView) view.findViewById(R.id.service_tv);
			inErrorIv = view.findViewById(R.id.alert);
			privateStateIv = view.findViewById(R.id.entry_private);
			telephoneContainer = view.findViewById(R.id.telephone_container);
			serviceContainer = view.findViewById(R.id.service_container);
			facilityContainer = (ViewGroup) view.findViewById(R.id.facility_container);
			facilityTv = (TextView) view.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) view.findViewById(R.id.facility_lbl_tv);

			facilityTelephoneContainer = (ViewGroup) view.findViewById(R.id.facility_telephone_container);
			facilityTelephoneTv = (TextView) view.findViewById(R.id.facility_telephone_tv);

			row = view.findViewById(R.id.row);

		}

	}
}
