/*
 * Shows the details of one outpatient visit, read from the launching intent's "key_data" extra.
 * onCreate loads the NPI provider list, fills the header from the visit and a provider lookup,
 * then lists the visit's services with OutpatientVisitServicesAdapter. Services are sorted by
 * serviced period when there are two or more. If the extra is missing, only the toolbar is set up.
 * The header hides each row whose data cannot be found.
 */
package com.valdanix.ibb.summary.medical_history.outpatient_visits;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.OutpatientVisit;
import com.valdanix.ibb.models.OutpatientVisitsService;

import java.util.List;

/**
 * This class is responsible for displaying the appropriate Outpatient Visits details page.
 */
public class OutpatientVisitDetails extends BaseActivity {
	
	@SuppressWarnings("unused")
	private static final String TAG = "OutpatientVisitDetails";
		
	private Api api;
	private List<NpiProvider> npiList;
	private MedicareParserUtils parserUtils;
    private RecyclerView recyclerView;
	private OutpatientVisitServicesAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outpatient_visits_details);

        // The Api comes from the application object, so this activity needs TheApplication as its
        // application class.
        api = ((TheApplication)getApplication()).getApi();
		parserUtils = new MedicareParserUtils();

		// The header lookup needs the provider list
		npiList = api.getNpiProviders();

		Intent intent = getIntent();
		OutpatientVisit outpatientVisit = intent.getParcelableExtra("key_data");
		if (outpatientVisit != null) {
			updateHeader(outpatientVisit);
			// A list with zero or one service needs no ordering, so the sort is skipped.
			if (outpatientVisit.getOutpatientVisitsService().size() > 1) {
				sortDescending(outpatientVisit.getOutpatientVisitsService());
			}
			recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
			adapter = new OutpatientVisitServicesAdapter(this, outpatientVisit.getOutpatientVisitsService());
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
	        recyclerView.setLayoutManager(mLayoutManager);
	        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
	        recyclerView.setAdapter(adapter);
		}
		
		setupActionBar();
	}

	private void sortDescending(List<OutpatientVisitsService> outpatientVisitServiceList) {
		parserUtils.sortByServicedPeriod(outpatientVisitServiceList);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home finishes this activity, and the item is still passed to the superclass.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setupActionBar() {
		Toolbar  toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
		// here.
		getSupportActionBar().setTitle(R.string.outpatient_visits_details_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	private void updateHeader(OutpatientVisit outpatientVisit) {
		TextView dateTv = findViewById(R.id.date_tv);
		TextView providerTv = findViewById(R.id.provider_tv);
		TextView telephoneTv = findViewById(R.id.telephone_tv);
		
		TextView diagnosisTv = findViewById(R.id.diagnosis_tv);
		TextView providerTypeTv = findViewById(R.id.provider_type_tv);

		View providerContainer = findViewById(R.id.provider_container);
		View telephoneContainer = findViewById(R.id.telephone_container);
		View diagnosisContainer = findViewById(R.id.diagnosis_container);
		View providertypeContainer = findViewById(R.id.provider_type_container);

        String providerName;
        String businessName;
		// Shows the billable period's end date; TextUtils.isEmpty is true for both null and "", so
		// either case shows "N/A".
		if (!TextUtils.isEmpty(outpatientVisit.getBillablePeriod().end)) {
			dateTv.setText(outpatientVisit.getBillablePeriod().end);
		} else {
			dateTv.setText("N/A");
		}
		// contains and indexOf compare with equals, so whether a provider is found depends on how
		// NpiProvider.equals treats this object, which has only the NPI set.
		NpiProvider criteria = new NpiProvider(null, outpatientVisit.getProviderNpi(), null, null, null,
				null, null, null, null, null, null, null, null, null, null);
		NpiProvider provider = null;
		if (npiList.contains(criteria)) {
			// indexOf returns the first equal entry, so with duplicates the earliest provider in
			// the list is used.
			int index = npiList.indexOf(criteria);
			provider = npiList.get(index);
		}
		// Without a matching provider, the provider, telephone and provider type rows are hidden.
		if (provider == null) {
			providerContainer.setVisibility(View.GONE);
			telephoneContainer.setVisibility(View.GONE);
			providertypeContainer.setVisibility(View.GONE);
		} else {
			providerContainer.setVisibility(View.VISIBLE);
			// The classification is rendered through Html.fromHtml, so any markup in it is
			// formatted rather than shown as text.
			providerTypeTv.setText(Html.fromHtml(provider.getClassification()));
			providerName = api.getUtils().formatProviderName(provider.getLegalFirstName(), provider.getLastName(),
					provider.getLegalCredentials());
			businessName = provider.getLegalBusinessName();
			// The formatted first name, last name and credentials are preferred; the business name
			// is used only when that is empty, and the row is hidden when both are empty.
			if (!TextUtils.isEmpty(providerName)) {// Preference is
				// firstname lastname
				// credentials
				providerTv.setText(api.getUtils().formatProviderName(provider.getLegalFirstName(), provider.getLastName(),
						provider.getLegalCredentials()));
			} else if (!TextUtils.isEmpty(businessName)) {
				providerTv.setText(provider.getLegalBusinessName());
			} else {
				providerContainer.setVisibility(View.GONE);
			}
			
			telephoneContainer.setVisibility(View.VISIBLE);
			// An empty formatted phone number shows "N/A" instead of a blank line.
			String phone = api.getUtils().formatTelephoneNumberFor(provider.getPhone());
			if (!TextUtils.isEmpty(phone)) {
				telephoneTv.setText(phone);
			} else {
				telephoneTv.setText("N/A");
			}
		}
		
		// The diagnosis row is shown only when the visit has a principal diagnosis and its code
		// maps to a conditions entry; either lookup failing hides it.
		if (outpatientVisit.getPrincipalDiagnosis() == null) {
			diagnosisContainer.setVisibility(View.GONE);
		} else {
			ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(outpatientVisit.getPrincipalDiagnosis().getCode());
			if (conditionsProcedures == null) {
				diagnosisContainer.setVisibility(View.GONE);
			} else {
				diagnosisContainer.setVisibility(View.VISIBLE);
				diagnosisTv.setText(conditionsProcedures.getDisplayText());
			}
		}
	}
}
