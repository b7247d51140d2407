/*
 * Pairs an availability flag with a message, read by Gson and passed between Android components as
 * a Parcelable.
 */
package com.valdanix.ibb.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

public class StatusObject implements Parcelable {

  public Boolean getAvailable() {
    return available;
  }

  @Expose
  private Boolean available = false;
  @Expose
  private String message;

  public StatusObject(Boolean available, String message) {
    this.available = available;
    this.message = message;
  }

  public String getMessage() {
    // TextUtils.isEmpty is true for both null and an empty string, so either case returns the
    // fixed fallback text instead of the stored message.
    if(TextUtils.isEmpty(message)) {
      return "Blue Button record download unavailable at this time";
    } else {
      return message;
    }
  }

  /**
   * The flag travels as one byte, written as 1 or 0, and only 1 reads back as true; the message
   * follows it.
   */
  public StatusObject(Parcel in) {
    available = in.readByte() == 1;
    message = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (available ? 1 : 0));
    dest.writeString(message);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<StatusObject> CREATOR = new Creator<StatusObject>() {
    @Override
    public StatusObject createFromParcel(Parcel in) {
      return new StatusObject(in);
    }

    @Override
    public StatusObject[] newArray(int size) {
      return new StatusObject[size];
    }
  };
}
