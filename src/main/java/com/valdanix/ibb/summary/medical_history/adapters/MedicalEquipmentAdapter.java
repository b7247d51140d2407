/*
 * Shows a list of MedicalEquipment records in a RecyclerView, one row per record. update() is the
 * only place the item list and the NPI-to-provider map are set, so it must run before rows bind;
 * until then getItemCount() reports 0. For each row, onBindViewHolder() sets the private and
 * in-error flags, the serviced end date, a diagnosis text looked up through the conditions API,
 * the equipment text and an alternating background. It also calls displayProviderNpi() to fill the
 * supplier name and phone from the map that update() built. Row clicks go to the layout listener
 * with the record and its position. getFilter() builds its filter once, from the list and sort
 * value current at that first call.
 */
package com.valdanix.ibb.summary.medical_history.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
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
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.MedicalEquipment;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomMedicalEquipmentFilter;
import com.valdanix.ibb.summary.listeners.MedicalEquipmentLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MedicalEquipmentAdapter extends RecyclerView.Adapter<MedicalEquipmentAdapter.CustomViewHolder> implements Filterable {

	private static final String TAG = MedicalEquipmentAdapter.class.getSimpleName();

	private SummaryButton.SummaryButtonListener summaryButtonListener;
	private MedicalEquipmentLayoutListener layoutListener;
	private Api api;
	private LayoutInflater inflater;
	private List<MedicalEquipment> items;
	private Gson gson;
	/**
	 * Sort value read from the API in the constructor and again on each update(); it reaches the
	 * filter only when that filter is first created.
	 */
	private int globalSortValue;
	private MedicareParserUtils parserUtils;
	private Context context;
	private Utils utils;
	private CustomMedicalEquipmentFilter customFilter;
	/**
	 * Provider lookup for supplier NPIs, rebuilt from the current list on every update();
	 * displayProviderNpi() reads it and hides the supplier and phone lines for any NPI it lacks.
	 */
	private Map<NpiKey, NpiProvider> npiProvidersMap;
	private Resources resources;
	private Constants.Filter localFilter;

	@SuppressLint("NotifyDataSetChanged")
	public void update(List<MedicalEquipment> equipmentList) {

		items = equipmentList;
		globalSortValue = api.getGlobaSortValue();
		// The new ArrayList copies the list's elements and drops the generic type so it can be
		// passed to createNpiMap; the map reflects the contents at this moment.
		ArrayList medicalEquipmentServices = new ArrayList<>(items);
		npiProvidersMap = api.createNpiMap(medicalEquipmentServices);
		// Rebinds every visible row so each one reads the new list and the new provider map.
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {

		// Created on the first call only; later update() calls replace items, but this filter
		// keeps the list reference and sort value it was built with.
		if (customFilter == null) {
			customFilter = new CustomMedicalEquipmentFilter(items, this, globalSortValue);
		}
		return customFilter;
	}

	public MedicalEquipmentAdapter(Api api, Context context, SummaryButton.SummaryButtonListener summaryButtonListener, MedicalEquipmentLayoutListener layoutListener) {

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

	}

	@NonNull
	@Override
	public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.summary_button_medical_equipment_row, parent, false);

		return new CustomViewHolder(view);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {

		MedicalEquipment medicalEquipment = items.get(position);

		// The listener captures the position at bind time and reports it along with the record.
		holder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layoutListener.onRowClicked(medicalEquipment, position);
			}
		});

		// The icon shows for any non-null value that does not equal HMContext.FALSE ignoring case;
		// INVISIBLE rather than GONE keeps its space reserved so row content does not move from
		// row to row.
		String privateState = medicalEquipment.getPrivateState();
		if (privateState != null && !HMContext.FALSE.equalsIgnoreCase(privateState.toString())) {
			holder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			holder.privateStateIv.setVisibility(View.INVISIBLE);
		}

		// Same rule as the private flag, applied to the in-error marker.
		String inError = medicalEquipment.getInError();
		if (inError != null && !HMContext.FALSE.equalsIgnoreCase(inError.toString())) {
			holder.inErrorIv.setVisibility(View.VISIBLE);
		} else {
			holder.inErrorIv.setVisibility(View.INVISIBLE);
		}

		String supplierNpi = medicalEquipment.getSupplierNpi();

		displayProviderNpi(supplierNpi, holder.supplierTv, holder.supplierContainer, holder.telephoneTv, holder.telephoneContainer);

		// date
		ServicedPeriod servicedPeriod = medicalEquipment.getServicedPeriod();
		if (servicedPeriod != null ) {
			// The end date string is shown as stored, with no reformatting; an empty end shows
			// N/A.
			if (!TextUtils.isEmpty(servicedPeriod.end)) {
				holder.dateTv.setText(servicedPeriod.end);
			} else {
				holder.dateTv.setText("N/A");
			}
		}


		PrincipalDiagnosis principalDiagnosis = medicalEquipment.getPrincipalDiagnosis();

		// The diagnosis line appears only when the record has a non-empty code and the conditions
		// API returns an entry marked found; every other path hides it with GONE so it takes no
		// space.
		if (principalDiagnosis != null) {
			if (!TextUtils.isEmpty(principalDiagnosis.getCode())) {

				ConditionsProcedures conditionsProcedure = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
				if (conditionsProcedure != null && conditionsProcedure.getFound()) {
					holder.diagnosisContainer.setVisibility(View.VISIBLE);
					holder.diagnosisTv.setText(conditionsProcedure.getDisplayText());

				} else {
					holder.diagnosisContainer.setVisibility(View.GONE);
				}

			} else {
				holder.diagnosisContainer.setVisibility(View.GONE);
			}
		} else {
			holder.diagnosisContainer.setVisibility(View.GONE);
		}
		String equipment = medicalEquipment.getEquipment();
		if (!TextUtils.isEmpty(equipment)) {
			holder.equipmentContainer.setVisibility(View.VISIBLE);
			holder.equipmentTv.setText(equipment);
		} else {
			holder.equipmentContainer.setVisibility(View.GONE);
		}

		// Positions start at 0, so the first row and every even position get the color named odd,
		// while positions 1, 3 and so on get the even color.
		if (position % 2 == 0) {
			holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_medical_equipment));
		} else {
			holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_medical_equipment));
		}

	}
	@Override
	public int getItemCount() {

		// items stays null until the first update(), so this reports 0 and no row is bound before
		// the provider map exists.
		if (items == null || items.size() == 0) {
			return 0;
		}

		return items.size();

	}

	/**
	 * Hides both the supplier and phone lines when the NPI is empty or contains "unkno" in any
	 * case, e.g. "Unknown". Otherwise it shows the provider's phone, formatted by Utils, and its
	 * legal business name from npiProvidersMap, hiding each line whose value is empty.
	 */
	private void displayProviderNpi(String supplierNpi, TextView supplierTv, View supplierContainer, TextView telephoneTv, View telephoneContainer) {
		if (TextUtils.isEmpty(supplierNpi) || supplierNpi.toLowerCase().lastIndexOf("unkno") >= 0) {
			supplierContainer.setVisibility(View.GONE);
			telephoneContainer.setVisibility(View.GONE);
			return;
		}

		if (TextUtils.isEmpty(supplierNpi)) {
			telephoneContainer.setVisibility(View.GONE);
			supplierContainer.setVisibility(View.GONE);
			return;
		}

		NpiKey npiKey = new NpiKey(supplierNpi);

		// An NPI with no entry in the map hides both lines.
		if (npiProvidersMap.containsKey(npiKey)) {

			NpiProvider npiProvider = npiProvidersMap.get(npiKey);

			if (npiProvider != null) {
				if (!TextUtils.isEmpty(npiProvider.getPhone())) {
					telephoneContainer.setVisibility(View.VISIBLE);
					telephoneTv.setText(utils.formatTelephoneNumberFor(npiProvider.getPhone()));
				} else {
					telephoneContainer.setVisibility(View.GONE);
				}

				if (TextUtils.isEmpty(npiProvider.getLegalBusinessName())) {
					supplierContainer.setVisibility(View.GONE);
				} else {
					supplierContainer.setVisibility(View.VISIBLE);
					supplierTv.setText(npiProvider.getLegalBusinessName());
				}

			} else {
				telephoneContainer.setVisibility(View.GONE);
			}

		} else {
			telephoneContainer.setVisibility(View.GONE);
			supplierContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Every row uses the same layout, so one view type is enough.
	 */
	@Override
	public int getItemViewType(int position) {

		return 0;
	}

	/**
	 * Looks up each row's views once when the row is inflated, so binding, which runs again each
	 * time the holder is reused, only sets their content.
	 */
	class CustomViewHolder extends RecyclerView.ViewHolder {

		private TextView telephoneTv;
		private TextView dateTv;
		private TextView supplierTv;
		private View diagnosisContainer;
		private TextView diagnosisTv;
		private TextView equipmentTv;
		private View equipmentContainer;
		private View supplierContainer;
		private View inErrorIv;
		private View privateStateIv;
		private View telephoneContainer;

		protected View row;

		public CustomViewHolder(View view) {
			super(view);

			telephoneTv = (TextView) view.findViewById(R.id.telephone_tv);
			dateTv = (TextView) view.findViewById(R.id.date_tv);
			supplierTv = (TextView) view.findViewById(R.id.supplier_tv);
			diagnosisContainer = view.findViewById(R.id.diagnosis_container);
			diagnosisTv = (TextView) view.findViewById(R.id.diagnosis_tv);
			equipmentTv = (TextView) view.findViewById(R.id.equipment_tv);
			equipmentContainer = view.findViewById(R.id.equipment_container);
			supplierContainer = view.findViewById(R.id.supplier_container);
			inErrorIv = view.findViewById(R.id.alert);
			privateStateIv = view.findViewById(R.id.entry_private);
			telephoneContainer = view.findViewById(R.id.telephone_container);

			row = view.findViewById(R.id.row);

		}

	}
}
