/*
 * Holds one condition entry taken from a claim, adding coding system, claim number, principal and
 * admitting flags, provider and facility NPIs, a self-entered flag and a hash to the fields of
 * BaseCondition. It travels through Android Parcels with the superclass part first and its own
 * fields in a fixed order that the constructor mirrors. It is deep-copied by a Gson JSON round
 * trip. Equality and hashing depend only on the hash, which copyAnnotatedFieldsOnlyFrom
 * overwrites.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UnitedHealthcareCondition extends BaseCondition
    implements Condition, Parcelable, SortableBillablePeriod {

  @Expose private String codeSystem;
  @Expose private String claimNumber;
  @Expose private Boolean isPrincipal = false;
  @Expose private Boolean isAdmitting = false;
  @Expose private String providerNpi;
  @Expose private String facilityNpi;
  /**
   * Unlike the other flags, selfEntered has no default and can be null. It is parceled with
   * writeValue so null survives, and getSelfEntered maps null to false.
   */
  @Expose private Boolean selfEntered;
  @Expose private String hash;

  public UnitedHealthcareCondition() {}

  public UnitedHealthcareCondition(Parcel in) {
    super(in);
    this.codeSystem = in.readString();
    this.claimNumber = in.readString();
    // A byte of 1 reads as true and anything else as false; writeToParcel writes 0 for both false
    // and null.
    this.isPrincipal = in.readByte() == 1;
    this.isAdmitting = in.readByte() == 1;
    this.providerNpi = in.readString();
    this.facilityNpi = in.readString();
    this.selfEntered = (Boolean) in.readValue(Boolean.class.getClassLoader());
    this.hash = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Fields are matched by position, so this order, after the superclass part, must stay the same
    // as in the Parcel constructor.
    super.writeToParcel(dest, flags);
    dest.writeString(this.codeSystem);
    dest.writeString(this.claimNumber);
    // A flag that was set to null is written as false.
    dest.writeByte((byte) (Boolean.TRUE.equals(this.isPrincipal) ? 1 : 0));
    dest.writeByte((byte) (Boolean.TRUE.equals(this.isAdmitting) ? 1 : 0));
    dest.writeString(this.providerNpi);
    dest.writeString(this.facilityNpi);
    dest.writeValue(this.selfEntered);
    dest.writeString(this.hash);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<UnitedHealthcareCondition>() {
    @Override
    public UnitedHealthcareCondition createFromParcel(Parcel source) {
      return new UnitedHealthcareCondition(source);
    }

    @Override
    public UnitedHealthcareCondition[] newArray(int size) {
      return new UnitedHealthcareCondition[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public Boolean getSelfEntered() {
    return selfEntered == null ? false : selfEntered;
  }

  public Boolean getAdmitting() {
    return isAdmitting == null ? false : isAdmitting;
  }

  @Override
  public String getBestText() {
    return name;
  }

  public String getClaimNumber() {
    return claimNumber;
  }

  public String getCodeSystem() {
    return codeSystem;
  }

  @Override
  public String getFacilityNpi() {
    return facilityNpi;
  }

  @Override
  public String getHash() {
    return hash;
  }

  /**
   * Returns the field unchanged, so it is null after setPrincipal(null), whereas getAdmitting and
   * getSelfEntered turn null into false.
   */
  public Boolean getPrincipal() {
    return isPrincipal;
  }

  @Override
  public String getProviderNpi() {
    return providerNpi;
  }

  public void setAdmitting(Boolean admitting) {
    isAdmitting = admitting;
  }

  public void setClaimNumber(String claimNumber) {
    this.claimNumber = claimNumber;
  }

  public void setCodeSystem(String codeSystem) {
    this.codeSystem = codeSystem;
  }

  public void setFacilityNpi(String facilityNpi) {
    this.facilityNpi = facilityNpi;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public void setPrincipal(Boolean principal) {
    isPrincipal = principal;
  }

  public void setProviderNpi(String providerNpi) {
    this.providerNpi = providerNpi;
  }

  public void setSelfEntered(Boolean selfEntered) {
    this.selfEntered = selfEntered;
  }

  /**
   * Two conditions are equal when their hashes match, including when both are null; no other field
   * is compared.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof UnitedHealthcareCondition)) {
      return false;
    }
    UnitedHealthcareCondition unitedHealthcareCondition = (UnitedHealthcareCondition) obj;
    return new EqualsBuilder()
        .append(this.hash, unitedHealthcareCondition.hash)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .append(this.hash)
        .toHashCode();
  }

  /**
   * Copies presence, private state, error flag, billable period, type and the hash itself. Since
   * equals and hashCode use only the hash, this object afterwards equals the source. An instance
   * kept in a hash-based collection must be removed before this call and added back after.
   */
  @Override
  public void copyAnnotatedFieldsOnlyFrom(Condition condition) {
    this.setConditionPresent(condition.getConditionPresent());
    this.setPrivateState(condition.getPrivateState());
    this.setInError(condition.getInError());
    this.setBillablePeriod(condition.getBillablePeriod());
    this.setType(condition.getType());
    this.setHash(condition.getHash());
  }

  @Override
  public UnitedHealthcareCondition clone(Gson gson) {
    return gson.fromJson(gson.toJson(this), UnitedHealthcareCondition.class);
  }

  /**
   * Refreshes only presence, private state, side-effects and error flags. Unlike
   * copyAnnotatedFieldsOnlyFrom it leaves hash, type and billable period alone, so equality is
   * unaffected.
   */
  @Override
  public void dedupUpdateAnnotatedFields(Condition condition) {
    this.setConditionPresent(condition.getConditionPresent());
    this.setPrivateState(condition.getPrivateState());
    this.setHasSideEffects(condition.getHasSideEffects());
    this.setInError(condition.getInError());
  }
}
