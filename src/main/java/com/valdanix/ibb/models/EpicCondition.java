/*
 * Extends the condition data held by BaseCondition with a code system, principal and admitting
 * flags, provider and facility NPIs, a self-entered flag and a hash, serialized through Gson and
 * Android Parcels. Identity rests on the hash alone: equals and hashCode compare nothing else, so
 * two records with the same hash, or both without one, count as the same condition. Two copy
 * methods move user-set annotations from another Condition, and one of them also takes the type
 * and hash.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class EpicCondition extends BaseCondition implements Condition, Parcelable, SortableBillablePeriod {

  @Expose private String codeSystem;
  /**
   * Defaults to false. getAdmitting turns a null isAdmitting into false, while getPrincipal
   * returns isPrincipal as stored, null included.
   */
  @Expose private Boolean isPrincipal = false;
  @Expose private Boolean isAdmitting = false;
  @Expose private String providerNpi;
  /**
   * Left null when unknown; getSelfEntered reports null as false, and parceling keeps null
   * distinct from false.
   */
  @Expose private Boolean selfEntered;
  @Expose private String hash;
  @Expose private String facilityNpi;

  public EpicCondition() {}

  public EpicCondition(Parcel in) {
    super(in);
    codeSystem = in.readString();
    isPrincipal = in.readByte() == 1;
    isAdmitting = in.readByte() == 1;
    providerNpi = in.readString();
    // Reads must match writeToParcel slot for slot, including the second providerNpi value at the
    // end; readValue restores selfEntered as true, false or null.
    selfEntered = (Boolean) in.readValue(Boolean.class.getClassLoader());
    hash = in.readString();
    facilityNpi = in.readString();
    providerNpi = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(codeSystem);
    // A null isPrincipal or isAdmitting is written as false.
    dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
    dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
    dest.writeString(providerNpi);
    // writeValue tags the value, so a null selfEntered survives the round trip, unlike the two
    // flag bytes above.
    dest.writeValue(selfEntered);
    dest.writeString(hash);
    dest.writeString(facilityNpi);
    dest.writeString(providerNpi);
  }

  public static final Creator CREATOR = new Creator() {
    @Override
    public EpicCondition createFromParcel(Parcel in) {
      return new EpicCondition(in);
    }

    @Override
    public EpicCondition[] newArray(int size) {
      return new EpicCondition[size];
    }
  };

  public Boolean getAdmitting() {
    return isAdmitting == null ? false : isAdmitting;
  }

  @Override
  public Boolean getSelfEntered() {
    return selfEntered == null ? false : selfEntered;
  }

  @Override
  public String getBestText() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EpicCondition)) {
      return false;
    } else {
      EpicCondition other = (EpicCondition) o;
      return new EqualsBuilder()
              .append(hash, other.hash)
              .isEquals();
    }
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().
            append(hash)
            .toHashCode();
  }

  @Override
  public EpicCondition clone(Gson gson) {
    return gson.fromJson(gson.toJson(this), EpicCondition.class);
  }

  @Override
  public void copyAnnotatedFieldsOnlyFrom(Condition other) {
    this.setConditionPresent(other.getConditionPresent());
    this.setPrivateState(other.getPrivateState());
    this.setInError(other.getInError());
    this.setBillablePeriod(other.getBillablePeriod());
    this.setType(other.getType());
    this.setHash(other.getHash());
  }

  @Override
  public void dedupUpdateAnnotatedFields(Condition other) {
    this.setConditionPresent(other.getConditionPresent());
    this.setPrivateState(other.getPrivateState());
    this.setHasSideEffects(other.getHasSideEffects());
    this.setInError(other.getInError());
  }

  @Override
  public int describeContents() {
    return 0;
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
}
