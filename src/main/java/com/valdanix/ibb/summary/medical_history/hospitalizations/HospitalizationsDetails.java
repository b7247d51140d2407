/*
 * Detail screen for one hospitalization. It shows admission and discharge dates, the facility, the
 * admitting physician, the admitting and principal diagnoses, the other conditions, and one row
 * per procedure. onCreate reads the hospitalization from the Intent and sorts its procedures. It
 * then passes the hospitalization and its procedures together to the Api, which builds a map from
 * NPI keys to providers. updateHeader reads that map for the facility, the physician and each
 * procedure's provider, so the map must exist before it runs. Condition and procedure rows are
 * inflated and added to containers directly, not through an adapter.
 */
package com.valdanix.ibb.summary.medical_history.hospitalizations;

import android.os.Bundle;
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
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.database.Cpt;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.AdmittingDiagnosis;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Hospitalization;
import com.valdanix.ibb.models.HospitalizationProcedures;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;

public class HospitalizationsDetails extends BaseActivity {

    
    private Api              api;
    private static final String                 TAG                 = HospitalizationsDetails.class
            .getSimpleName();

    private Utils                               utils;
    /**
     * Set in onCreate only when a hospitalization is present. updateHeader is called only in that
     * case, so it never sees this map unset.
     */
    private Map<NpiKey, NpiProvider> npiProvidersMap;
    private MedicareParserUtils parserUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hospitalization_cpt_details);
        utils = new Utils();
        api = ((TheApplication) getApplication()).getApi();
        parserUtils = new MedicareParserUtils();
        // The record arrives as a Parcelable extra under "key_hospitalization". Without it, only
        // the toolbar is set up.
        Hospitalization hospitalization = getIntent().getParcelableExtra("key_hospitalization");

        if (hospitalization != null) {

            // A raw list mixing the hospitalization with its procedure objects, so one
            // createNpiMap call can gather providers for the header and for every procedure row.
            List models = new ArrayList<>();
            models.add(hospitalization);
            List<HospitalizationProcedures> hospitalizationProcedures = hospitalization.getHospitalizationProcedures();
            // Sorting happens before the procedures are copied into models and before updateHeader
            // builds rows, so the rows appear in the sorted order.
            if(hospitalizationProcedures.size() > 1){
                sortProceduresDescending(hospitalizationProcedures);
            }
            if(hospitalizationProcedures.size() > 0) {
                models.addAll(hospitalizationProcedures);
            }
            // Must come before updateHeader, which reads npiProvidersMap for every provider
            // lookup.
            npiProvidersMap = api.createNpiMap(models);

            updateHeader(hospitalization);

        }
        setupActionBar();
    }

    private void sortProceduresDescending(List proceduresList){
        // Delegates to the parser utilities, which sort the list by serviced period.
        parserUtils.sortByServicedPeriod(proceduresList);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home closes the screen. Control then falls through to the superclass for every item.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.hospitalization_visits_details_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void updateHeader(Hospitalization hospitalization) {
        
        DateTimeFormat.forPattern("yyyy-MM-dd");
        NpiProvider facility = null, physician = null;

        // Both lookups build a new NpiKey from the NPI, so a hit depends on NpiKey's equals and
        // hashCode. A missing NPI yields null and its rows are hidden below.
        facility = npiProvidersMap
                .get(new NpiKey(hospitalization.getFacilityNpi()));
        physician = npiProvidersMap
                .get(new NpiKey(hospitalization.getProviderNpi()));

        String facilityName = null;
        String facilityPhoneNumber = null;

        String providerName = null;
        String providerClass = null;
        String providerRawPhone = null;
        String providerPhoneNumber = null;

        // For a facility, the display name is the legal business name, and the phone is formatted
        // before any visibility checks.
        if (facility != null) {
            facilityName = facility.getLegalBusinessName();
            facilityPhoneNumber = facility.getPhone();
            facilityPhoneNumber = utils.formatTelephoneNumberFor(facilityPhoneNumber);
        }

        AdmittingDiagnosis admittingDiagnosis = hospitalization.getAdmittingDiagnosis();
        PrincipalDiagnosis principalDiagnosis = hospitalization.getPrincipalDiagnosis();

        // The raw phone is kept separately from the formatted one because the provider telephone
        // row's visibility is decided on the raw value below.
        if (physician != null) {
            providerName = utils.formatProviderName(physician.getLegalFirstName(),
                    physician.getLastName(),
                    physician.getLegalCredentials());
            providerClass = physician.getClassification();

            providerRawPhone = physician.getPhone();
            providerPhoneNumber = utils.formatTelephoneNumberFor(providerRawPhone);
        }

        // Admission shows the billable period's start and discharge shows its end. Either one is
        // "N/A" when the period is missing.
        if (hospitalization.getBillablePeriod() != null) {
            ((TextView) findViewById(R.id.admission_date_tv)).setText(hospitalization.getBillablePeriod().start);
        } else {
            ((TextView) findViewById(R.id.admission_date_tv)).setText("N/A");
        }

        if (hospitalization.getBillablePeriod() != null) {
            ((TextView) findViewById(R.id.discharge_date_tv)).setText(hospitalization.getBillablePeriod().end);
        } else {
            ((TextView) findViewById(R.id.discharge_date_tv)).setText("N/A");
        }

        // Each field's label and value are shown or hidden together, so no label is left standing
        // without a value.
        if (!TextUtils.isEmpty(facilityPhoneNumber)) {
            findViewById(R.id.facility_telephone_number_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.facility_telephone_number_lbl_tv).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.facility_telephone_number_tv)).setText(facilityPhoneNumber);

        } else {
            findViewById(R.id.facility_telephone_number_tv).setVisibility(View.GONE);
            findViewById(R.id.facility_telephone_number_lbl_tv).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(facilityName)) {
            findViewById(R.id.facility_name_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.facility_name_lbl_tv).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.facility_name_tv)).setText(facilityName);
        } else {
            findViewById(R.id.facility_name_tv).setVisibility(View.GONE);
            findViewById(R.id.facility_name_lbl_tv).setVisibility(View.GONE);
        }

        // A diagnosis shows only when the code lookup returns a found entry. Otherwise both its
        // label and value are hidden, even if the diagnosis object exists.
        if(admittingDiagnosis == null){
            findViewById(R.id.admitting_diagnosis_lbl_tv).setVisibility(View.GONE);
            findViewById(R.id.admitting_diagnosis_tv).setVisibility(View.GONE);
        } else {
            ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(admittingDiagnosis.getCode());
            if(conditionsProcedures != null && conditionsProcedures.getFound()) {
                findViewById(R.id.admitting_diagnosis_lbl_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.admitting_diagnosis_tv).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.admitting_diagnosis_tv)).setText(conditionsProcedures.getDisplayText());
            } else {
                findViewById(R.id.admitting_diagnosis_lbl_tv).setVisibility(View.GONE);
                findViewById(R.id.admitting_diagnosis_tv).setVisibility(View.GONE);
            }
        }

        if(principalDiagnosis == null){
            findViewById(R.id.principal_diagnosis_lbl_tv).setVisibility(View.GONE);
            findViewById(R.id.principal_diagnosis_tv).setVisibility(View.GONE);
        } else {
            ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
            if(conditionsProcedures != null && conditionsProcedures.getFound()) {
                findViewById(R.id.principal_diagnosis_lbl_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.principal_diagnosis_tv).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.principal_diagnosis_tv)).setText(conditionsProcedures.getDisplayText());
            } else {
                findViewById(R.id.principal_diagnosis_lbl_tv).setVisibility(View.GONE);
                findViewById(R.id.principal_diagnosis_tv).setVisibility(View.GONE);
            }
        }


        if (!TextUtils.isEmpty(providerName)) {
            findViewById(R.id.admitting_physician_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.admitting_physician_lbl_tv).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.admitting_physician_tv)).setText(providerName);
        } else {
            findViewById(R.id.admitting_physician_tv).setVisibility(View.GONE);
            findViewById(R.id.admitting_physician_lbl_tv).setVisibility(View.GONE);
        }

        // Visibility follows the raw phone, while the text set is the formatted number.
        if (!TextUtils.isEmpty(providerRawPhone)) {
            findViewById(R.id.provider_telephone_number_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.provider_telephone_number_lbl_tv).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.provider_telephone_number_tv)).setText(providerPhoneNumber);
        } else {
            findViewById(R.id.provider_telephone_number_tv).setVisibility(View.GONE);
            findViewById(R.id.provider_telephone_number_lbl_tv).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(providerClass)) {
            findViewById(R.id.provider_type_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.provider_type_lbl_tv).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.provider_type_tv)).setText(providerClass);
        } else {
            findViewById(R.id.provider_type_tv).setVisibility(View.GONE);
            findViewById(R.id.provider_type_lbl_tv).setVisibility(View.GONE);
        }

        ViewGroup other_condtions_container = (ViewGroup) findViewById(R.id.other_conditions_container);

        LayoutInflater layoutInflater = getLayoutInflater();

        // One row is inflated per condition, with a null parent, so it takes no layout params from
        // the container until addView. The display text is used when the lookup reports found and
        // the text is non-empty. Otherwise the returned entry's code is shown; for example, found
        // with empty text shows the code.
        for(Condition condition : hospitalization.getConditions()){
            View otherCond = layoutInflater.inflate(R.layout.other_conditions, null);
            ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());
            if(conditionsProcedures.getFound() && !TextUtils.isEmpty(conditionsProcedures.getDisplayText())){
                ((TextView)otherCond.findViewById(R.id.condition_tv)).setText(conditionsProcedures.getDisplayText());
            } else {
                ((TextView)otherCond.findViewById(R.id.condition_tv)).setText(conditionsProcedures.getCode());
            }
            other_condtions_container.addView(otherCond);
        }


        ViewGroup cpt_container = (ViewGroup) findViewById(R.id.cpt_container);

        // Counts only procedure rows actually added, and drives the two alternating background
        // colors.
        int i = 0;
        if(hospitalization.getHospitalizationProcedures() != null) {
            if(hospitalization.getHospitalizationProcedures().size() > 0) {
                for (HospitalizationProcedures hospitalizationProcedures : hospitalization.getHospitalizationProcedures()) {
                    View cpt_view = layoutInflater.inflate(R.layout.hospitalizations_cpt_list_row, null);
                    View root = cpt_view.findViewById(R.id.root);
                    NpiProvider physicianProcedure = null;
                    // providerName and providerClass are reset for each procedure. Without that, a
                    // procedure with no matching provider would show the header physician's or the
                    // previous row's values.
                    physicianProcedure = npiProvidersMap.get(new NpiKey(hospitalizationProcedures.getProviderNpi()));
                    String providerPhone = null;
                    providerName = null;
                    providerClass = null;

                    if(physicianProcedure != null){
                        providerName = utils.formatProviderName(physicianProcedure.getLegalFirstName(),
                                physicianProcedure.getLastName(),
                                physicianProcedure.getLegalCredentials());
                        providerClass = physicianProcedure.getClassification();
                        providerPhone = physicianProcedure.getPhone();
                    }

                    // Called even when no provider was found (providerPhone null). The telephone
                    // container is hidden when the result is empty.
                    providerPhoneNumber = utils.formatTelephoneNumberFor(providerPhone);

                    TextView dateTv = (TextView) cpt_view.findViewById(R.id.start_date_tv);
                    TextView doctorTv = (TextView) cpt_view.findViewById(R.id.doctor_name_tv);
                    TextView providerTypeTv = (TextView) cpt_view.findViewById(R.id.provider_type_tv);
                    TextView telephoneTv = (TextView) cpt_view.findViewById(R.id.telephone_tv);
                    TextView diagnosisTv = (TextView) cpt_view.findViewById(R.id.diagnosis_tv);
                    TextView procedureTv = (TextView) cpt_view.findViewById(R.id.procedure_tv);
                    TextView cptLblTv = (TextView) cpt_view.findViewById(R.id.procedure_lbl_tv);


                    // The row's date field shows the end of the serviced period, or "N/A" when
                    // there is no period.
                    if(hospitalizationProcedures.getServicedPeriod() != null) {
                        dateTv.setText(hospitalizationProcedures.getServicedPeriod().end);
                    } else {
                        dateTv.setText("N/A");
                    }

                    // Each freshly inflated row keeps its layout's default visibility. Empty
                    // fields are only hidden, never set to visible.
                    if(TextUtils.isEmpty(providerName)) {
                        cpt_view.findViewById(R.id.doctor_name_container).setVisibility(View.GONE);
                    } else
                        doctorTv.setText(providerName);


                    if(TextUtils.isEmpty(providerClass)) {
                        cpt_view.findViewById(R.id.provider_type_container).setVisibility(View.GONE);
                    } else
                        providerTypeTv.setText(providerClass);

                    if(TextUtils.isEmpty(providerPhoneNumber)){
                        cpt_view.findViewById(R.id.telephone_container).setVisibility(View.GONE);
                    } else
                        telephoneTv.setText(providerPhoneNumber);

                    if(hospitalizationProcedures.getPrincipalDiagnosis() == null){
                        cpt_view.findViewById(R.id.diagnosis_container).setVisibility(View.GONE);
                    } else {
                        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(hospitalizationProcedures.getPrincipalDiagnosis().getCode());
                        if(conditionsProcedures != null && conditionsProcedures.getFound()) {
                            cpt_view.findViewById(R.id.diagnosis_container).setVisibility(View.VISIBLE);
                            diagnosisTv.setText(conditionsProcedures.getDisplayText());
                        } else {
                            cpt_view.findViewById(R.id.diagnosis_container).setVisibility(View.GONE);
                        }
                    }


                    // The procedure label is replaced by Cpt.getLabel(code, standard) only when
                    // the lookup is found and the code is non-empty. Otherwise it keeps the
                    // layout's text.
                    ConditionsProcedures conditionsProcedure = api.getConditionsApi().getConditionsProceduresFor(hospitalizationProcedures.getProcedureCode());
                    String patientProcedure = null;
                    if(conditionsProcedure != null && conditionsProcedure.getFound()) {
                        patientProcedure = conditionsProcedure.getDisplayText();
                        String cptCode = hospitalizationProcedures.getProcedureCode();
                        String standard = conditionsProcedure.getStandard();
                        if(!TextUtils.isEmpty(cptCode))
                            cptLblTv.setText(Cpt.getLabel(cptCode, standard));
                    }

                    if(!TextUtils.isEmpty(patientProcedure)) {
                        cpt_view.findViewById(R.id.procedure_container).setVisibility(View.VISIBLE);
                        procedureTv.setText(patientProcedure);
                    } else
                        cpt_view.findViewById(R.id.procedure_container).setVisibility(View.GONE);

                    // The first added row (i = 0) gets the "odd" color and the next gets the
                    // "even" color, alternating.
                    if(i % 2 == 0)
                        root.setBackgroundColor(getResources().getColor(R.color.summary_button_list_odd_row_color_hospitalization));
                    else
                        root.setBackgroundColor(getResources().getColor(R.color.summary_button_list_even_row_color_hospitalization));

                    cpt_container.addView(cpt_view);
                    i++;
                }
            } else {
                // An empty procedure list hides the subtitle. A null list skips this whole block
                // and leaves the subtitle visible.
                findViewById(R.id.sub_title_container).setVisibility(View.GONE);
            }
        }
    }
}
