/*
 * Holds one immunization entry from a claim, adding claim number, CVX, NDC and aCode codes with
 * their descriptions and a hash to what BaseImmunization keeps. It also writes the inherited name
 * and standard in its own part of the Parcel. The Parcel constructor reads fields back in the same
 * order writeToParcel writes them, after the superclass part. Identity here comes from code, claim
 * number, source, name and the serviced period's start and end, not from the hash, and copying
 * annotated fields can change that identity.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.Api;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UnitedHealthcareImmunization extends BaseImmunization implements Immunization, Parcelable, SortableServicedPeriod {

  @Expose private String claimNumber;
  @Expose private String cvxCode;
  /**
   * aCode is public while the other fields are private; getACode and setAcode read and write this
   * same field.
   */
  @Expose public String aCode;
  @Expose private String aCodeLongDescription;
  @Expose private String aCodeVaccineName;
  @Expose private String ndcCode;
  @Expose private String cvxShortDescription;
  @Expose private String cvxLongDescription;
  @Expose private String hash;

  public UnitedHealthcareImmunization() {}

  public UnitedHealthcareImmunization(Parcel in) {
    super(in);
    this.claimNumber = in.readString();
    // name and standard are inherited, yet their values are carried in this class's section of the
    // Parcel, between claimNumber and aCode, so both sides must keep them at this spot.
    this.name = in.readString();
    this.cvxCode = in.readString();
    this.aCode = in.readString();
    // The standard comes back through readParcelable using the class loader of Api.Standard, and
    // is null if null was written.
    this.standard = in.readParcelable(Api.Standard.class.getClassLoader());
    this.aCodeLongDescription = in.readString();
    this.aCodeVaccineName= in.readString();
    this.ndcCode = in.readString();
    this.cvxShortDescription = in.readString();
    this.cvxLongDescription = in.readString();
    this.hash = in.readString();
  }

  /**
   * The hash and the cvx short and long descriptions are written, so a parcel round trip
   * keeps them.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.claimNumber);
    dest.writeString(this.name);
    dest.writeString(this.cvxCode);
    dest.writeString(this.aCode);
    dest.writeParcelable(this.standard, flags);
    dest.writeString(this.aCodeLongDescription);
    dest.writeString(this.aCodeVaccineName);
    dest.writeString(this.ndcCode);
    dest.writeString(this.cvxShortDescription);
    dest.writeString(this.cvxLongDescription);
    dest.writeString(this.hash);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<UnitedHealthcareImmunization>() {
    @Override
    public UnitedHealthcareImmunization createFromParcel(Parcel source) {
      return new UnitedHealthcareImmunization(source);
    }

    @Override
    public UnitedHealthcareImmunization[] newArray(int size) {
      return new UnitedHealthcareImmunization[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String getACode() {
    return aCode;
  }

  public String getClaimNumber() {
    return claimNumber;
  }

  public String getCvxCode() {
    return cvxCode;
  }

  @Override
  public String getHash() {
    return hash;
  }

  public String getNdcCode() {
    return ndcCode;
  }

  public String getaCodeLongDescription() {
    return aCodeLongDescription;
  }

  public String getaCodeVaccineName() {
    return aCodeVaccineName;
  }

  @Override
  public void setAcode(String aCode) {
    this.aCode = aCode;
  }

  @Override
  public void setAcodeLongDescription(String aCodeLongDescription) {
    this.aCodeLongDescription = aCodeLongDescription;
  }

  @Override
  public void setAcodeVaccineName(String aCodeVaccineName) {
    this.aCodeVaccineName = aCodeVaccineName;
  }

  public void setClaimNumber(String claimNumber) {
    this.claimNumber = claimNumber;
  }

  public void setCvxCode(String cvxCode) {
    this.cvxCode = cvxCode;
  }

  @Override
  public void setCvxLongDescription(String cvxLongDescription) {
    this.cvxLongDescription = cvxLongDescription;
  }

  @Override
  public void setCvxShortDescription(String cvxShortDescription) {
    this.cvxShortDescription = cvxShortDescription;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public void setNdcCode(String ndcCode) {
    this.ndcCode = ndcCode;
  }

  @Override
  public boolean equals(Object obj) {
    // Any object not of this class, including null, is unequal.
    if (!(obj instanceof UnitedHealthcareImmunization)) {
      return false;
    }

    UnitedHealthcareImmunization unitedHealthcareImmunization = (UnitedHealthcareImmunization) obj;
    // code is appended twice; this adds nothing to the comparison. A missing servicedPeriod
    // compares as the getter's placeholder.
    return new EqualsBuilder().append(this.code, unitedHealthcareImmunization.code)
        .append(this.claimNumber, unitedHealthcareImmunization.claimNumber)
        .append(this.source, unitedHealthcareImmunization.source)
        .append(this.code, unitedHealthcareImmunization.code)
        .append(this.name, unitedHealthcareImmunization.name)
        .append(getServicedPeriod().start, unitedHealthcareImmunization.getServicedPeriod().start)
        .append(getServicedPeriod().end, unitedHealthcareImmunization.getServicedPeriod().end)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal instances hash alike; servicedPeriod comes from
    // the getter here too.
    return new HashCodeBuilder().append(this.code)
        .append(this.claimNumber)
        .append(this.name)
        .append(this.source)
        .append(getServicedPeriod().start)
        .append(getServicedPeriod().end)
        .toHashCode();
  }

  /**
   * Copies side-effects, private state, error flag and serviced period. Because the serviced
   * period's start and end feed equals and hashCode, an instance held in a HashSet or used as a
   * HashMap key must be taken out before this call and put back after.
   */
  @Override
  public void copyAnnotatedFieldsOnlyFrom(Immunization immunization) {
    this.setHasSideEffects(immunization.getHasSideEffects());
    this.setPrivateState(immunization.getPrivateState());
    this.setInError(immunization.getInError());
    this.setServicedPeriod(immunization.getServicedPeriod());
  }

  @Override
  public UnitedHealthcareImmunization clone(Gson gson) {
    return gson.fromJson(gson.toJson(this), UnitedHealthcareImmunization.class);
  }
}
