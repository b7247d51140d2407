/*
 * Carries a drug identifier (code, coding standard, hash, type, name, in-use flag and date) for
 * Gson serialization and Android Parcels. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them: code, standard, hash, date, name, type, inUse. Changing one side
 * without the other shifts every later value.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanix.ibb.api.Api;

public class DrugLookup implements Parcelable {


 @Expose
 private String code;

 @Expose
 private Api.Standard standard;

 @Expose
 private String hash;


 @Expose
  private String type;

 @Expose
  private String name;

  @Expose
  @SerializedName("in_use")
  private Boolean inUse  = true;

 @Expose
  private String date;

  public DrugLookup(Parcel in) {
    code = in.readString();
    standard = in.readParcelable(Api.Standard.class.getClassLoader());
    hash = in.readString();
    date = in.readString();
    name = in.readString();
    type = in.readString();
    // The flag travels as a single byte, 1 for true and 0 for false; any byte other than 1 reads
    // back as false.
    inUse = in.readByte() == 1;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(code);
    dest.writeParcelable(standard, flags);
    dest.writeString(hash);
    dest.writeString(date);
    dest.writeString(name);
    dest.writeString(type);
    dest.writeByte((byte) (inUse ? 1 : 0));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator CREATOR = new Creator() {
    @Override
    public DrugLookup createFromParcel(Parcel in) {
      return new DrugLookup(in);
    }

    @Override
    public DrugLookup[] newArray(int size) {
      return new DrugLookup[size];
    }
  };

  public DrugLookup() {
  }

  public DrugLookup(String code, String hash, Api.Standard standard, String type, String name, Boolean inUse, String date) {
    this.code = code;
    this.hash = hash;
    this.standard = standard;
    this.type = type;
    this.name = name;
    this.inUse = inUse;
    this.date = date;
  }

  /** Medication.getInUse() holds HMContext.TRUE / FALSE as text. */
  public DrugLookup(String code, String hash, Api.Standard standard, String type, String name, String inUse, String date) {
    // Boolean.valueOf gives true only for "true" in any letter case. Null, empty or any other text
    // becomes false, so "TRUE" gives true and "yes" gives false.
    this(code, hash, standard, type, name, Boolean.valueOf(inUse), date);
  }

  public String getCode() {
    return code;
  }

  public String getDate() {
    return date;
  }

  public String getHash() {
    return hash;
  }

  public Boolean getInUse() {
    return inUse;
  }

  public String getName() {
    return name;
  }

  public Api.Standard getStandard() {
    return standard;
  }

  public String getType() {
    return type;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public void setInUse(Boolean inUse) {
    this.inUse = inUse;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setStandard(Api.Standard standard) {
    this.standard = standard;
  }

  public void setType(String type) {
    this.type = type;
  }
}
