/*
 * Groups coverage, a list of bundles, the patient, plain and annotated record sets, a Data object
 * and an API error in one object. The Data and record getters create an empty object on first
 * call, so they never return null and callers can fill the returned object in place. The coverage,
 * bundle list, patient and error getters return whatever was set, which may be null.
 */
package com.valdanix.ibb.api.models.epic;

import com.google.gson.annotations.Expose;
import com.valdanix.android.hxservices.public_models.common.Patient;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.Coverage;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.EpicDataRecords;

import java.util.List;

/**
 * Model class to hold all medical data from Epic in one place
 */

public class EpicDataWrapper {

    private Data data;

    @Expose
    private Coverage coverage;
    @Expose
    private List<Bundle> bundleList;
    @Expose
    private Patient patient;
    @Expose
    private EpicDataRecords epicDataRecords;
    @Expose
    private  EpicDataRecords epicAnnotatedDataRecords;

    private ApiError apiError;

    public Data getData() {
        if(data == null){
            data = new Data();
        }
        return data;
    }

    /**
     * This method and getAnnotatedRecords read and lazily create the same field, so whichever runs
     * first makes the one instance that both return.
     */
    public EpicDataRecords getEpicAnnotatedDataRecords() {
        if (epicAnnotatedDataRecords==null){
            epicAnnotatedDataRecords=new EpicDataRecords();
        }
        return epicAnnotatedDataRecords;
    }

    public EpicDataRecords getRecords() {
        if(epicDataRecords == null){
            epicDataRecords = new EpicDataRecords();
        }
        return epicDataRecords;
    }
    public EpicDataRecords getAnnotatedRecords() {
        if(epicAnnotatedDataRecords == null){
            epicAnnotatedDataRecords = new EpicDataRecords();
        }
        return epicAnnotatedDataRecords;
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

    public void setCoverage(Coverage coverage) {
        this.coverage = coverage;
    }

    /**
     * Passing null here makes the next annotated getter create a fresh empty instance.
     */
    public void setEpicAnnotatedDataRecords(EpicDataRecords epicAnnotatedDataRecords) {
        this.epicAnnotatedDataRecords = epicAnnotatedDataRecords;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }
}
