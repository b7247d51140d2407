/*
 * Shows a deduplicated condition and its duplicates as a list of detail rows, with the parent
 * first. Each row finds its full Condition among the Api's conditions by hash. It then fills a
 * description from the matching ConditionsProcedures or the raw code, a diagnosed date from the
 * end of the billing period, and a provider name found by NPI among the stored NPI providers. A
 * delete control appears only on self-entered rows other than the parent, and only when the
 * adapter was created with selfEntered set. Tapping it removes the row from the backing list and
 * notifies ConditionDeleteListener.
 */
package com.valdanix.ibb.summary.conditions;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.summary.listeners.ConditionDeleteListener;

import java.util.ArrayList;
import java.util.List;

public class ConditionDetailsAdapter extends RecyclerView.Adapter<ConditionDetailsAdapter.ViewHolder>
{
	private static final String TAG = "ConditionDetailsAdapter";

	/**
	 * Taken from the Api once in the constructor and searched on every bind.
	 */
	private List<Condition> items;
	/**
	 * Row model: index 0 is the parent entry and the rest are its duplicates, so a parent with two
	 * duplicates gives three rows.
	 */
	private List<DeduplicatedCondition> parentDeduplicationWithChildren;
	private LayoutInflater inflater;
	private Api api;
	private ConditionDeleteListener listener;
	boolean selfEntered;
	private List<NpiProvider> npiList;

	public ConditionDetailsAdapter(Api api, Context context, DeduplicatedCondition deduplicatedCondition, boolean selfEntered, ConditionDeleteListener listener)
	{
		this.inflater = LayoutInflater.from(context);
		this.items = api.getConditions();
		this.parentDeduplicationWithChildren = buildDeduplicatedList(deduplicatedCondition);
		this.api = api;
		this.listener = listener;
		this.selfEntered = selfEntered;
		this.npiList = api.getNpiProviders();
	}

	private List<DeduplicatedCondition> buildDeduplicatedList(DeduplicatedCondition deduplicatedCondition)
	{
		List<DeduplicatedCondition> deduplicatedWithChildren = new ArrayList<>();
		deduplicatedWithChildren.add(deduplicatedCondition);
		deduplicatedWithChildren.addAll(deduplicatedCondition.getDuplicates());
		return deduplicatedWithChildren;
	}

	@Override
	public ConditionDetailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ConditionDetailsAdapter.ViewHolder(inflater.inflate(R.layout.conditions_detail_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final ConditionDetailsAdapter.ViewHolder holder, int position)
	{
		final DeduplicatedCondition deduplicatedCondition = parentDeduplicationWithChildren.get(position);
		// The full Condition is found through a HashCondition lookup by hash. If none matches, the
		// row's texts are cleared and its delete action is removed.
		int index = items.indexOf(new HashCondition(deduplicatedCondition.getHash()));
		if (index == -1)
		{
			holder.deleteIv.setOnClickListener(null);
			holder.delete.setVisibility(View.GONE);
			holder.detailsTv.setText("");
			holder.diagnosedTv.setText("");
			holder.providerTv.setText("");
			holder.providerContainer.setVisibility(View.GONE);
			return;
		}
		final Condition condition = items.get(index);
		holder.deleteIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Removes the entry before calling the listener; this adapter calls no notify
				// method itself. The position is read through getAdapterPosition at click time,
				// not captured at bind time, so it reflects moves made since the row was bound.
				parentDeduplicationWithChildren.remove(holder.getAdapterPosition());
				listener.onDelete(condition, deduplicatedCondition, holder.getAdapterPosition());
			}
		});

		ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());

		NpiProvider filteredProvider = null;

		// A probe that carries only the condition's NPI; contains and indexOf depend on
		// NpiProvider.equals matching a stored entry against this probe.
		NpiProvider searchProvider = new NpiProvider(null,
				condition.getProviderNpi(),
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null);

		if (npiList.contains(searchProvider))
		{
			int index2 = npiList.indexOf(searchProvider);
			filteredProvider = npiList.get(index2);
		}
		String provider = null;
		if (filteredProvider != null)
		{

			provider = api.getUtils().formatProviderName(
					filteredProvider.getLegalFirstName(),
					filteredProvider.getLastName(),
					filteredProvider.getLegalCredentials());
		}

		// An unmatched NPI, or a formatted name that comes back empty, hides the provider section.
		if (TextUtils.isEmpty(provider))
		{
			holder.providerContainer.setVisibility(View.GONE);
		}
		else
		{
			holder.providerContainer.setVisibility(View.VISIBLE);
			holder.providerTv.setText(provider);
		}

		// The description falls back from the ConditionsProcedures display text to the raw
		// condition code; if neither exists, the details section is hidden.
		if (conditionsProcedures != null)
		{
			holder.detailsTv.setText(conditionsProcedures.getDisplayText());
		}
		else if (condition.getCode() != null)
		{
			holder.detailsTv.setText(condition.getCode());
		}
		else
		{
			holder.detailsContainer.setVisibility(View.GONE);
		}

		if (condition.getBillablePeriod() != null)
		{
			holder.diagnosedTv.setText(condition.getBillablePeriod().end);
		}
		else
		{
			holder.diagnosedContainer.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(provider))
		{
			holder.providerTv.setText(provider);
		}
		else
		{
			holder.providerContainer.setVisibility(View.GONE);
		}

		// Example: with selfEntered true, a SELF_ENTERED duplicate at position 2 shows delete,
		// while the parent at position 0 never does, whatever its type.
		if (selfEntered)
		{
			if (deduplicatedCondition.getType().equals(Api.ModelType.SELF_ENTERED))
			{
				if (holder.getAdapterPosition() == 0)
				{
					holder.delete.setVisibility(View.GONE);
				}
				else
				{
					holder.delete.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				holder.delete.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.delete.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount()
	{
		// A null or empty row list reports zero rows.
		if (parentDeduplicationWithChildren == null || parentDeduplicationWithChildren.size() == 0)
		{
			return 0;
		}
		return parentDeduplicationWithChildren.size();
	}

	/**
	 * Caches the row's child views once, so binding does not repeat the lookups.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder
	{
		private TextView detailsTv;
		private TextView diagnosedTv;
		private TextView providerTv;
		private View detailsContainer;
		private View diagnosedContainer;
		private View providerContainer;
		private View delete;
		private View deleteIv;

		private ViewHolder(View itemView)
		{
			super(itemView);
			detailsTv = (TextView) itemView.findViewById(R.id.details_tv);
			diagnosedTv = (TextView) itemView.findViewById(R.id.diagnosed_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			detailsContainer = itemView.findViewById(R.id.details_container);
			diagnosedContainer = itemView.findViewById(R.id.diagnosed_container);
			providerContainer = itemView.findViewById(R.id.provider_container);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			delete = itemView.findViewById(R.id.delete);
			deleteIv = itemView.findViewById(R.id.delete_iv);
		}
	}
}
