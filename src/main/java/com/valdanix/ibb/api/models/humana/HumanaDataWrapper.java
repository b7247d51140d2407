/*
 * Container that gathers bundles, coverage, patient and two record sets for one data load. The
 * record sets and the Data object are created lazily on first get, so those getters never return
 * null. Bundles, coverage, patient and error hold only what was parsed or set, and may be null.
 */
package com.valdanix.ibb.api.models.humana;

import com.google.gson.annotations.Expose;
import com.valdanix.android.hxservices.public_models.common.Patient;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.Coverage;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.HumanaDataRecords;

import java.util.List;

public class HumanaDataWrapper {

	@Expose
	private List<Bundle> bundleList;

	@Expose
	private HumanaDataRecords annotatedDataRecords;

	@Expose
	private HumanaDataRecords dataRecords;

    @Expose
    private Coverage coverage;

    @Expose
    private Patient patient;

	private ApiError apiError;
	private Data data;

	/**
	 * The first call creates an empty Data and keeps it, so every later call returns the same
	 * instance.
	 */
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

	/**
	 * dataRecords has no setter, so after the first call it only changes through parsing or by
	 * mutating the returned object.
	 */
	public HumanaDataRecords getRecords() {

		if (dataRecords == null) {
			dataRecords = new HumanaDataRecords();
		}

		return dataRecords;
	}

	/**
	 * Shares the annotatedDataRecords field with getAnnotatedDataRecords, so either getter sees
	 * and creates the same object.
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

	/**
	 * Passing null here clears the field, and the next get then creates a fresh empty record set.
	 */
	public void setAnnotatedDataRecords(HumanaDataRecords annotatedDataRecords) {
		this.annotatedDataRecords = annotatedDataRecords;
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

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

}
