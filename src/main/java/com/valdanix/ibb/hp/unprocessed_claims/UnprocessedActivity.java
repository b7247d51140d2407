/*
 * Shows the Medicare unprocessed claims as a vertical list with dividers between rows. onCreate
 * takes the Api from the application, sets up the RecyclerView and hands the claims list to
 * UnprocessedAdapter, which renders one row per claim.
 */
package com.valdanix.ibb.hp.unprocessed_claims;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.models.Unprocessed;

import java.util.List;

public class UnprocessedActivity extends BaseActivity
{
	private Api mApi;
	private RecyclerView mRecyclerView;
	private UnprocessedAdapter mAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medicare_unprocessed_activity);
		// The cast throws ClassCastException unless TheApplication is the app's application class.
		mApi = ((TheApplication) getApplication()).getApi();
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.addItemDecoration(new DividerItemDecoration(this,
		                                                          DividerItemDecoration.VERTICAL));
		mAdapter = new UnprocessedAdapter(this, mApi);
		// The claims are read once, while the activity is created, so later changes to the source
		// appear only after another update call.
		List<Unprocessed> unprocesseds = mApi.getMedicareUnprocessedClaims();
		// Attaching the adapter before it has data works because getItemCount returns 0 while its
		// list is null. update then fills the list and redraws.
		mRecyclerView.setAdapter(mAdapter);
		mAdapter.update(unprocesseds);
	}
}
