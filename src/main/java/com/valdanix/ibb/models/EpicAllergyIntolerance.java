/*
 * Adds an event, hash, code system and name to the allergy data kept by BaseAllergy, and
 * serializes it through Gson and Android Parcels. The superclass is written and read first, then
 * event, hash, codeSystem and name, in the same order on both sides.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class EpicAllergyIntolerance extends BaseAllergy implements Allergy, Parcelable, SortableBillablePeriod {

  @Expose private String event;
  @Expose private String hash;
  @Expose private String codeSystem;
  @Expose private String name;

  public EpicAllergyIntolerance() {}

  public EpicAllergyIntolerance(Parcel in) {
    super(in);
    event = in.readString();
    hash = in.readString();
    codeSystem = in.readString();
    name = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(event);
    dest.writeString(hash);
    dest.writeString(codeSystem);
    dest.writeString(name);
  }

  public static final Creator CREATOR = new Creator() {
    @Override
    public EpicAllergyIntolerance createFromParcel(Parcel in) {
      return new EpicAllergyIntolerance(in);
    }

    @Override
    public EpicAllergyIntolerance[] newArray(int size) {
      return new EpicAllergyIntolerance[size];
    }
  };

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EpicAllergyIntolerance)) {
      return false;
    } else {
      EpicAllergyIntolerance other = (EpicAllergyIntolerance) o;
      // Identity comes from code, source, substanceOrDrug, the billable period start and end, and
      // name; event, hash and codeSystem are ignored. hashCode appends the same six values in a
      // different order, and equal objects still hash alike because both go through that same
      // order.
      return new EqualsBuilder()
          .append(code, other.code)
          .append(source, other.source)
          .append(substanceOrDrug, other.substanceOrDrug)
          .append(getBillablePeriod().start, other.getBillablePeriod().start)
          .append(getBillablePeriod().end, other.getBillablePeriod().end)
          .append(name, other.name)
          .isEquals();
    }
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().
        append(code)
        .append(substanceOrDrug)
        .append(source)
        .append(name)
        .append(getBillablePeriod().start)
        .append(getBillablePeriod().end)
        .toHashCode();
  }

  @Override
  public void copyAnnotatedFieldsOnlyFrom(Allergy other) {
    this.setConditionPresent(other.getConditionPresent());
    this.setPrivateState(other.getPrivateState());
    this.setInError(other.getInError());
    this.setBillablePeriod(other.getBillablePeriod());
  }

  @Override
  public EpicAllergyIntolerance clone(Gson gson) {
    return gson.fromJson(gson.toJson(this), EpicAllergyIntolerance.class);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getCodeSystem() {
    return codeSystem;
  }

  public String getEvent() {
    return event;
  }

  public String getHash() {
    return hash;
  }

  public String getName() {
    return name;
  }

  public void setCodeSystem(String codeSystem) {
    this.codeSystem = codeSystem;
  }

  public void setEvent(String event) {
    this.event = event;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public void setName(String name) {
    this.name = name;
  }
}
