/*
 * Binds a list of Unprocessed claims to RecyclerView rows, each showing a date, claim and status.
 * update swaps in the list and triggers a full redraw. onCreateViewHolder inflates a row into a
 * BaseViewHolder that caches its three TextViews, and onBindViewHolder fills them from the item at
 * that position. Until update is first called, the list is null and the adapter reports no rows.
 */
package com.valdanix.ibb.hp.unprocessed_claims;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Unprocessed;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomMedicationsFilter;
import com.valdanix.ibb.summary.listeners.MedicationsLayoutListener;
import com.valdanix.ibb.util.Utils;

import java.util.List;
import java.util.Map;

public class UnprocessedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	// Identity variables
	private final LayoutInflater inflater;
	private final Utils utils;
	private MedicationsLayoutListener layoutListener;
	private SummaryButton.SummaryButtonListener summaryButtonListener;

	// Displayable data
	private List<Unprocessed> items;

	// Derived Local Copies
	private boolean isOlderThan65;
	private Map<NpiKey, NpiProvider> npiProvidersMap;
	private CustomMedicationsFilter customFilter;
	private int globalSortValue;



	private Api api;
	private Resources resources;
	private Gson gson;
	private MedicareParserUtils parserUtils;

	/*End Fields*/

	public void update(List<Unprocessed> items){
		// The caller's list is kept by reference, so changes the caller makes later are shown only
		// after the next notifyDataSetChanged.
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * api must not be null, because getGson is called on it here.
	 */
	public UnprocessedAdapter(Context context,
	                    Api api
	) {
		this.api = api;
		this.layoutListener = layoutListener;
		this.summaryButtonListener = summaryButtonListener;
		inflater = LayoutInflater.from(context);
		utils = new Utils();
		parserUtils = new MedicareParserUtils();
		gson = api.getGson();
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Because the inflate call passes a null parent, the row root's layout_ attributes from
		// XML are not applied against the RecyclerView.
		View view = inflater.inflate(R.layout.medicare_unprocessed_claim_row, null);
		return new BaseViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{

		// The cast holds because onCreateViewHolder builds only BaseViewHolder, whatever the
		// viewType.
		final BaseViewHolder mBaseViewHolder = ((BaseViewHolder)holder);
		final Unprocessed unprocessedData = items.get(position);

		mBaseViewHolder.dateTv.setText(unprocessedData.getDate());
		mBaseViewHolder.claimTv.setText(unprocessedData.getClaim());
		mBaseViewHolder.statusTv.setText(unprocessedData.getStatus());

	}

	@Override
	public int getItemCount()
	{
		// A null list and an empty list both give 0. Before update runs, items is null, so
		// onBindViewHolder is never called with a null list.
		return (items == null || items.size() == 0) ?
				0 :
				items.size();
	}


	/**
	 * This is a non-static inner class, so each holder keeps a reference to its adapter.
	 */
	class BaseViewHolder extends RecyclerView.ViewHolder
	{
		protected TextView dateTv;
		protected TextView claimTv;
		protected TextView statusTv;

		private BaseViewHolder(View itemView)
		{
			super(itemView);
			dateTv = itemView.findViewById(R.id.date_tv);
			claimTv = itemView.findViewById(R.id.claim_tv);
			statusTv = itemView.findViewById(R.id.status_tv);
		}
	}


}
