/*
 * Holds one medication record, adding a code system, quantity and hash to BaseMedication, and
 * carries it through Android parcels and Gson. Equality and hashing use the hash alone, so list
 * lookups during annotation reconciliation match records by that value. Two copy methods move user
 * annotations from another Medication; they differ in whether the serviced date and type come
 * along.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Medication read from a VA (My HealtheVet) record; like TricareMedication its identity is its
 * hash alone.
 */
public class VaMedication extends BaseMedication
    implements Medication, Parcelable, SortableServicedDate, Npi {

  @Expose private String codeSystem;
  /**
   * Starts at 0 rather than null, though a setter or a parcel can still make it null.
   */
  @Expose private Double quantity = 0d;
  @Expose private String hash;

  public VaMedication() {}

  /**
   * Reads fields in exactly the order writeToParcel writes them, after the base class's own.
   */
  public VaMedication(Parcel in) {
    super(in);
    this.codeSystem = in.readString();
    // readValue pairs with writeValue below and restores a null quantity as null, which readDouble
    // could not do.
    this.quantity = (Double) in.readValue(Double.class.getClassLoader());
    this.hash = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.codeSystem);
    dest.writeValue(this.quantity);
    dest.writeString(this.hash);
  }

  /**
   * Android looks up this static field to rebuild the object from a parcel.
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<VaMedication>() {
    @Override
    public VaMedication createFromParcel(Parcel source) {
      return new VaMedication(source);
    }

    @Override
    public VaMedication[] newArray(int size) {
      return new VaMedication[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public String getCodeSystem() {
    return codeSystem;
  }

  public void setCodeSystem(String codeSystem) {
    this.codeSystem = codeSystem;
  }

  public Double getQuantity() {
    return quantity;
  }

  public void setQuantity(Double quantity) {
    this.quantity = quantity;
  }

  /**
   * A VA record carries no effective date of its own; its date is the serviced date.
   */
  @Override
  public String getEffectiveDate() {
    return getServicedDate();
  }

  /**
   * VA records name no prescriber, only NPIs.
   */
  @Override
  public String getProviderName() {
    return null;
  }

  @Override
  public String getHash() {
    return hash;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  /**
   * Only the hash is compared. Two medications with different content but the same hash are equal,
   * two with null hashes are equal, and a subclass instance can also equal a VaMedication.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof VaMedication) {
      return new EqualsBuilder()
          .append(this.hash, ((VaMedication) obj).hash)
          .isEquals();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Built from the same single field as equals, which keeps the two consistent for hash-based
    // collections.
    return new HashCodeBuilder()
        .append(this.hash)
        .toHashCode();
  }

  @Override
  public void copyAnnotatedFieldsOnlyFrom(Medication medication) {
    this.setInUse(medication.getInUse());
    this.setPrivateState(medication.getPrivateState());
    this.setHasSideEffects(medication.getHasSideEffects());
    this.setInError(medication.getInError());
    this.setServicedDate(medication.getServicedDate());
    this.setType(medication.getType());
    this.setSideEffects(medication.getSideEffects());
  }

  @Override
  public VaMedication clone(Gson gson) {
    // Deep copy by serializing to JSON and back; any field the given Gson does not serialize is
    // left at its default in the copy.
    return gson.fromJson(gson.toJson(this), VaMedication.class);
  }

  @Override
  public void dedupUpdateAnnotatedFields(Medication medication) {
    // Leaves the serviced date and type untouched, unlike copyAnnotatedFieldsOnlyFrom.
    this.setInUse(medication.getInUse());
    this.setPrivateState(medication.getPrivateState());
    this.setHasSideEffects(medication.getHasSideEffects());
    this.setInError(medication.getInError());
    this.setSideEffects(medication.getSideEffects());
  }

  @Override
  public List<String> getNpis() {
    return super.getNpis();
  }
}
