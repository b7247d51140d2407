/*
 * Holds one medication entry keyed by a hash, together with other DeduplicatedMedication entries
 * grouped under it as duplicates, its interactions, a serviced date string and a model type. It
 * moves through JSON via Gson @Expose fields and through Android Parcels. The Parcel constructor
 * reads values in the same order writeToParcel writes them: hash, duplicates, interactions, date,
 * type.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.Interaction;

import java.util.ArrayList;

public class DeduplicatedMedication implements Parcelable, SortableServicedDate {

  @Expose private String hash;
  /**
   * A nested list of the same type, so writing it to a parcel recurses into each duplicate's own
   * writeToParcel.
   */
  @Expose private ArrayList<DeduplicatedMedication> duplicates;
  @Expose private ArrayList<Interaction> interactions;

  @SerializedName("date")
  @Expose
  protected String servicedDate = "1930-01-01";


  @Expose
  private Api.ModelType type;

  public DeduplicatedMedication() {

  }

  public DeduplicatedMedication(Parcel in) {
    hash = in.readString();
    // readList appends into an existing list, so a fresh one is created first; after unparceling,
    // duplicates and interactions hold lists rather than null.
    duplicates = new ArrayList<>();
    in.readList(duplicates, DeduplicatedMedication.class.getClassLoader());
    interactions = new ArrayList<>();
    in.readList(interactions, Interaction.class.getClassLoader());
    servicedDate = in.readString();
    type = in.readParcelable(Api.ModelType.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(hash);
    dest.writeList(duplicates);
    dest.writeList(interactions);
    dest.writeString(servicedDate);
    dest.writeParcelable(type, flags);
  }

  public static final Creator CREATOR = new Creator() {
    @Override
    public DeduplicatedMedication createFromParcel(Parcel in) {
      return new DeduplicatedMedication(in);
    }

    @Override
    public DeduplicatedMedication[] newArray(int size) {
      return new DeduplicatedMedication[size];
    }
  };

  /**
   * Lazily replaces a null list with an empty stored one, so callers can add to the result;
   * getInteractions has no such guard and may return null.
   */
  public ArrayList<DeduplicatedMedication> getDuplicates() {
    if (this.duplicates == null) {
      this.duplicates = new ArrayList<DeduplicatedMedication>();
    }
    return this.duplicates;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getHash() {
    return hash;
  }

  public ArrayList<Interaction> getInteractions() {
    return interactions;
  }

  @Override
  public String getServicedDate() {
    return this.servicedDate;
  }

  public Api.ModelType getType() {
    return type;
  }

  public void setDuplicates(ArrayList<DeduplicatedMedication> duplicates) {
    this.duplicates = duplicates;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public void setInteractions(ArrayList<Interaction> interactions) {
    this.interactions = interactions;
  }

  public void setServicedDate(String servicedDate) {
    this.servicedDate = servicedDate;
  }

  public void setType(Api.ModelType type) {
    this.type = type;
  }

}
