package com.valdanix.ibb.api.models.hp;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.hp.eob.Bundle;
import com.valdanix.ibb.api.models.hp.eob.Coverage;
import com.valdanix.ibb.models.MedicareRecords;

import java.util.List;

public class HpDataWrapper {
    
    @Expose
    private MedicareRecords medicareRecords;
    @Expose
    private MedicareRecords medicareAnnotatedRecords;
    @Expose
    private List<Bundle> bundleList;
    @Expose
    private Coverage coverage;
    @Expose
    private List<Bundle> immunizationBundleList;
    @Expose
    private HpPatient patient;    
    @Expose
    private MedicareUserInfo userInfo;
    
    private ApiError apiError;

    /**
     * Return the annotated medicare records.
     *
     * @return The annotated medicare records.
     */
    public MedicareRecords getMedicareAnnotatedRecords() {
        // Shares its field with getAnnotatedRecords. The first call on a null field stores an
        // empty MedicareRecords, which later serialization includes.
        if(medicareAnnotatedRecords == null) {
            medicareAnnotatedRecords = new MedicareRecords();
        }
        return medicareAnnotatedRecords;
    }

    /**
     * Return the record data.
     *
     * @return The record data.
     */
    public MedicareRecords getRecords() {
        // Records have no setter; they come only from deserialization or from changing the
        // returned object.
        if(medicareRecords == null) {
            medicareRecords = new MedicareRecords();
        }
        return medicareRecords;
    }

    /**
     * Return the annotated record data.
     *
     * @return The annotated record data.
     */
    public MedicareRecords getAnnotatedRecords() {
        if(medicareAnnotatedRecords == null) {
            medicareAnnotatedRecords = new MedicareRecords();
        }
        return medicareAnnotatedRecords;
    }
    
    /**
     * Returns the patient.
     *
     * @return The patient
     */
    public HpPatient getPatient() {
        // Unlike the Health Partners wrapper, the patient is created on demand, so callers get an
        // empty HpPatient rather than null.
        if(patient == null) {
            patient = new HpPatient();
        }
        return patient;
    }

    /**
     * Returns the bundle list.
     *
     * @return The bundle list
     */
    public List<Bundle> getBundleList() {
        // The bundle lists, coverage and userInfo are not created on demand and may be null.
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
     * Returns the immunization bundle list.
     * 
     * @return The immunization bundle list
     */
    public List<Bundle> getImmunizationBundleList() {
        return immunizationBundleList;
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
     * Returns the medicare user info.
     * 
     * @return The user info
     */
    public MedicareUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Set the API error (if any).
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
     * Set the immunization bundle list.
     * 
     * @param immunizationBundleList The bundle list
     */
    public void setImmunizationBundleList(List<Bundle> immunizationBundleList) {
        // Uses the same Bundle type as bundleList; only the field keeps the two lists apart.
        this.immunizationBundleList = immunizationBundleList;
    }
    
    /**
     * Set the annotated records.
     *
     * @param medicareAnnotatedRecords The annotated records
     */
    public void setMedicareAnnotatedRecords(MedicareRecords medicareAnnotatedRecords) {
        // Passing null here makes the next annotated-records getter create an empty
        // MedicareRecords.
        this.medicareAnnotatedRecords = medicareAnnotatedRecords;
    }

    /**
     * Set the patient.
     *
     * @param patient The patient.
     */
    public void setPatient(HpPatient patient) {
        this.patient = patient;
    }
    
    /**
     * Set the medicare user info.
     * 
     * @param userInfo The user info
     */
    public void setUserInfo(MedicareUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
