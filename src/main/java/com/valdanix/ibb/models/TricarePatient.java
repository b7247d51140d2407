/*
 * Holds a patient's name and birth time. The name is written as a nested Parcelable ahead of the
 * birth time string, and the Parcel constructor reads the two back in that same order.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class TricarePatient implements Parcelable {
  @Expose private TricareName name;
  @Expose private String birthTime;

  /**
   * Lazily creates an empty TricareName, so chains like getName().getGiven() never hit null even
   * when no name was set.
   */
  public TricareName getName() {
    if (name == null) {
      name = new TricareName();
    }
    return name;
  }

  public TricarePatient() {}

  public TricarePatient(Parcel in) {
    // The class loader passed here is used to find the nested name's Creator; readParcelable gives
    // null if a null name was written.
    this.name = in.readParcelable(VaName.class.getClassLoader());
    this.birthTime = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.name, flags);
    dest.writeString(this.birthTime);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<TricarePatient>() {
    @Override
    public TricarePatient createFromParcel(Parcel source) {
      return new TricarePatient(source);
    }

    @Override
    public TricarePatient[] newArray(int size) {
      return new TricarePatient[size];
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

  public void setName(TricareName name) {
    this.name = name;
  }
}
