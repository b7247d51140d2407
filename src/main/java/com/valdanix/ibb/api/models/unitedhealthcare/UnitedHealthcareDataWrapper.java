/*
 * Holds one United Healthcare response: raw and annotated record sets, coverage, patient and a
 * bundle list, plus an error slot and a data slot that are not exposed. The record and data
 * getters create and store an empty object on first use. The coverage, patient and bundle getters
 * return null when nothing was parsed or set.
 */
package com.valdanix.ibb.api.models.unitedhealthcare;

import com.google.gson.annotations.Expose;
import com.valdanix.android.hxservices.public_models.common.Patient;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.Coverage;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.HumanaDataRecords;

import java.util.List;

public class UnitedHealthcareDataWrapper {
    @Expose
    private HumanaDataRecords dataRecords;

    @Expose
    private HumanaDataRecords annotatedDataRecords;

    @Expose
    private Coverage coverage;

    @Expose
    private Patient patient;

    @Expose
    private List<Bundle> bundleList;

    private ApiError apiError;
    private Data data;

    public Data getData() {
        if (data == null) {
            data = new Data();
        }
        return data;
    }

    public HumanaDataRecords getAnnotatedDataRecords() {
        if (annotatedDataRecords == null) {
            annotatedDataRecords = new HumanaDataRecords();
        }
        return annotatedDataRecords;
    }

    public HumanaDataRecords getRecords() {
        if (dataRecords == null) {
            dataRecords = new HumanaDataRecords();
        }
        return dataRecords;
    }

    /**
     * Reads and fills the same annotatedDataRecords field as getAnnotatedDataRecords, so both
     * getters return one shared instance.
     */
    public HumanaDataRecords getAnnotatedRecords() {
        if (annotatedDataRecords == null) {
            annotatedDataRecords = new HumanaDataRecords();
        }
        return annotatedDataRecords;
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

    public void setAnnotatedDataRecords(final HumanaDataRecords annotatedDataRecords) {
        this.annotatedDataRecords = annotatedDataRecords;
    }

    public void setApiError(final ApiError apiError) {
        this.apiError = apiError;
    }

    public void setBundleList(final List<Bundle> bundleList) {
        this.bundleList = bundleList;
    }

    public void setCoverage(final Coverage coverage) {
        this.coverage = coverage;
    }

    public void setPatient(final Patient patient) {
        this.patient = patient;
    }
}
