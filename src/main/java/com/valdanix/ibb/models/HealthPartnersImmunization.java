/*
 * Holds one immunization claim with its code descriptions, which can be sent through an Android
 * Parcel and copied by a JSON round trip through Gson. The Parcel constructor reads the base part
 * through super(in), then nine strings in the order writeToParcel writes them, including the
 * inherited name. Equality and hashing use the inherited code, source and name, plus claimNumber
 * and the serviced period bounds. copyAnnotatedFieldsOnlyFrom runs the base copy, then sets side
 * effects, private state, error flag and serviced period from the other immunization.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HealthPartnersImmunization extends BaseImmunization implements Immunization, Parcelable, SortableServicedPeriod {

	@Expose
	private String claimNumber;

	@Expose
	private String cvxCode;

	@Expose
	private String aCode;

	@Expose
	private String aCodeLongDescription;

	@Expose
	private String aCodeVaccineName;

	@Expose
	private String cvxShortDescription;

	@Expose
	private String cvxLongDescription;

	@Expose
	private String hash;

	public HealthPartnersImmunization() {

	}

	/**
	 * Field order must match writeToParcel; hash sits between aCodeVaccineName and the CVX
	 * descriptions, so reordering either side shifts every later string.
	 */
	public HealthPartnersImmunization(Parcel in) {
		super(in);
		claimNumber = in.readString();
		// name is inherited but parceled here, right after claimNumber, on both the read and the
		// write side.
		name = in.readString();
		cvxCode = in.readString();
		aCode = in.readString();
		aCodeLongDescription = in.readString();
		aCodeVaccineName = in.readString();
		hash = in.readString();
		cvxShortDescription = in.readString();
		cvxLongDescription = in.readString();
	}


	public String getClaimNumber() {
		return claimNumber;
	}

	public void setClaimNumber(String claimNumber) {
		this.claimNumber = claimNumber;
	}

	public String getCvxCode() {
		return cvxCode;
	}

	public void setCvxCode(String cvxCode) {
		this.cvxCode = cvxCode;
	}

	public String getACode() {
		return aCode;
	}

	public String getaCodeLongDescription() {
		return aCodeLongDescription;
	}

	public String getaCodeVaccineName() {
		return aCodeVaccineName;
	}

	public String getCvxShortDescription() {
		return cvxShortDescription;
	}

	public String getCvxLongDescription() {
		return cvxLongDescription;
	}

	public void setAcode(String aCode) {
		this.aCode = aCode;
	}

	public void setAcodeLongDescription(String aCodeLongDescription){
		this.aCodeLongDescription = aCodeLongDescription;
	}

	public void setAcodeVaccineName(String aCodeVaccineName){
		this.aCodeVaccineName = aCodeVaccineName;
	}

	public void setCvxShortDescription(String cvxShortDescription) {
		this.cvxShortDescription = cvxShortDescription;
	}

	public void setCvxLongDescription(String cvxLongDescription) {
		this.cvxLongDescription = cvxLongDescription;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}




	/**
	 * equals reads servicedPeriod through the getter, so a missing one compares as the placeholder,
	 * and the same holds for hashCode. hash, cvxCode and the descriptions play no part, so two
	 * claims differing only in those fields compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HealthPartnersImmunization)) {
			return false;
		}
		HealthPartnersImmunization immunization = (HealthPartnersImmunization) obj;
		return new EqualsBuilder()
				.append(code, immunization.code)
				.append(claimNumber, immunization.claimNumber)
				.append(source, immunization.source)
				.append(code, immunization.code)
				.append(name, immunization.name)
				.append(getServicedPeriod().start, immunization.getServicedPeriod().start)
				.append(getServicedPeriod().end, immunization.getServicedPeriod().end)
				.isEquals();
	}

	/**
	 * Uses the same fields as equals, so equal objects produce equal hash codes; the field named
	 * hash does not feed it.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(code)
				.append(claimNumber)
				.append(name)
				.append(source)
				.append(getServicedPeriod().start)
				.append(getServicedPeriod().end)
				.toHashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The base part goes first, then these strings in the exact order the Parcel constructor
		// reads them.
		super.writeToParcel(out, flags);
		out.writeString(claimNumber);
		out.writeString(name);
		out.writeString(cvxCode);
		out.writeString(aCode);
		out.writeString(aCodeLongDescription);
		out.writeString(aCodeVaccineName);
		out.writeString(hash);
		out.writeString(cvxShortDescription);
		out.writeString(cvxLongDescription);
	}

	@Override
	public void copyAnnotatedFieldsOnlyFrom(Immunization immunization) {
		// The base copy runs first, so any of these four properties it also sets end up with the
		// values set below.
		super.copyAnnotatedFieldsOnlyFrom(immunization);
		setHasSideEffects(immunization.getHasSideEffects());
		setPrivateState(immunization.getPrivateState());

		setInError(immunization.getInError());
		setServicedPeriod(immunization.getServicedPeriod());
	}

	/**
	 * Which fields the copy keeps depends on the given Gson instance's settings, since only what
	 * it serializes comes back.
	 */
	@Override
	public HealthPartnersImmunization clone(Gson gson){
		String json = gson.toJson(this);
		HealthPartnersImmunization clone = gson.fromJson(json, HealthPartnersImmunization.class);
		return clone;
	}

	/**
	 * Android finds this field by name; it delegates to the Parcel constructor.
	 */
	public static final Creator<HealthPartnersImmunization> CREATOR = new Creator<HealthPartnersImmunization>() {
	@Override
	public HealthPartnersImmunization createFromParcel(Parcel in) {
		return new HealthPartnersImmunization(in);
	}

	@Override
	public HealthPartnersImmunization[] newArray(int size) {
		return new HealthPartnersImmunization[size];
	}
};

}
