/*
 * Carries one medication warning (code, type, display text and a last_updated string), read from
 * JSON by Gson and passed between Android components as a Parcelable.
 */
package com.valdanix.ibb.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MedicationWarning implements Parcelable {
  @Expose
  private String code;
  @Expose
  private String type;

  @Expose
  private String display;

  @Expose
  @SerializedName(value = "last_updated")
  private String lastUpdate;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDisplay() {
    return display;
  }

  public void setDisplay(String display) {
    this.display = display;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Reads code, display, type and lastUpdate in the order writeToParcel writes them; this differs
   * from the field declarations and must change on both sides together.
   */
  public MedicationWarning(Parcel in) {
    code = in.readString();
    display = in.readString();
    type = in.readString();
    lastUpdate = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(code);
    dest.writeString(display);
    dest.writeString(type);
    dest.writeString(lastUpdate);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<MedicationWarning> CREATOR = new Creator<MedicationWarning>() {
    @Override
    public MedicationWarning createFromParcel(Parcel in) {
      return new MedicationWarning(in);
    }

    @Override
    public MedicationWarning[] newArray(int size) {
      return new MedicationWarning[size];
    }
  };

  public MedicationWarning() {
  }

  /**
   * lastUpdate has a getter but no setter, so it is filled only from JSON or a Parcel.
   */
  public String getLastUpdate() {
    return lastUpdate;
  }
}
