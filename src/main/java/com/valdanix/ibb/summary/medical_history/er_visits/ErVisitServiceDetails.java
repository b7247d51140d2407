/*
 * Shows one emergency-room visit passed in through the launching intent: a header with the visit
 * date and either the facility or the attending provider, then one inflated row per service
 * provider of that visit. Provider details come from the NPI list fetched once in onCreate; the
 * header and the rows find entries in it by building an NpiProvider that carries only an NPI. Each
 * row fills its own diagnosis and service sub-lists by inflating item layouts and resolving codes
 * through the conditions API. updateHeader runs before any row exists, so its activity-wide id
 * lookups, for ids such as provider_tv that rows reuse, can only reach header views.
 */
package com.valdanix.ibb.summary.medical_history.er_visits;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.database.Cpt;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.models.ErVisitService;
import com.valdanix.ibb.models.OtherDiagnosis;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.models.ServiceDiagnosis;
import com.valdanix.ibb.models.ServiceProvider;

import java.util.List;

public class ErVisitServiceDetails extends BaseActivity {

    private static final String TAG = "ErVisitServiceDetails";

    /**
     * Application-wide API object, used for NPI data, name and phone formatting and diagnosis
     * lookups.
     */
    private Api api;
    /**
     * Visit read from the intent extra "key_data"; stays null when the extra is absent, and then
     * no header or rows are built.
     */
    private ErVisit erVisit;
    /**
     * Fetched once and shared by updateHeader and createDetailViews; the row code checks it for
     * null, the header code does not.
     */
    private List<NpiProvider> npiList;
    private MedicareParserUtils parserUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.er_visits_details);

        api = ((TheApplication) getApplication()).getApi();
        parserUtils = new MedicareParserUtils();
        // The header is filled before the rows so the header lookups by id run while only header
        // views exist.
        erVisit = getIntent().getParcelableExtra("key_data");
        // the header and detail rows look providers up in this list
        npiList = api.getNpiProviders();

        if (erVisit != null) {
            updateHeader(erVisit);
            createDetailViews();
        }

        // Runs even without a visit, so the toolbar and its up button are always set.
        setupActionBar();
    }

    /**
     * Builds one row per service provider and appends it to details_container. A sole provider
     * whose NPI matches the visit's provider NPI, compared case-insensitively, goes through
     * handleTheUniqueDoctor; every other provider gets name, type, phone and diagnoses filled
     * here.
     */
    private void createDetailViews() {
        List<ServiceProvider> providers = erVisit.getServiceProviders();
        int providerCount = providers.size();
        ViewGroup container = findViewById(R.id.details_container);

        LayoutInflater inflater;
        // With no providers, nothing is added and the container keeps only what the layout
        // defines.
        if (providerCount > 0) {
            // Counts only rows built in the else branch, so the stripe pattern starts fresh from
            // those rows.
            int i = 0;
            for (ServiceProvider provider : providers) {

                inflater = LayoutInflater.from(this);
                View child = inflater.inflate(R.layout.er_visit_service_details_row, null);

                View rootView = child.findViewById(R.id.root);

                // Only applies when exactly one provider exists; with two providers, even one
                // matching the visit's provider takes the general branch.
                if (providerCount == 1 && provider.getProviderNpi().equalsIgnoreCase(
                        erVisit.getProviderNpi())) {
                    container.addView(child);
                    handleTheUniqueDoctor(provider, container, child);
                    // A sole matching provider always gets the odd-row colour, the same colour
                    // index 0 gets in the general branch.
                    rootView.setBackgroundColor(getResources().getColor(
                            R.color.summary_button_list_odd_row_color_er_visits));
                } else {
                    ServiceDiagnosis serviceDiagnosis = provider.getServiceDiagnosis();
                    List<OtherDiagnosis> otherDiagnosis = serviceDiagnosis.getOtherDiagnosis();

                    int services = provider.getErVisitServices().size();
                    String npiNumber = provider.getProviderNpi();
                    // Probe carrying only the NPI; contains and indexOf find a match through
                    // NpiProvider's equality, so the first list entry equal to this probe is used.
                    NpiProvider n = new NpiProvider(null, npiNumber, null, null, null, null,
                            null, null, null, null, null, null, null,
                            null, null);
                    NpiProvider p = null;
                    if (npiList != null && npiList.contains(n)) {
                        int pos = npiList.indexOf(n);
                        p = npiList.get(pos);
                    }


                    container.addView(child);
                    TextView providerName = child.findViewById(R.id.provider_tv);
                    TextView providerType = child.findViewById(R.id.provider_type_tv);
                    TextView providerTelephone = child.findViewById(R.id.telephone_tv);
                    TextView principalDiagnosis = child.findViewById(R.id.principal_diagnosis_tv);
                    // When the NPI is not in the list, name, type, phone and both diagnosis
                    // sections keep their layout defaults; services below are still listed.
                    if (p != null) {
                        String name = api.getUtils().formatProviderName(p.getLegalFirstName(),
                                p.getLastName(), p.getLegalCredentials());

                        if (!TextUtils.isEmpty(name)) {
                            child.findViewById(R.id.provider_container).setVisibility(View.VISIBLE);
                            providerName.setText(name);
                        } else {
                            child.findViewById(R.id.provider_container).setVisibility(View.GONE);
                        }

                        String providerTypeString = p.getClassification();
                        if (!TextUtils.isEmpty(providerTypeString)) {
                            child.findViewById(R.id.provider_type_container).setVisibility(View.VISIBLE);
                            providerType.setText(p.getClassification());
                        } else {
                            child.findViewById(R.id.provider_type_container).setVisibility(View.GONE);
                        }

                        String telephone = utils
                                .formatTelephoneNumberFor(p.getPhone());
                        if (!TextUtils.isEmpty(telephone)) {
                            child.findViewById(R.id.telephone_container).setVisibility(View.VISIBLE);
                            providerTelephone.setText(telephone);
                        } else {
                            child.findViewById(R.id.telephone_container).setVisibility(View.GONE);
                        }



                        // With no principal diagnosis, the principal container keeps its layout
                        // visibility because getPrincipalDiagnosis is never called.
                        if (serviceDiagnosis.getPrincipalDiagnosis() != null) {
                            getPrincipalDiagnosis(principalDiagnosis, child,
                                    serviceDiagnosis.getPrincipalDiagnosis());
                        }

                        if (otherDiagnosis != null && otherDiagnosis.size() > 0) {
                            child.findViewById(R.id.other_diagnosis_container).setVisibility(View.VISIBLE);
                            getOtherDiagnosis(otherDiagnosis, child);
                        } else {
                            child.findViewById(R.id.other_diagnosis_container).setVisibility(View.GONE);
                        }


                    }
                    // Services are listed whether or not the provider was found in the NPI list.
                    if (services > 0) {
                        child.findViewById(R.id.services_container).setVisibility(View.VISIBLE);
                        listServices(provider, container, child);
                    }

                    // Alternates stripes by position: rows 0, 1, 2 get the odd, even and odd
                    // colours, so the first row uses the "odd" colour.
                    if (i % 2 == 0) {
                        rootView.setBackgroundColor(
                                getResources().getColor(
                                        R.color.summary_button_list_odd_row_color_er_visits));
                    } else {
                        rootView.setBackgroundColor(getResources().getColor(
                                R.color.summary_button_list_even_row_color_er_visits));
                    }
                    i++;
                }
            }

        }
    }

    /**
     * Fills a row for the visit's own provider without provider name, type or phone, since the
     * header already shows the visit's facility or doctor. Other diagnoses and services are
     * handled as in the general rows.
     */
    private void handleTheUniqueDoctor(ServiceProvider provider, ViewGroup container, View child) {

        List<ErVisitService> items = provider.getErVisitServices();

        ServiceDiagnosis serviceDiagnosis = provider.getServiceDiagnosis();
        List<OtherDiagnosis> diagnosis = serviceDiagnosis.getOtherDiagnosis();
        TextView principalDiagnosis = child.findViewById(R.id.principal_diagnosis_tv);

        // The principal diagnosis is shown only when its code differs, case-insensitively, from
        // the visit's principal diagnosis code; on a match the container keeps its layout
        // visibility.
        if (serviceDiagnosis.getPrincipalDiagnosis() != null) {
            if (!serviceDiagnosis.getPrincipalDiagnosis().getCode()
                    .equalsIgnoreCase(erVisit.getPrincipalDiagnosis().getCode())) {
                getPrincipalDiagnosis(principalDiagnosis, child,
                        serviceDiagnosis.getPrincipalDiagnosis());
            }
        }

        if (diagnosis != null && diagnosis.size() > 0) {
            child.findViewById(R.id.other_diagnosis_container).setVisibility(View.VISIBLE);
            getOtherDiagnosis(diagnosis, child);
        } else {
            child.findViewById(R.id.other_diagnosis_container).setVisibility(View.GONE);
        }

        if (items != null && items.size() > 0) {
            child.findViewById(R.id.services_container).setVisibility(View.VISIBLE);
            listServices(provider, container, child);
        }


    }

    /**
     * Appends one inflated item per service to the row's services group. The provider's list
     * itself is passed to the sort, not a copy.
     */
    private void listServices(ServiceProvider provider, ViewGroup container, View child) {
        View item;
        LayoutInflater inflater;
        List<ErVisitService> items = provider.getErVisitServices();
        // Sorting is skipped for zero or one item, where order cannot change.
        if (items.size() > 1) {
            sortDescending(items);
        }
        for (ErVisitService ev : items) {
            inflater = LayoutInflater.from(this);
            item = inflater.inflate(R.layout.er_visit_details_prodedure_row_item, null);

            TextView serviceCodeLabel = item.findViewById(R.id.service_lbl_tv);
            String serviceCode = ev.getServiceCode();
            String standard = ev.getStandard();
            // A non-empty service code is turned into a label by Cpt using the code's standard;
            // otherwise the service's own label text is shown.
            if (!TextUtils.isEmpty(serviceCode)) {

                serviceCodeLabel.setVisibility(View.VISIBLE);
                serviceCodeLabel.setText(Cpt.getLabel(serviceCode, standard));
            } else {
                String serviceLabel = ev.getServiceLabel();
                serviceCodeLabel.setText(serviceLabel);
            }
            String service = ev.getService();
            ((TextView) item.findViewById(R.id.service_tv)).setText(service);
            ViewGroup servicesContainer = child.findViewById(R.id.services);
            servicesContainer.addView(item);
        }
    }

    /**
     * Delegates ordering to MedicareParserUtils.sortByServicedPeriod; the list is raw-typed here,
     * so element types are not checked at this call.
     */
    private void sortDescending(List items) {
        parserUtils.sortByServicedPeriod(items);


    }

    /**
     * Adds one text item per other diagnosis to the row's other_diagnosis_row, appending after any
     * items already there.
     */
    private void getOtherDiagnosis(List<OtherDiagnosis> diagnosisItems, View child) {
        View diagItem;
        LayoutInflater inflater;
        for (OtherDiagnosis diagnosis : diagnosisItems) {
            inflater = LayoutInflater.from(this);
            diagItem = inflater.inflate(R.layout.other_diagnosis, null);
            ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(
                    diagnosis.getCode());
            // Uses the display text only when the lookup reports found and the text is non-empty;
            // otherwise the code from the lookup result is shown.
            if (cp.getFound() && !TextUtils.isEmpty(cp.getDisplayText())) {
                ((TextView) diagItem.findViewById(R.id.diagnosis_tv)).setText(
                        cp.getDisplayText());

            } else {
                ((TextView) diagItem.findViewById(R.id.diagnosis_tv)).setText(
                        cp.getCode());
            }
            ViewGroup otherDiagnosisRow = child.findViewById(R.id.other_diagnosis_row);
            otherDiagnosisRow.addView(diagItem);
        }

    }

    /**
     * Unlike getOtherDiagnosis, this ignores the found flag and has no fallback to the code: an
     * empty display text hides the whole principal container.
     */
    private void getPrincipalDiagnosis(TextView principalDiagnosis, View child,
                                       PrincipalDiagnosis serviceDiagnosis) {
        ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(
                serviceDiagnosis.getCode());
        if (!TextUtils.isEmpty(cp.getDisplayText())) {
            child.findViewById(R.id.principal_diagnosis_container).setVisibility(View.VISIBLE);
            principalDiagnosis.setText(cp.getDisplayText());
        } else {
            child.findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home closes this screen; the event is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        // setSupportActionBar must run before getSupportActionBar, which returns null when no
        // action bar has been set.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.outpatient_visits_details_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Fills the header from the visit: date, then either the facility or the doctor, looked up by
     * NPI in npiList. The facility wins when both are found; when neither is found, provider and
     * facility views keep their layout defaults.
     */
    private void updateHeader(ErVisit item) {

        TextView date = findViewById(R.id.date_tv);
        TextView provider = findViewById(R.id.provider_tv);
        TextView providerTelephone = findViewById(R.id.telephone_tv);
        TextView providerType = findViewById(R.id.provider_type_tv);
        View providerContainer = findViewById(R.id.provider_container);
        View telephoneContainer = findViewById(R.id.telephone_container);
        View facilityContainer = findViewById(R.id.facility_container);
        TextView facilityName = findViewById(R.id.facility_tv);
        View providerTypeContainer = findViewById(R.id.provider_type_container);
        View facilityTelephoneContainer = findViewById(R.id.facility_telephone_number_container);
        TextView facilityTelephoneTv = findViewById(R.id.facility_telephone_number_tv);
        // Both diagnosis sections in the header are always hidden; diagnoses appear only in the
        // rows.
        findViewById(R.id.principal_diagnosis_container).setVisibility(View.GONE);
        findViewById(R.id.admitting_diagnosis_container).setVisibility(View.GONE);

        // A non-empty billable period start is shown as-is, without reformatting; otherwise "N/A".
        if (!TextUtils.isEmpty(item.getBillablePeriod().start)) {
            date.setText(item.getBillablePeriod().start);
        } else {
            date.setText("N/A");
        }
        NpiProvider f = new NpiProvider(null, item.getFacilityNpi(), null, null, null,
                null, null, null, null, null, null,
                null, null, null, null);
        NpiProvider facility = null;
        if (npiList.contains(f)) {
            int pos = npiList.indexOf(f);
            facility = npiList.get(pos);
        }
        NpiProvider n = new NpiProvider(null, item.getProviderNpi(), null, null, null,
                null, null, null, null, null, null,
                null, null, null, null);
        NpiProvider doctor = null;
        if (npiList.contains(n)) {
            int pos = npiList.indexOf(n);
            doctor = npiList.get(pos);

        }

        if (facility != null) {
            // A facility with a business name hides the provider fields; with an empty name only
            // the facility container is hidden and the provider fields keep their layout
            // visibility.
            if (!TextUtils.isEmpty(facility.getLegalBusinessName())) {
                facilityContainer.setVisibility(View.VISIBLE);
                providerContainer.setVisibility(View.GONE);
                telephoneContainer.setVisibility(View.GONE);
                providerTypeContainer.setVisibility(View.GONE);
                facilityName.setText(
                        facility.getLegalBusinessName());
            } else {
                facilityContainer.setVisibility(View.GONE);
            }
            String facilityTelephone = api.getUtils().formatTelephoneNumberFor(facility.getPhone());
            // The facility phone line is shown whenever the facility is found, with "N/A" when the
            // formatted number is empty.
            facilityTelephoneContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(facilityTelephone)) {
                facilityTelephoneTv.setText(api.getUtils().formatTelephoneNumberFor(facility.getPhone()));
            } else {
                facilityTelephoneTv.setText("N/A");
            }

        } else if (doctor != null) {
            facilityContainer.setVisibility(View.GONE);
            facilityTelephoneContainer.setVisibility(View.GONE);
            // The classification is parsed as HTML, so tags and entities in it are rendered rather
            // than shown literally.
            providerType.setText(Html.fromHtml(
                    doctor.getClassification()));
            providerContainer.setVisibility(View.VISIBLE);
            // The doctor's name and phone are shown even when the formatted text is empty, unlike
            // the rows, which hide empty fields.
            provider.setText(api.getUtils()
                    .formatProviderName(doctor.getLegalFirstName(), doctor.getLastName(),
                            doctor.getLegalCredentials()));
            telephoneContainer.setVisibility(View.VISIBLE);
            providerTelephone.setText(api.getUtils()
                    .formatTelephoneNumberFor(doctor.getPhone()));

        }
    }

}
