/*
 * Aggregates one Medicare fetch: claim bundles, coverage, raw and annotated record sets, patient
 * details, user info and an error slot. Getters for records, annotated records and patient create
 * an empty object on first call and keep it, so callers can fill them without null checks. The
 * bundle list, coverage and user info getters return whatever was set, possibly null. Records has
 * no setter, so it changes only through the object getRecords returns or through Gson.
 */
package com.valdanix.ibb.api.models.medicare;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.Coverage;
import com.valdanix.ibb.models.MedicareRecords;

import java.util.List;

public class MedicareDataWrapper {

    @Expose
    private List<Bundle> bundleList;

    @Expose
    private Coverage coverage;

    @Expose
    private MedicareRecords medicareRecords;

    @Expose
    private MedicareRecords medicareAnnotatedRecords;

    @Expose
    private MedicarePatient patient;

    @Expose
    private MedicareUserInfo userInfo;

    private ApiError apiError;

    public ApiError getApiError() {
        return apiError;
    }

    public List<Bundle> getBundleList() {
        return bundleList;
    }

    public Coverage getCoverage() {
        return coverage;
    }

    public MedicareUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Shares its field with getAnnotatedRecords, so both return the same object.
     */
    public MedicareRecords getMedicareAnnotatedRecords() {
        if (medicareAnnotatedRecords == null) {
            medicareAnnotatedRecords = new MedicareRecords();
        }
        return medicareAnnotatedRecords;
    }

    public MedicareRecords getRecords() {
        if (medicareRecords == null) {
            medicareRecords = new MedicareRecords();
        }
        return medicareRecords;
    }

    public MedicareRecords getAnnotatedRecords() {
        if (medicareAnnotatedRecords == null) {
            medicareAnnotatedRecords = new MedicareRecords();
        }
        return medicareAnnotatedRecords;
    }

    public MedicarePatient getPatient() {
        if (patient == null) {
            patient = new MedicarePatient();
        }
        return patient;
    }

    public void setApiError(ApiError apiError) {
        this.apiError = apiError;
    }

    public void setBundleList(List<Bundle> bundleList) {
        this.bundleList = bundleList;
    }

    public void setCoverage(Coverage coverage) {
        this.coverage = coverage;
    }

    public void setMedicareAnnotatedRecords(MedicareRecords medicareAnnotatedRecords) {
        this.medicareAnnotatedRecords = medicareAnnotatedRecords;
    }

    public void setPatient(MedicarePatient patient) {
        this.patient = patient;
    }

    public void setUserInfo(MedicareUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
