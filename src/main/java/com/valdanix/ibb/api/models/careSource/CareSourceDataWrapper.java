/*
 * Holds one care-source result: the bundles, plain and annotated record sets, coverage and patient
 * that Gson reads from the exposed fields, plus an error, profile and data slot that are set in
 * code. The record and data getters create an empty object on first call and keep it, so callers
 * get a non-null value they can fill in place. The other getters return whatever was set or
 * parsed, which may be null.
 */
package com.valdanix.ibb.api.models.careSource;

import com.google.gson.annotations.Expose;
import com.valdanix.android.hxservices.public_models.common.Patient;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.Coverage;
import com.valdanix.ibb.api.models.fhirdstu2.PatientProfile;
import com.valdanix.ibb.models.CareSourceDataRecords;
import com.valdanix.ibb.models.Data;

import java.util.List;

public class CareSourceDataWrapper {

    @Expose
    private List<Bundle> bundleList;
    @Expose
    private CareSourceDataRecords careSourceDataRecords;
    @Expose
    private CareSourceDataRecords careSourceAnnotatedDataRecords;
    @Expose
    private Coverage coverage;
    @Expose
    private Patient patient;

    private ApiError apiError;
    private PatientProfile patientProfile;

    private Data data;

    public Data getData() {
        if (data == null) {
            data = new Data();
        }
        return data;
    }

    /**
     * getCareSourceAnnotatedDataRecords and getAnnotatedRecords lazily fill the same field, so
     * both return one shared instance; a later setCareSourceAnnotatedDataRecords replaces it for
     * both.
     */
    public CareSourceDataRecords getCareSourceAnnotatedDataRecords() {
        if (careSourceAnnotatedDataRecords == null) {
            careSourceAnnotatedDataRecords = new CareSourceDataRecords();
        }
        return careSourceAnnotatedDataRecords;
    }

    /**
     * careSourceDataRecords has no setter, so its records come from Gson or from changing the
     * object returned here.
     */
    public CareSourceDataRecords getRecords() {
        if (careSourceDataRecords == null) {
            careSourceDataRecords = new CareSourceDataRecords();
        }
        return careSourceDataRecords;
    }

    public CareSourceDataRecords getAnnotatedRecords() {
        if (careSourceAnnotatedDataRecords == null) {
            careSourceAnnotatedDataRecords = new CareSourceDataRecords();
        }
        return careSourceAnnotatedDataRecords;
    }

    public ApiError getApiError() {
        return apiError;
    }

    public List<Bundle> getBundleList() {
        return bundleList;
    }

    public Coverage getCoverage() {
        return coverage;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setApiError(ApiError apiError) {
        this.apiError = apiError;
    }

    public void setBundleList(List<Bundle> bundleList) {
        this.bundleList = bundleList;
    }

    public void setCareSourceAnnotatedDataRecords(CareSourceDataRecords careSourceAnnotatedDataRecords) {
        this.careSourceAnnotatedDataRecords = careSourceAnnotatedDataRecords;
    }

    public void setCoverage(Coverage coverage) {
        this.coverage = coverage;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public void setUserInfo(PatientProfile patientProfile) {
        this.patientProfile = patientProfile;
    }
}
