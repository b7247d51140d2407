/*
 * Holds a patient name as a list of given names plus a family name, and writes it to and reads it
 * from Android parcels.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class VaName implements Parcelable {
  @Expose private List<String> given;
  @Expose private String family;

  /**
   * Never returns null. An unset list is replaced by an empty one that is stored, so callers can
   * add to the returned list directly.
   */
  public List<String> getGiven() {
    if (given == null) {
      given = new ArrayList<>();
    }

    return given;
  }

  public VaName() {}

  public VaName(Parcel in) {
    // readStringList fills an existing list, so one is created first, and the fields are read in
    // the same order writeToParcel writes them.
    this.given = new ArrayList<>();
    in.readStringList(this.given);
    this.family = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeStringList(this.given);
    dest.writeString(this.family);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<VaName>() {
    @Override
    public VaName createFromParcel(Parcel source) {
      return new VaName(source);
    }

    @Override
    public VaName[] newArray(int size) {
      return new VaName[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public String getFamily() {
    return family;
  }

  public void setFamily(String family) {
    this.family = family;
  }

  public void setGiven(List<String> given) {
    this.given = given;
  }
}
