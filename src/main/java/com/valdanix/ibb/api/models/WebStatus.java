/*
 * Groups four StatusObject values under the keys medicare, tricare, va and lighthouse, each mapped
 * by Gson from the key of the same name, and passes them between Android components as a
 * Parcelable.
 */
package com.valdanix.ibb.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class WebStatus implements Parcelable {

  @Expose
  private StatusObject medicare;
  @Expose
  private StatusObject tricare;
  @Expose
  private StatusObject va;

  @Expose
  private StatusObject lighthouse;

  public StatusObject getMedicare() {
    return medicare;
  }

  public StatusObject getTricare() {
    return tricare;
  }

  public StatusObject getVa() {
    return va;
  }

  public StatusObject getLighthouse() {
    return lighthouse;
  }

  public WebStatus(StatusObject medicare, StatusObject tricare, StatusObject va,
                   StatusObject lighthouse) {
    this.medicare = medicare;
    this.tricare = tricare;
    this.va = va;
    this.lighthouse = lighthouse;
  }
  /**
   * Reads the four objects in the same order writeToParcel writes them, so a reordered or added
   * field must change in both places. Each read uses StatusObject's class loader so the nested
   * Parcelable class can be found.
   */
  public WebStatus(Parcel in) {
    medicare = in.readParcelable(StatusObject.class.getClassLoader());
    tricare = in.readParcelable(StatusObject.class.getClassLoader());
    va = in.readParcelable(StatusObject.class.getClassLoader());
    lighthouse = in.readParcelable(StatusObject.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Each nested object is written with its class name ahead of its data, which is what lets
    // readParcelable rebuild it.
    dest.writeParcelable(medicare, flags);
    dest.writeParcelable(tricare, flags);
    dest.writeParcelable(va, flags);
    dest.writeParcelable(lighthouse, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<WebStatus> CREATOR = new Creator<WebStatus>() {
    @Override
    public WebStatus createFromParcel(Parcel in) {
      return new WebStatus(in);
    }

    @Override
    public WebStatus[] newArray(int size) {
      return new WebStatus[size];
    }
  };
}
