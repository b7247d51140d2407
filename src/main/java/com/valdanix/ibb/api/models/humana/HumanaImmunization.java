/*
 * Immunization record that moves between Gson JSON, Android Parcels and equality-based
 * collections. A Parcel carries the base-class state first, then this class's fields in one fixed
 * order. Equality and hashing use code, claimNumber, source, name and the serviced period's start
 * and end. clone copies through a JSON round trip with the Gson instance the caller passes.
 */
package com.valdanix.ibb.api.models.humana;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.BaseImmunization;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.SortableServicedPeriod;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HumanaImmunization extends BaseImmunization implements Immunization, Parcelable, SortableServicedPeriod {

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
	private String hash;

	/**
	 * Defaults to false so a new object or a Parcel-less build reports given; a JSON value or
	 * setter may still set it to null.
	 */
	@Expose
	private Boolean wasNotGiven = false;

	@Expose
	private String cvxShortDescription;

	@Expose
	private String cvxLongDescription;

	public HumanaImmunization() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes, after the base class consumes its own part;
	 * any change to one order must be made to the other.
	 */
	public HumanaImmunization(Parcel in) {
		super(in);
		claimNumber = in.readString();
		// name is inherited, not declared here, but this class writes and reads it in its own
		// section.
		name = in.readString();
		cvxCode = in.readString();
		aCode = in.readString();
		aCodeLongDescription = in.readString();
		aCodeVaccineName = in.readString();
		hash = in.readString();
		// readValue pairs with writeValue, so a null flag comes back as null rather than false.
		wasNotGiven = (Boolean) in.readValue(Boolean.class.getClassLoader());
		cvxShortDescription = in.readString();
		cvxLongDescription = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(claimNumber);
		dest.writeString(name);
		dest.writeString(cvxCode);
		dest.writeString(aCode);
		dest.writeString(aCodeLongDescription);
		dest.writeString(aCodeVaccineName);
		dest.writeString(hash);
		dest.writeValue(wasNotGiven);
		dest.writeString(cvxShortDescription);
		dest.writeString(cvxLongDescription);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<HumanaImmunization> CREATOR = new Parcelable.Creator<HumanaImmunization>() {
		@Override
		public HumanaImmunization createFromParcel(Parcel in) {
			return new HumanaImmunization(in);
		}

		@Override
		public HumanaImmunization[] newArray(int size) {
			return new HumanaImmunization[size];
		}
	};

	/**
	 * Any object that is not a HumanaImmunization, null included, compares unequal. Fields outside
	 * this set, such as hash or cvxCode, do not affect equality.
	 */
	@Override
	public boolean equals(Object other) {

		if (other instanceof HumanaImmunization) {

			HumanaImmunization o = (HumanaImmunization) other;
			return new EqualsBuilder()
					.append(code, o.code)
					.append(claimNumber, o.claimNumber)
					.append(source, o.source)
					.append(code, o.code)
					.append(name, o.name)
					.append(getServicedPeriod().start, o.getServicedPeriod().start)
					.append(getServicedPeriod().end, o.getServicedPeriod().end)
					.isEquals();
		}

		return false;
	}

	/**
	 * Hashes the same fields equals compares, so equal objects yield equal hashes as the hash
	 * contract requires.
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
	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Boolean getWasNotGiven() {
		return wasNotGiven;
	}

	public String getClaimNumber() {
		return claimNumber;
	}

	public String getCvxCode() {
		return cvxCode;
	}

	@Override
	public String getACode() {
		return aCode;
	}

	@Override
	public void setAcode(String aCode) {
		this.aCode = aCode;
	}

	public void setWasNotGiven(Boolean wasNotGiven) {
		this.wasNotGiven = wasNotGiven;
	}

	/**
	 * After the base-class copy, this overwrites the side-effect flag, private state, error flag
	 * and serviced period with the other record's values.
	 */
	@Override
	public void copyAnnotatedFieldsOnlyFrom(Immunization immunization) {

		super.copyAnnotatedFieldsOnlyFrom(immunization);

		setHasSideEffects(immunization.getHasSideEffects());
		setPrivateState(immunization.getPrivateState());
		setInError(immunization.getInError());
		setServicedPeriod(immunization.getServicedPeriod());
	}

	public void setClaimNumber(String claimNumber) {
		this.claimNumber = claimNumber;
	}

	public void setCvxCode(String cvxCode) {
		this.cvxCode = cvxCode;
	}

	public String getaCodeLongDescription() {
		return aCodeLongDescription;
	}

	@Override
	public void setAcodeLongDescription(String aCodeLongDescription) {
		this.aCodeLongDescription = aCodeLongDescription;
	}

	public String getaCodeVaccineName() {
		return aCodeVaccineName;
	}

	@Override
	public void setAcodeVaccineName(String aCodeVaccineName) {
		this.aCodeVaccineName = aCodeVaccineName;
	}

	@Override
	public void setCvxShortDescription(String cvxShortDescription) {
		this.cvxShortDescription = cvxShortDescription;
	}

	@Override
	public void setCvxLongDescription(String cvxLongDescription) {
		this.cvxLongDescription = cvxLongDescription;
	}

	/**
	 * Serializes to JSON and parses it back, so the copy holds only the fields the given Gson
	 * writes and reads.
	 */
	@Override
	public HumanaImmunization clone(Gson gson) {

		return gson.fromJson(gson.toJson(this), HumanaImmunization.class);
	}
}
