/*
 * Wraps a single patient record so it can be serialized by Gson and passed through an Android
 * Parcel as one nested Parcelable.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class TricareUserInfo implements Parcelable {
  @Expose private TricarePatient patient;

  /**
   * Returns a new empty patient, kept in the field, when none was set, so a chain such as
   * getPatient().getName() does not fail on null.
   */
  public TricarePatient getPatient() {
    if (patient == null) {
      patient = new TricarePatient();
    }
    return patient;
  }

  public TricareUserInfo() {}

  public TricareUserInfo(Parcel in) {
    this.patient = in.readParcelable(VaName.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null patient is written as a null Parcelable and comes back null from the constructor,
    // until getPatient fills it in.
    dest.writeParcelable(this.patient, flags);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<TricareUserInfo>() {
    @Override
    public TricareUserInfo createFromParcel(Parcel source) {
      return new TricareUserInfo(source);
    }

    @Override
    public TricareUserInfo[] newArray(int size) {
      return new TricareUserInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public void setPatient(TricarePatient patient) {
    this.patient = patient;
  }
}
