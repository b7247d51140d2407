/*
 * Screen for one home health care record. It shows a header with billable dates, the provider
 * (looked up by NPI), and the principal diagnosis, above a RecyclerView of the record's services.
 * onCreate loads the NPI provider list from the app's Api and reads the record from the launching
 * Intent. It then fills the header, sorts the services when there are two or more, and attaches
 * the adapter. If the Intent carries no record, only the toolbar is set up.
 */
package com.valdanix.ibb.summary.medical_history.home_health_care;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.models.HomeHealthCareService;

import java.util.List;

public class HomeHealthCareServiceDetails extends BaseActivity {

    
    private Api                                            api;
    private static final String                            TAG               = HomeHealthCareServiceDetails.class.getSimpleName();
    private RecyclerView recyclerView;
    private HomeHealthCareServiceAdapter adapter;
    /**
     * Filled in onCreate before updateHeader runs; updateHeader searches it to find the record's
     * provider.
     */
    private List<NpiProvider> npiList;
    private MedicareParserUtils parserUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_health_care_service_detail);
        api = ((TheApplication) getApplication()).getApi();
        parserUtils = new MedicareParserUtils();
        // the header looks up the provider in this list, so it has to be loaded first
        npiList = api.getNpiProviders();

        // The record arrives as a Parcelable extra under "key_data". When it is absent, the header
        // and the list are left as the layout defines them.
        HomeHealthCare homeHealthCare = getIntent()
                .getParcelableExtra("key_data");

        if (homeHealthCare != null) {
            updateHeader(homeHealthCare);
            List<HomeHealthCareService> homeHealthCareServices = homeHealthCare.getHomeHealthCareServices();
            // Sorting is skipped for zero or one entry. The adapter below reads the list back from
            // the record, so it shows whatever order the sort left in that list.
            if(homeHealthCareServices.size() > 1){
                sortDescending(homeHealthCareServices);
            }

            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            adapter = new HomeHealthCareServiceAdapter(HomeHealthCareServiceDetails.this, homeHealthCare.getHomeHealthCareServices());
            LinearLayoutManager layoutManager = new LinearLayoutManager(HomeHealthCareServiceDetails.this);
            recyclerView.setLayoutManager(layoutManager);
            // Adds a vertical divider between service rows.
            recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(adapter);
        }
        // Runs whether or not a record was found, so the toolbar and Up button are always set up.
        setupActionBar();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up/home item closes this screen. Control then falls through to the
        // superclass for every item.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed first; the getSupportActionBar calls that follow rely on
        // it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.home_health_care_service_details_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void updateHeader(HomeHealthCare homeHealthCare) {
        TextView startDateTv = (TextView) findViewById(R.id.start_date_tv);
        TextView endDateTv = (TextView) findViewById(R.id.end_date_tv);
        TextView providerTv = (TextView) findViewById(R.id.provider_tv);
        TextView telephoneNumberTv = (TextView) findViewById(R.id.telephone_number_tv);
        ViewGroup providerTypeContainer = (ViewGroup) findViewById(R.id.provider_type_container);
        TextView providerTypeTv = (TextView) findViewById(R.id.provider_type_tv);
        ViewGroup principalDiagnosisContainer = (ViewGroup) findViewById(R.id.principal_diagnosis_container);
        TextView principalDiagnosisTv = (TextView) findViewById(R.id.principal_diagnosis_tv);
        TextView serviceTv = (TextView) findViewById(R.id.service_tv);


        View providerContainer = findViewById(R.id.provider_container);
        View telephoneContainer = findViewById(R.id.telephone_container);

        // Without a billable period, both dates show "N/A".
        if(homeHealthCare.getBillablePeriod() != null){
            startDateTv.setText(homeHealthCare.getBillablePeriod().start);
            endDateTv.setText(homeHealthCare.getBillablePeriod().end);
        } else {
            startDateTv.setText("N/A");
            endDateTv.setText("N/A");
        }

        // A probe whose only set field is the record's provider NPI. contains and indexOf both
        // compare with equals, so a match depends on how NpiProvider.equals treats a probe whose
        // other fields are null.
        NpiProvider searchProvider = new NpiProvider(null, homeHealthCare.getProviderNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
        NpiProvider provider = null;

        if(npiList.contains(searchProvider)){
            int indexOfProvider = npiList.indexOf(searchProvider);
            provider = npiList.get(indexOfProvider);
        }

        // When no provider matches, the provider, telephone and provider-type rows are all hidden.
        // When one matches, the name and phone are formatted through the Api's utils.
        if(provider == null){
            providerContainer.setVisibility(View.GONE);
            telephoneContainer.setVisibility(View.GONE);
            providerTypeContainer.setVisibility(View.GONE);
        } else {
            providerContainer.setVisibility(View.VISIBLE);
            providerTypeTv.setText(provider.getClassification());
            providerContainer.setVisibility(View.VISIBLE);
            providerTv.setText(api.getUtils().formatProviderName(provider.getLegalFirstName(),
                    provider.getLastName(),
                    provider.getLegalCredentials()));
            telephoneContainer.setVisibility(View.VISIBLE);
            telephoneNumberTv.setText(api.getUtils().formatTelephoneNumberFor(provider.getPhone()));

        }

        // The diagnosis row shows only when a principal diagnosis exists, its diagnosis text is
        // non-empty, and a lookup of its code returns a found entry. In every other case the row
        // is hidden.
        if(homeHealthCare.getPrincipalDiagnosis() == null){
            principalDiagnosisContainer.setVisibility(View.GONE);
        }else if(!TextUtils.isEmpty(homeHealthCare.getPrincipalDiagnosis().getDiagnosis())){
            ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(homeHealthCare.getPrincipalDiagnosis().getCode());
            if(conditionsProcedures != null && conditionsProcedures.getFound()){
                principalDiagnosisContainer.setVisibility(View.VISIBLE);
                principalDiagnosisTv.setText(conditionsProcedures.getDisplayText());
            } else {
                principalDiagnosisContainer.setVisibility(View.GONE);
            }

        }
        else {
            principalDiagnosisContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Hands the list to the parser utilities, which sort it by serviced date.
     */
    private void sortDescending(List homeHealthCareService){
        parserUtils.sortByServicedDate(homeHealthCareService);
    }
}
