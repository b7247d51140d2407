/*
 * Holds the last_updated string for drug data, read from JSON by Gson and passed between Android
 * components as a Parcelable.
 */
package com.valdanix.ibb.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DrugMetaData implements Parcelable {

  @Expose
  @SerializedName(value = "last_updated")
  private String lastUpdated;

  public String getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(String lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  /**
   * Reads the single string written by writeToParcel; adding fields means extending both methods
   * in the same order.
   */
  public DrugMetaData(Parcel in) {
    lastUpdated = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(lastUpdated);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<DrugMetaData> CREATOR = new Creator<DrugMetaData>() {
    @Override
    public DrugMetaData createFromParcel(Parcel in) {
      return new DrugMetaData(in);
    }

    @Override
    public DrugMetaData[] newArray(int size) {
      return new DrugMetaData[size];
    }
  };

  /**
   * Gson uses this no-arg constructor when it builds the object from JSON.
   */
  public DrugMetaData() {
  }
}
