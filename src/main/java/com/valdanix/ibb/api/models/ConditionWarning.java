/*
 * Carries one warning attached to a condition, with JSON keys qof_display, qof_id and last_updated
 * mapped by Gson, and Parcelable support for passing it between Android components.
 */
package com.valdanix.ibb.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConditionWarning implements Parcelable {

  @Expose
  @SerializedName(value = "qof_display")
  private String display;

  @Expose
  @SerializedName(value = "qof_id")
  private String qof_id;

  @Expose
  @SerializedName(value = "last_updated")
  private String lastUpdate;

  /**
   * Gson uses this no-arg constructor when it builds instances from JSON.
   */
  public ConditionWarning() {}

  public String getDisplay() {
    return display;
  }

  public void setDisplay(String display) {
    this.display = display;
  }

  public String getQof_id() {
    return qof_id;
  }

  public void setQof_id(String qof_id) {
    this.qof_id = qof_id;
  }

  public String getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(String lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  /**
   * Reads qof_id, then display, then lastUpdate; this differs from the declaration order but must
   * stay identical to writeToParcel's order, or values land in the wrong fields.
   */
  public ConditionWarning(Parcel in) {
    qof_id = in.readString();
    display = in.readString();
    lastUpdate = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(qof_id);
    dest.writeString(display);
    dest.writeString(lastUpdate);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ConditionWarning> CREATOR = new Creator<ConditionWarning>() {
    @Override
    public ConditionWarning createFromParcel(Parcel in) {
      return new ConditionWarning(in);
    }

    @Override
    public ConditionWarning[] newArray(int size) {
      return new ConditionWarning[size];
    }
  };
}
