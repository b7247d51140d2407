/*
 * Wraps a single VaPatient so that Gson can read and write it and Android components can pass it
 * as a Parcelable. Only the @Expose field takes part in Gson. The Parcel constructor and
 * writeToParcel each carry just the patient, so the two must stay in step.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Holds the patient record of a VA (My HealtheVet) download.
 */
public class VaUserInfo implements Parcelable {
  @Expose private VaPatient patient;

  /**
   * Never returns null: a missing patient is replaced by an empty VaPatient, which is kept in the
   * field.
   */
  public VaPatient getPatient() {
    if (patient == null) {
      patient = new VaPatient();
    }
    return patient;
  }

  public VaUserInfo() {}

  public VaUserInfo(Parcel in) {
    this.patient = in.readParcelable(VaName.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.patient, flags);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<VaUserInfo>() {
    @Override
    public VaUserInfo createFromParcel(Parcel source) {
      return new VaUserInfo(source);
    }

    @Override
    public VaUserInfo[] newArray(int size) {
      return new VaUserInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public void setPatient(VaPatient patient) {
    this.patient = patient;
  }
}
