/*
 * Builds the data for the five medical-history summary buttons from a MedicareDataWrapper.
 * setupButtonData creates one SummaryButtonData per record type (outpatient visits, ER and urgent
 * care, hospitalizations, home health care, medical equipment), each with a colour, title, layout
 * class name, view layout and two Bundles: one with the plain record list and one with the
 * annotated list. The result is a LinkedHashMap keyed by record type, so iteration follows that
 * creation order. The class holds no state, and each call builds new objects and bundles.
 */
package com.valdanix.ibb.summary.medical_history;

import android.os.Bundle;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.button.SummaryButtonData;
import com.valdanix.ibb.summary.medical_history.layout_manager.ErVisitsLayout;
import com.valdanix.ibb.summary.medical_history.layout_manager.HomeHealthCareLayout;
import com.valdanix.ibb.summary.medical_history.layout_manager.HospitalizationsLayout;
import com.valdanix.ibb.summary.medical_history.layout_manager.MedicalEquipmentLayout;
import com.valdanix.ibb.summary.medical_history.layout_manager.OutpatientVisitsLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class Presenter {
    private static final String TAG = "Presenter";

    /**
     * Nothing to set up; the presenter works only from the wrapper passed to setupButtonData.
     */
    public Presenter() {

    }

    /**
     * medicareDataWrapper, its getRecords() and its getAnnotatedRecords() are dereferenced without
     * null checks, so a null in any of them throws before any map is returned.
     */
    public Map<SummaryButton.RecordType, SummaryButtonData> setupButtonData(MedicareDataWrapper medicareDataWrapper) {

        // Create buttons.
        final Map<SummaryButton.RecordType, SummaryButtonData> buttons = new LinkedHashMap<>();

        // Outpatient Visits

        SummaryButtonData button;

        // One button variable is reused across blocks; each block assigns a new instance before
        // setting fields, so entries already put in the map are not overwritten.
        button = new SummaryButtonData();
        button.buttonColor = R.color.summary_profile_button_outpatient_visits_background;
        button.recordType = SummaryButton.RecordType.OutpatientVisits;
        button.titleTextResource = R.string.summary_button_outpatient_visits_title;

        button.bundle = new Bundle();
        // The list is stored under the key "key_cms_data_list"; code reading this bundle must use
        // the same string.
        button.bundle.putParcelableArrayList("key_cms_data_list", medicareDataWrapper.getRecords().getOutpatientVisitsList());

        button.annotatedBundle = new Bundle();
        button.annotatedBundle.putParcelableArrayList("key_cms_data_list", medicareDataWrapper.getAnnotatedRecords().getOutpatientVisitsList());
        button.layoutManagerClassName = OutpatientVisitsLayout.class.getName();
        // All five buttons use this same date-filtered all-items view layout.
        button.viewResourceId = R.layout.summary_button_allitems_datefiltered;

        // The map key matches button.recordType, so the key and the stored field agree for each
        // entry.
        buttons.put(SummaryButton.RecordType.OutpatientVisits, button);

        // ER and Urgent Care

        button = new SummaryButtonData();
        button.buttonColor = R.color.summary_profile_button_er_visits_background;
        button.recordType = SummaryButton.RecordType.ErAndUrgentCare;
        button.titleTextResource = R.string.summary_button_er_and_urgent_care_title;

        button.bundle = new Bundle();
        button.bundle.putParcelableArrayList("key_cms_data_list", medicareDataWrapper.getRecords().getErVisits());

        button.annotatedBundle = new Bundle();
        button.annotatedBundle.putParcelableArrayList("key_cms_data_list", medicareDataWrapper.getAnnotatedRecords().getErVisits());
        button.layoutManagerClassName = ErVisitsLayout.class.getName();
        button.viewResourceId = R.layout.summary_button_allitems_datefiltered;

        buttons.put(SummaryButton.RecordType.ErAndUrgentCare, button);

        // Hospitalizations

        button = new SummaryButtonData();
        button.buttonColor = R.color.summary_profile_button_hospitalizations_background;
        button.recordType = SummaryButton.RecordType.Hospitalizations;
        button.titleTextResource = R.string.summary_button_hospital_and_rehab_title;
        // Here the layout class is set before the bundles; field order within a block does not
        // matter because nothing reads the object until the map is returned.
        button.layoutManagerClassName = HospitalizationsLayout.class.getName();

        button.bundle = new Bundle();
        button.bundle.putParcelableArrayList("key_cms_data_list", medicareDataWrapper.getRecords().getHospitalizationList());

        button.annotatedBundle = new Bundle();
        // Unlike the other four buttons, the annotated hospitalization list goes under
        // "key_cms_annotated_data_list", so a reader of this bundle has to look it up by that key.
        button.annotatedBundle.putParcelableArrayList("key_cms_annotated_data_list", medicareDataWrapper.getAnnotatedRecords().getHospitalizationList());
        button.viewResourceId = R.layout.summary_button_allitems_datefiltered;

        buttons.put(SummaryButton.RecordType.Hospitalizations, button);

        // HOME HEALTH CARE

        button = new SummaryButtonData();
        button.buttonColor = R.color.summary_profile_button_home_health_care_background;
        button.recordType = SummaryButton.RecordType.HomeHealthCare;
        button.titleTextResource = R.string.summary_button_home_health_and_rehab_title;
        button.layoutManagerClassName = HomeHealthCareLayout.class.getName();

        button.bundle = new Bundle();
        button.bundle.putParcelableArrayList("key_cms_data_list", medicareDataWrapper.getRecords().getHomeHealthCareList());

        button.annotatedBundle = new Bundle();
        button.annotatedBundle.putParcelableArrayList("key_cms_data_list", medicareDataWrapper.getAnnotatedRecords().getHomeHealthCareList());
        button.viewResourceId = R.layout.summary_button_allitems_datefiltered;

        buttons.put(SummaryButton.RecordType.HomeHealthCare, button);

        // MEDICAL EQUIPMENT

        button = new SummaryButtonData();
        button.buttonColor = R.color.summary_profile_button_medical_equipment_background;
        button.recordType = SummaryButton.RecordType.MedicalEquipment;
        button.layoutManagerClassName = MedicalEquipmentLayout.class.getName();
        button.titleTextResource = R.string.summary_button_medical_equipment_title;

        button.bundle = new Bundle();
        button.bundle.putParcelableArrayList("key_cms_data_list", medicareDataWrapper.getRecords().getMedicalEquipmentList());

        button.annotatedBundle = new Bundle();
        button.annotatedBundle.putParcelableArrayList("key_cms_data_list", medicareDataWrapper.getAnnotatedRecords().getMedicalEquipmentList());
        button.viewResourceId = R.layout.summary_button_allitems_datefiltered;

        buttons.put(SummaryButton.RecordType.MedicalEquipment, button);

        // Each call returns a new map with exactly five entries, so a caller changing it does not
        // affect later calls.
        return buttons;
    }
}
