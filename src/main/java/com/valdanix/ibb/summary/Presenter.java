/*
 * Supplies the summary screen with its button configuration and passes Medline URL requests
 * through to the Api. setupButtonData builds a fresh, insertion-ordered map from each record type
 * to a SummaryButtonData. Each value names a background color, a title string, a row layout and a
 * layout manager class for that button. getMedlineUrl delegates straight to the Api held from
 * construction. The two methods share no state beyond that Api reference, so they can be called in
 * any order.
 */
package com.valdanix.ibb.summary;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.layout_manager.AllergiesLayout;
import com.valdanix.ibb.summary.layout_manager.ConditionsLayout;
import com.valdanix.ibb.summary.layout_manager.DiagnosticTestsLayout;
import com.valdanix.ibb.summary.layout_manager.ImagingStudiesLayout;
import com.valdanix.ibb.summary.layout_manager.ImmunizationsLayout;
import com.valdanix.ibb.summary.layout_manager.MedicationsLayout;
import com.valdanix.ibb.summary.layout_manager.ProceduresLayout;
import com.valdanix.ibb.summary.layout_manager.ProvidersLayout;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class Presenter {

    private static final String TAG = Presenter.class.getSimpleName();

    /**
     * Read by getMedlineUrl and assigned once, in the constructor.
     */
    private Api api;
    private Executor executor;
    private File filesDir;
    private String userid;

    /**
     * Stores the Api without a null check, so passing null here makes every later getMedlineUrl
     * call throw a NullPointerException.
     */
    public Presenter(File filesDir, String userid, Api api) {
        this.api = api;
    }

    /**
     * Passes every argument through unchanged and returns nothing; the Api receives the listener,
     * so any answer reaches the caller through it.
     */
    public void getMedlineUrl(String title,
                              Api.Standard standard,
                              String text, String name,
                              Api.UrlListener listener) {

        api.getMedlineUrl(title, standard, text, name, listener);
    }

    /**
     * Returns a new map on every call, so a caller may change it without affecting later calls.
     * Each of the eight entries is keyed by the same RecordType stored in its recordType field.
     */
    public Map<SummaryButton.RecordType, SummaryButtonData> setupButtonData(String userid, MedicareDataWrapper medicareData) {

        // LinkedHashMap keeps insertion order, so iterating the result yields Medications,
        // Conditions, Allergies, Immunizations, Procedures, DiagnosticTests, ImagingStudies,
        // Providers; a HashMap would not keep that order. Putting a record type a second time
        // would replace its value but keep its first position.
        Map<SummaryButton.RecordType, SummaryButtonData> summaryButtonDataMap = new LinkedHashMap<>();

        // Medications, Conditions, Allergies and Providers use the all/current/past layout; the
        // four record types added between them use the date-filtered all-items layout.
        SummaryButtonData medicationsData = new SummaryButtonData();
        medicationsData.buttonColor = R.color.summary_profile_button_medications_background;
        medicationsData.recordType = SummaryButton.RecordType.Medications;
        medicationsData.titleTextResource = R.string.summary_button_medications_title;
        // getName gives the fully qualified class name as a string, so renaming or moving the
        // class updates this value with it.
        medicationsData.layoutManagerClassName = MedicationsLayout.class.getName();
        medicationsData.viewResourceId = R.layout.summary_button_all_current_past;
        summaryButtonDataMap.put(SummaryButton.RecordType.Medications, medicationsData);

        SummaryButtonData conditionsData = new SummaryButtonData();
        conditionsData.buttonColor = R.color.summary_profile_button_conditions_background;
        conditionsData.recordType = SummaryButton.RecordType.Conditions;
        conditionsData.titleTextResource = R.string.summary_button_conditions_title;
        conditionsData.layoutManagerClassName = ConditionsLayout.class.getName();
        conditionsData.viewResourceId = R.layout.summary_button_all_current_past;
        summaryButtonDataMap.put(SummaryButton.RecordType.Conditions, conditionsData);

        SummaryButtonData allergiesData = new SummaryButtonData();
        allergiesData.buttonColor = R.color.summary_profile_button_allergies_background;
        allergiesData.recordType = SummaryButton.RecordType.Allergies;
        allergiesData.titleTextResource = R.string.summary_button_allergies_title;
        allergiesData.layoutManagerClassName = AllergiesLayout.class.getName();
        allergiesData.viewResourceId = R.layout.summary_button_all_current_past;
        summaryButtonDataMap.put(SummaryButton.RecordType.Allergies, allergiesData);

        // First of the four entries on the date-filtered all-items layout.
        SummaryButtonData immunizationsData = new SummaryButtonData();
        immunizationsData.buttonColor = R.color.summary_profile_button_immunizations_background;
        immunizationsData.recordType = SummaryButton.RecordType.Immunizations;
        immunizationsData.titleTextResource = R.string.summary_button_immunizations_title;
        immunizationsData.layoutManagerClassName = ImmunizationsLayout.class.getName();
        immunizationsData.viewResourceId = R.layout.summary_button_allitems_datefiltered;
        summaryButtonDataMap.put(SummaryButton.RecordType.Immunizations, immunizationsData);

        SummaryButtonData proceduresData = new SummaryButtonData();
        proceduresData.buttonColor = R.color.summary_profile_button_procedures_background;
        proceduresData.recordType = SummaryButton.RecordType.Procedures;
        proceduresData.titleTextResource = R.string.summary_button_procedures_title;
        proceduresData.viewResourceId = R.layout.summary_button_allitems_datefiltered;
        proceduresData.layoutManagerClassName = ProceduresLayout.class.getName();
        summaryButtonDataMap.put(SummaryButton.RecordType.Procedures, proceduresData);

        SummaryButtonData diagnosticData = new SummaryButtonData();
        diagnosticData.buttonColor = R.color.summary_profile_button_diagnostic_background;
        diagnosticData.recordType = SummaryButton.RecordType.DiagnosticTests;
        diagnosticData.titleTextResource = R.string.summary_button_diagnostic_tests_title;
        diagnosticData.viewResourceId = R.layout.summary_button_allitems_datefiltered;
        diagnosticData.layoutManagerClassName = DiagnosticTestsLayout.class.getName();
        summaryButtonDataMap.put(SummaryButton.RecordType.DiagnosticTests, diagnosticData);

        SummaryButtonData imagingData = new SummaryButtonData();
        imagingData.buttonColor = R.color.summary_profile_button_imaging_studies_background;
        imagingData.recordType = SummaryButton.RecordType.ImagingStudies;
        imagingData.titleTextResource = R.string.summary_button_imaging_studies_title;
        imagingData.layoutManagerClassName = ImagingStudiesLayout.class.getName();
        imagingData.viewResourceId = R.layout.summary_button_allitems_datefiltered;
        summaryButtonDataMap.put(SummaryButton.RecordType.ImagingStudies, imagingData);

        // Added last, so it is the final entry in iteration order.
        SummaryButtonData providersData = new SummaryButtonData();
        providersData.buttonColor = R.color.summary_profile_button_providers_background;
        providersData.recordType = SummaryButton.RecordType.Providers;
        providersData.titleTextResource = R.string.summary_button_providers_title;
        providersData.layoutManagerClassName = ProvidersLayout.class.getName();
        providersData.viewResourceId = R.layout.summary_button_all_current_past;
        summaryButtonDataMap.put(SummaryButton.RecordType.Providers, providersData);

        return summaryButtonDataMap;
    }
}
