/*
 * Holds one medication entry with its coding, principal and admitting flags, billing period,
 * quantity, days supply and hash, on top of the fields kept by BaseMedication. Instances move
 * between Android components as a Parcel. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, after the superclass part. Instances are deep-copied through a Gson
 * JSON round trip. Identity rests on the hash alone, and two merge methods copy user-annotated
 * state over from another Medication.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TricareMedication extends BaseMedication
    implements Medication, Parcelable, SortableServicedDate, Npi {

  @Expose private String codeSystem;
  @Expose private String rxNormCode;
  /**
   * Both flags start false, and the getters map a null set later back to false, so callers see
   * false rather than null.
   */
  @Expose private Boolean isPrincipal = false;
  @Expose private Boolean isAdmitting = false;
  @Expose private BillablePeriod billablePeriod;
  /**
   * Quantity and days supply start at 0 but may be set to null; they go through writeValue and
   * readValue, which keep null distinct from 0.
   */
  @Expose private Double quantity = 0d;
  @Expose private Double daysSupply = 0d;
  @Expose private String hash;

  public TricareMedication() {}

  public TricareMedication(Parcel in) {
    super(in);
    this.codeSystem = in.readString();
    this.rxNormCode = in.readString();
    // A byte of 1 reads as true and any other byte as false, which matches the 0 that
    // writeToParcel uses for both false and null.
    this.isPrincipal = in.readByte() == 1;
    this.isAdmitting = in.readByte() == 1;
    this.billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
    this.quantity = (Double) in.readValue(Double.class.getClassLoader());
    this.daysSupply = (Double) in.readValue(Double.class.getClassLoader());
    this.hash = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The superclass part must come first here, as in the Parcel constructor, because fields are
    // read back by position, not by name. Adding a field means adding it at the same place in both
    // methods.
    super.writeToParcel(dest, flags);
    dest.writeString(this.codeSystem);
    dest.writeString(this.rxNormCode);
    // A null given to setPrincipal or setAdmitting is written as false.
    dest.writeByte((byte) (Boolean.TRUE.equals(this.isPrincipal) ? 1 : 0));
    dest.writeByte((byte) (Boolean.TRUE.equals(this.isAdmitting) ? 1 : 0));
    dest.writeParcelable(this.billablePeriod, flags);
    dest.writeValue(this.quantity);
    dest.writeValue(this.daysSupply);
    dest.writeString(this.hash);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<TricareMedication>() {
    @Override
    public TricareMedication createFromParcel(Parcel source) {
      return new TricareMedication(source);
    }

    @Override
    public TricareMedication[] newArray(int size) {
      return new TricareMedication[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public Boolean getAdmitting() {
    return isAdmitting == null ? false : isAdmitting;
  }

  public BillablePeriod getBillablePeriod() {
    return billablePeriod;
  }

  public String getCodeSystem() {
    return codeSystem;
  }

  public Double getDaysSupply() {
    return daysSupply;
  }

  /**
   * Both getEffectiveDate variants return null regardless of the object's fields or the format
   * passed.
   */
  @Override
  public String getEffectiveDate() {
    return null;
  }

  public String getEffectiveDate(String format) {
    return null;
  }

  @Override
  public String getHash() {
    return hash;
  }

  public Boolean getPrincipal() {
    return isPrincipal == null ? false : isPrincipal;
  }

  /**
   * Both getProviderName variants likewise return null whatever the input.
   */
  @Override
  public String getProviderName() {
    return null;
  }

  public String getProviderName(String currentFormat) {
    return null;
  }

  public Double getQuantity() {
    return quantity;
  }

  public String getRxNormCode() {
    return rxNormCode;
  }

  public void setAdmitting(Boolean admitting) {
    this.isAdmitting = admitting;
  }

  public void setBillablePeriod(BillablePeriod billablePeriod) {
    this.billablePeriod = billablePeriod;
  }

  public void setCodeSystem(String codeSystem) {
    this.codeSystem = codeSystem;
  }

  public void setDaysSupply(Double daysSupply) {
    this.daysSupply = daysSupply;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public void setPrincipal(Boolean principal) {
    this.isPrincipal = principal;
  }

  public void setQuantity(Double quantity) {
    this.quantity = quantity;
  }

  public void setRxNormCode(String rxNormCode) {
    this.rxNormCode = rxNormCode;
  }

  /**
   * Equality uses only hash: two medications with the same hash are equal whatever else differs.
   * Two with null hashes are also equal, since EqualsBuilder treats null against null as a match.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TricareMedication) {
      TricareMedication tricareMedication = (TricareMedication) obj;
      return new EqualsBuilder()
          .append(this.hash, tricareMedication.hash)
          .isEquals();
    } else {
      return false;
    }
  }

  /**
   * Hashes the same single field as equals, so equal objects give equal codes; a null hash yields
   * one fixed value.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .append(this.hash)
        .toHashCode();
  }

  /**
   * Copies annotation state, serviced date, type and side effects from another Medication through
   * its getters. The hash and coding fields of this object stay as they are, so its equality is
   * unchanged.
   */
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
  public TricareMedication clone(Gson gson) {
    return gson.fromJson(gson.toJson(this), TricareMedication.class);
  }

  /**
   * Same as copyAnnotatedFieldsOnlyFrom except that serviced date and type are left untouched.
   */
  @Override
  public void dedupUpdateAnnotatedFields(Medication medication) {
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
