/*
 * Holds a patient's name and birth time and carries them through Android parcels.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class VaPatient implements Parcelable {
  @Expose private VaName name;
  @Expose private String birthTime;

  /**
   * Creates and stores an empty VaName on first access, so the result is never null and edits made
   * through it persist.
   */
  public VaName getName() {
    if (name == null) {
      name = new VaName();
    }
    return name;
  }

  public VaPatient() {}

  public VaPatient(Parcel in) {
    // The read order must match writeToParcel, and the VaName class loader lets readParcelable
    // find VaName's CREATOR.
    this.name = in.readParcelable(VaName.class.getClassLoader());
    this.birthTime = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.name, flags);
    dest.writeString(this.birthTime);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<VaPatient>() {
    @Override
    public VaPatient createFromParcel(Parcel source) {
      return new VaPatient(source);
    }

    @Override
    public VaPatient[] newArray(int size) {
      return new VaPatient[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public String getBirthTime() {
    return birthTime;
  }

  public void setBirthTime(String birthTime) {
    this.birthTime = birthTime;
  }

  public void setName(VaName name) {
    this.name = name;
  }
}
