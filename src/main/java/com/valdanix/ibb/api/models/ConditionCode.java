/*
 * Holds one coded condition (code, display name, hash, coding standard, found flag, model type and
 * warnings), read from JSON through Gson and passed between Android components as a Parcelable.
 * Identity is the hash alone: equals and hashCode both look only at it, so two instances with the
 * same hash but different codes count as the same entry in sets and maps.
 */
package com.valdanix.ibb.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanix.ibb.api.Api;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ConditionCode implements Parcelable {

  @Expose
  private String code;

  @Expose
  @SerializedName(value = "display_name")
  private String displayName;

  @Expose
  private String hash;

  @Expose
  private String standard;

  /**
   * Starts as false, so an instance built without this value reads as not found.
   */
  @Expose
  private Boolean found = false;

  @Expose
  private Api.ModelType type;

  public ConditionCode() {}

  /**
   * Sets only the hash, which is enough to match instances that carry full data, since equality
   * uses only the hash.
   */
  public ConditionCode(String hash) {
    this.hash = hash;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getHash() {
    return hash;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public Boolean getFound() {
    return found;
  }

  public void setFound(Boolean found) {
    this.found = found;
  }

  public String getStandard() {
    return standard;
  }

  public void setStandard(String standard) {
    this.standard = standard;
  }

  public Api.ModelType getType() {
    return type;
  }

  public void setType(Api.ModelType type) {
    this.type = type;
  }

  public ArrayList<ConditionWarning> getWarnings() {
    return warnings;
  }

  public void setWarnings(ArrayList<ConditionWarning> warnings) {
    this.warnings = warnings;
  }

  @Expose
  private ArrayList<ConditionWarning> warnings;

  /**
   * Fields are read in exactly the order writeToParcel writes them: hash, code, displayName, found
   * as one byte, standard, warnings, type; any change must be made on both sides. The warnings
   * list is always a new ArrayList here, so after a round trip it is non-null, empty if nothing
   * was written.
   */
  public ConditionCode(Parcel in) {
    hash = in.readString();
    code = in.readString();
    displayName = in.readString();
    found = in.readByte() == 1;
    standard = in.readString();
    warnings = new ArrayList<>();
    in.readList(warnings, ConditionWarning.class.getClassLoader());
    type = in.readParcelable(Api.ModelType.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(hash);
    dest.writeString(code);
    dest.writeString(displayName);
    // The flag is stored as 1 or 0, and the reader treats only 1 as true.
    dest.writeByte((byte) (found ? 1 : 0));
    dest.writeString(standard);
    dest.writeList(warnings);
    dest.writeParcelable(type, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ConditionCode> CREATOR = new Creator<ConditionCode>() {
    @Override
    public ConditionCode createFromParcel(Parcel in) {
      return new ConditionCode(in);
    }

    @Override
    public ConditionCode[] newArray(int size) {
      return new ConditionCode[size];
    }
  };

  @Override
  public boolean equals(Object obj) {
    ConditionCode other = (ConditionCode)obj;
    return new EqualsBuilder()
            .append(hash, other.hash)
            .isEquals();

  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
            .append(hash)
            .toHashCode();
  }
}
