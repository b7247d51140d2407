package com.valdanix.ibb.api.models.health_partners;

import com.google.gson.annotations.Expose;
import com.valdanix.android.hxservices.public_models.common.Patient;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.Coverage;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.HealthPartnersDataRecords;

import java.util.List;

public class HealthPartnersDataWrapper {
    private Data data;
    @Expose
    private HealthPartnersDataRecords healthPartnersDataRecords;
    @Expose
    private HealthPartnersDataRecords healthPartnersAnnotatedDataRecords;
    @Expose
    private List<Bundle> bundleList;
    @Expose
    private Coverage coverage;
    @Expose
    private Patient patient;
    private ApiError apiError;

    /**
     * Returns the wrapped data model.
     *
     * @return the wrapped data model
     */
    public Data getData() {
        // Creates an empty Data on first call so callers never get null; later calls return that
        // same instance.
        if(data == null) {
            data = new Data();
        }
        return data;
    }

    /**
     * Returns the wrapped Health Partners data model.
     *
     * @return the wrapped Health Partners data model
     */
    public HealthPartnersDataRecords getHealthPartnersAnnotatedDataRecords() {
        // Shares its field with getAnnotatedRecords, so both return the same object. If the field
        // is null or the JSON lacked it, the call stores an empty record set, which later
        // serialization then includes.
        if(healthPartnersAnnotatedDataRecords == null) {
            healthPartnersAnnotatedDataRecords = new HealthPartnersDataRecords();
        }
        return healthPartnersAnnotatedDataRecords;
    }

    /**
     * Return the record data.
     *
     * @return The record data.
     */
    public HealthPartnersDataRecords getRecords() {
        // These records have no setter; they come only from deserialization or from changing the
        // returned object.
        if(healthPartnersDataRecords == null) {
            healthPartnersDataRecords = new HealthPartnersDataRecords();
        }
        return healthPartnersDataRecords;
    }

    /**
     * Return the annotated record data.
     *
     * @return The annotated record data.
     */
    public HealthPartnersDataRecords getAnnotatedRecords() {
        if(healthPartnersAnnotatedDataRecords == null) {
            healthPartnersAnnotatedDataRecords = new HealthPartnersDataRecords();
        }
        return healthPartnersAnnotatedDataRecords;
    }

    /**
     * Returns the patient.
     *
     * @return The patient
     */
    public Patient getPatient() {
        // Unlike the record getters, the patient, bundle list and coverage are not created on
        // demand and may be null.
        return patient;
    }

    /**
     * Returns the bundle list.
     *
     * @return The bundle list
     */
    public List<Bundle> getBundleList() {
        return bundleList;
    }

    /**
     * Returns the coverage.
     *
     * @return The coverage
     */
    public Coverage getCoverage() {
        return coverage;
    }

    /**
     * Returns the API error (if any).
     *
     * @return The API error (if any)
     */
    public ApiError getApiError() {
        return apiError;
    }

    /**
     * Sets the API error (if any).
     *
     * @param apiError The API error (if any)
     */
    public void setApiError(ApiError apiError) {
        this.apiError = apiError;
    }

    /**
     * Set the bundle list.
     *
     * @param bundleList The bundle list
     */
    public void setBundleList(List<Bundle> bundleList) {
        this.bundleList = bundleList;
    }

    /**
     * Set the coverage data.
     *
     * @param coverage The coverage data
     */
    public void setCoverage(Coverage coverage) {
        this.coverage = coverage;
    }

    /**
     * Set the annotated records.
     *
     * @param healthPartnersAnnotatedDataRecords The annotated records
     */
    public void setHealthPartnersAnnotatedDataRecords(HealthPartnersDataRecords healthPartnersAnnotatedDataRecords) {
        this.healthPartnersAnnotatedDataRecords = healthPartnersAnnotatedDataRecords;
    }

    /**
     * Set the patient.
     *
     * @param patient The patient.
     */
    public void setPatient(Patient patient) {
        this.patient = patient;
    }
}
