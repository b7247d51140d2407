/*
 * Binds a list of imaging studies to RecyclerView rows, with one layout per row. update() supplies
 * the list and also builds a map of provider details keyed by NPI, so each bind can look up its
 * provider without further calls. getItemCount stays zero until update runs, so binding never
 * reaches the map before it exists. onBindViewHolder fills the date, reason, study, flag and
 * provider fields, hiding a container when its value is missing, and passes row clicks to the
 * layout listener. Filtering goes through a CustomImagingStudiesFilter that is created on first
 * use.
 */
package com.valdanix.ibb.summary.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomImagingStudiesFilter;
import com.valdanix.ibb.summary.listeners.ImagingStudiesLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImagingStudiesAdapter extends RecyclerView.Adapter<ImagingStudiesAdapter.CustomViewHolder> implements Filterable {
	private static final String TAG = "ImagingStudiesAdapter";
	private LayoutInflater inflater;
	private List<ImagingStudy> items;
	private ImagingStudiesLayoutListener layoutListener;
	private SummaryButton.SummaryButtonListener summaryButtonListener;
	private Utils utils;
	private Resources resources;
	private Api api;
	/**
	 * Read from api in the constructor and again on each update, and handed to the filter when the
	 * filter is first created.
	 */
	private int globalSortValue;
	private CustomImagingStudiesFilter customFilter;
	private Constants.Filter localFilter;
	private MedicareParserUtils parserUtils;
	private Context context;
	/**
	 * Provider details for the current items. update rebuilds it, and displayProviderNpi looks it
	 * up with an NpiKey made from the study's NPI string.
	 */
	private Map<NpiKey, NpiProvider> npiProvidersMap;
    private Gson gson;



	/**
	 * Stores the given list itself as the adapter's data and refreshes the sort value. It then
	 * builds the NPI map from a copy of that list before notifyDataSetChanged rebinds the rows, so
	 * the rebind sees a map built from this list.
	 */
	public void update(List<ImagingStudy> items){
		this.items = items;
		this.globalSortValue = api.getGlobaSortValue();
		ArrayList<ImagingStudy> array =  new ArrayList<>(items);
		npiProvidersMap = api.createNpiMap(array);
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		// Created on the first call with the list and sort value current at that moment; later
		// calls return the same instance.
		if(customFilter == null) {
			customFilter = new CustomImagingStudiesFilter(items, this, globalSortValue);
		}
		return customFilter;
	}

	public ImagingStudiesAdapter(Api api, Context context, SummaryButton.SummaryButtonListener summaryButtonListener, ImagingStudiesLayoutListener layoutListener) {
		this.api = api;
		this.layoutListener = layoutListener;
		this.summaryButtonListener = summaryButtonListener;
		this.inflater = LayoutInflater.from(context);

		utils = new Utils();

		resources = context.getResources();
		globalSortValue = api.getGlobaSortValue();
		parserUtils = new MedicareParserUtils();
		this.context = context;
        gson = api.getGson();
	}

	/**
	 * There is a single view type, so onCreateViewHolder always inflates the same row layout.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public CustomViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		View view  = inflater.inflate(R.layout.summary_button_imaging_studies_row, parent, false);
		CustomViewHolder customViewHolder = new CustomViewHolder(view);
		return customViewHolder;
	}

	@Override
	public void onBindViewHolder(CustomViewHolder holder, int position) {
		final ImagingStudy imagingStudy = items.get(position);

	    // The click listener is set again on every bind because holders are recycled; it captures
	    // the study and position of this bind.
	    holder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutListener.onRowClicked(imagingStudy, position);
			}
		});

		String privateState = imagingStudy.getPrivateState();
		// The icon is shown for any non-null value other than the FALSE constant, compared
		// ignoring case. INVISIBLE rather than GONE keeps its space, so the row layout does not
		// shift.
		if(privateState == null || HMContext.FALSE.equalsIgnoreCase(privateState.toString()) ){
			holder.privateStateIv.setVisibility(View.INVISIBLE);
		}else{
			holder.privateStateIv.setVisibility(View.VISIBLE);
		}

		String inError = imagingStudy.getInError();
		// Same rule as the private flag: null or FALSE in any case hides the alert icon but keeps
		// its space.
		if(inError == null || HMContext.FALSE.equalsIgnoreCase(inError.toString())) {
			holder.inErrorIv.setVisibility(View.INVISIBLE);
		}else{
			holder.inErrorIv.setVisibility(View.VISIBLE);
		}

		// Falls back to "N/A" when there is no service period or its start is empty; otherwise the
		// start string is shown as stored, without date formatting.
		if(imagingStudy.getServicePeriod() != null){
			if(!TextUtils.isEmpty(imagingStudy.getServicePeriod().start)){
				holder.dateTv.setText(imagingStudy.getServicePeriod().start);
			} else {
				holder.dateTv.setText("N/A");
			}
		} else {
			holder.dateTv.setText("N/A");
		}

		PrincipalDiagnosis principalDiagnosis = imagingStudy.getPrincipalDiagnosis();
		if(principalDiagnosis != null) {
			if(!TextUtils.isEmpty(principalDiagnosis.getCode())){
				// Resolves the diagnosis code through the conditions API. The reason row appears
				// only when a result comes back with getFound true, and it is hidden in every
				// other case, including a missing diagnosis or an empty code.
				ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
				if(conditionsProcedures != null && conditionsProcedures.getFound()) {
					holder.reasonForStudyContainer.setVisibility(View.VISIBLE);
					holder.reasonForStudyTv.setText(conditionsProcedures.getDisplayText());
				}else {
					holder.reasonForStudyContainer.setVisibility(View.GONE);
				}
			} else{
				holder.reasonForStudyContainer.setVisibility(View.GONE);
			}
		} else {
			holder.reasonForStudyContainer.setVisibility(View.GONE);
		}

		if(!TextUtils.isEmpty(imagingStudy.getStudy())) {
			holder.studyContainer.setVisibility(View.VISIBLE);
			holder.studyTv.setText(imagingStudy.getStudy());
		} else {
			holder.studyContainer.setVisibility(View.GONE);
		}

		// Provider name, phone and type all come from the NPI map.
		displayProviderNpi(imagingStudy.getProviderNpi(), holder.providerTv, holder.providerContainer, holder.telephoneTv, holder.telephoneContainer, holder.providerTypeTv, holder.providerTypeContainer);

		// Alternates backgrounds by position parity: positions 0, 2 and 4 get the first colour
		// resource, and positions 1, 3 and 5 get the second.
		if((position % 2) == 0) {
		    holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_imaging_studies));
		} else {
		    holder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_imaging_studies));
		}
	}

	@Override
	public int getItemCount() {
		// A null list, as before the first update, counts as zero rows.
		if(items != null && items.size() != 0){
			return items.size();
		}
		return 0;
	}

    /**
     * Hides all three provider containers when the NPI is empty, contains "unkno" in any case (for
     * example "Unknown"), is absent from the map, or maps to null. Otherwise the name row is
     * shown, and the phone and type rows appear only when their values are non-empty.
     */
    private void displayProviderNpi(String providerNpiStr, TextView providerTv, View providerContainer, TextView telephoneTv, View telephoneContainer, TextView providerTypeTv, View providerTypeContainer) {
        if(TextUtils.isEmpty(providerNpiStr) || providerNpiStr.toLowerCase().indexOf("unkno") >=0){
            providerContainer.setVisibility(View.GONE);
            telephoneContainer.setVisibility(View.GONE);
            providerTypeContainer.setVisibility(View.GONE);
            return;
        }
        if(!TextUtils.isEmpty(providerNpiStr)) {
            NpiKey npiKey = new NpiKey(providerNpiStr);
            if(npiProvidersMap.containsKey(npiKey)) {
                NpiProvider npiProvider = npiProvidersMap.get(npiKey);
                if (npiProvider != null) {
                    providerContainer.setVisibility(View.VISIBLE);
                    // A business name takes priority; without one, Utils builds the name from
                    // first name, last name and credentials.
                    if (!TextUtils.isEmpty(npiProvider.getLegalBusinessName())) {
                        providerTv.setText(npiProvider.getLegalBusinessName());
                    } else {
                        providerTv.setText(utils.formatProviderName(npiProvider.getLegalFirstName(), npiProvider.getLastName(), npiProvider.getLegalCredentials()));
                    }

                    if (!TextUtils.isEmpty(npiProvider.getPhone())) {
                        telephoneContainer.setVisibility(View.VISIBLE);
                        // The phone text goes through Utils formatting before it is displayed.
                        telephoneTv.setText(utils.formatTelephoneNumberFor(npiProvider.getPhone()));
                    } else {
                        telephoneContainer.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(npiProvider.getClassification())) {
                        providerTypeContainer.setVisibility(View.VISIBLE);
                        providerTypeTv.setText(npiProvider.getClassification());
                    } else {
                        providerTypeContainer.setVisibility(View.GONE);
                    }
                } else {
                    providerContainer.setVisibility(View.GONE);
                    telephoneContainer.setVisibility(View.GONE);
                    providerTypeContainer.setVisibility(View.GONE);
                }
            }else{
                providerContainer.setVisibility(View.GONE);
                telephoneContainer.setVisibility(View.GONE);
                providerTypeContainer.setVisibility(View.GONE);
            }
        } else{
            providerContainer.setVisibility(View.GONE);
            telephoneContainer.setVisibility(View.GONE);
            providerTypeContainer.setVisibility(View.GONE);
        }
    }

	/**
	 * Looks up each row view once when the row is inflated, so binds reuse these references
	 * instead of searching the view tree.
	 */
	class CustomViewHolder extends RecyclerView.ViewHolder {

		private TextView studyTv;
		private TextView dateTv;
		private TextView providerTv;
		private TextView reasonForStudyTv;
		private View privateStateIv;
		private View inErrorIv;
		private View providerContainer;
		private View studyContainer;
		private View reasonForStudyContainer;
		private View row;
		private View telephoneContainer;
		private TextView telephoneTv;
		private View providerTypeContainer;
		private TextView providerTypeTv;


		public CustomViewHolder(View view) {
			super(view);
			telephoneTv = (TextView) view.findViewById(R.id.telephone_tv);
			providerTv = (TextView) view.findViewById(R.id.provider_tv);
			dateTv = (TextView) view.findViewById(R.id.date_tv);
			reasonForStudyTv = (TextView) view.findViewById(R.id.reason_for_study_tv);
			providerTypeTv = (TextView) view.findViewById(R.id.provider_type_tv);
			studyTv = (TextView) view.findViewById(R.id.study_tv);

			// The flag icons are held as plain View because only their visibility changes.
			privateStateIv = view.findViewById(R.id.entry_private);
			inErrorIv = view.findViewById(R.id.alert);

			studyContainer = view.findViewById(R.id.study_container);
			reasonForStudyContainer = view.findViewById(R.id.reason_for_study_container);
			providerContainer = view.findViewById(R.id.provider_container);
			telephoneContainer = view.findViewById(R.id.telephone_container);
			providerTypeContainer = view.findViewById(R.id.provider_type_container);

			row = view.findViewById(R.id.row);
		}
	}
}
