/*
 * Represents one diagnostic test record (claim number, test name, reason, serviced period, and
 * provider and facility NPIs) on top of the shared CommonModelData fields, serialized through Gson
 * and Android Parcels. Parceling writes the superclass state first and then this class's fields,
 * and the Parcel constructor reads them back in that order. Equality and hashing use the claim
 * number, test, source, reason and the serviced period bounds, all reached through
 * getServicedPeriod, which fills in a default period when none is set.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DiagnosticTest extends CommonModelData implements Npi, Parcelable, SortableServicedPeriod {

  @Expose private String claimNumber;
  @Expose private ServicedPeriod servicedPeriod;
  @Expose private String reasonForTest;
  @Expose private String test;
  @Expose private String providerNpi;
  @Expose private String facilityNpi;



  public DiagnosticTest() {

  }

  @Override
  public ServicedPeriod getServicedPeriod()
  {
    // A missing period is replaced and stored. This getter, and equals and hashCode which call it,
    // leave servicedPeriod non-null on both compared objects; the default starts and ends on
    // "1930-01-01".
    if (this.servicedPeriod == null) {
      this.servicedPeriod = new ServicedPeriod();
      servicedPeriod.start = "1930-01-01";
      this.servicedPeriod.end = "1930-01-01";
    }
    return this.servicedPeriod;
  }

public DiagnosticTest(Parcel in) {
  super(in);
    claimNumber = in.readString();
    // May read back null if null was written; getServicedPeriod then supplies the default.
    servicedPeriod = in.readParcelable(ServicedPeriod.class.getClassLoader());
    reasonForTest = in.readString();
    test = in.readString();
    providerNpi = in.readString();
    facilityNpi = in.readString();
}

public static final Creator CREATOR = new Creator() {
    @Override
    public DiagnosticTest createFromParcel(Parcel in) {
        return new DiagnosticTest(in);
    }

    @Override
    public DiagnosticTest[] newArray(int size) {
        return new DiagnosticTest[size];
    }
};

@Override
public void writeToParcel(Parcel dest, int flags) {
  super.writeToParcel(dest, flags);
    dest.writeString(claimNumber);
    dest.writeParcelable(servicedPeriod, flags);
    dest.writeString(reasonForTest);
    dest.writeString(test);
    dest.writeString(providerNpi);
    dest.writeString(facilityNpi);
}

@Override
public int describeContents() {
    return 0;
}

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DiagnosticTest)) {
      return false;
    } else {
      DiagnosticTest other = (DiagnosticTest) o;
      // Provider and facility NPIs are not compared, so two tests that differ only in NPIs are
      // equal. hashCode uses exactly the same six values, which keeps the two consistent.
      return new EqualsBuilder()
          .append(claimNumber, other.claimNumber)
          .append(test, other.test)
          .append(source, other.source)
          .append(reasonForTest, other.reasonForTest)
          .append(getServicedPeriod().end, other.getServicedPeriod().end)
          .append(getServicedPeriod().start, other.getServicedPeriod().start)
          .isEquals();
    }
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().
        append(claimNumber)
        .append(test)
        .append(source)
        .append(reasonForTest)
        .append(getServicedPeriod().end)
        .append(getServicedPeriod().start)
        .toHashCode();
  }

  /**
   * Copies only inError and privateState from other; every other field of this object stays as it
   * was.
   */
  public void copyAnnotatedFieldsOnlyFrom(DiagnosticTest other) {
    this.setInError(other.getInError());
    this.setPrivateState(other.getPrivateState());
  }

  public DiagnosticTest clone(Gson gson) {
    // Deep copy by JSON round trip: only what the given Gson serializes survives, so fields it
    // skips come back at their defaults.
    return gson.fromJson(gson.toJson(this), DiagnosticTest.class);
  }

  @Override
  public List<String> getNpis() {
    // The facility NPI is added before the provider NPI, and null or empty values are skipped. For
    // example, facilityNpi "" with providerNpi "123" gives ["123"], and both null give an empty
    // list.
    List<String> result = new ArrayList<>();
    if (!TextUtils.isEmpty(facilityNpi)) {
      result.add(facilityNpi);
    }
    if (!TextUtils.isEmpty(providerNpi)) {
      result.add(providerNpi);
    }
    return result;
  }

  public String getClaimNumber() {
    return claimNumber;
  }

  public String getFacilityNpi() {
    return facilityNpi;
  }

  public String getProviderNpi() {
    return providerNpi;
  }

  public String getReasonForTest() {
    return reasonForTest;
  }

  public String getTest() {
    return test;
  }

  public void setClaimNumber(String claimNumber) {
    this.claimNumber = claimNumber;
  }

  public void setFacilityNpi(String facilityNpi) {
    this.facilityNpi = facilityNpi;
  }

  public void setProviderNpi(String providerNpi) {
    this.providerNpi = providerNpi;
  }

  public void setReasonForTest(String reasonForTest) {
    this.reasonForTest = reasonForTest;
  }

  public void setServicedPeriod(ServicedPeriod servicedPeriod) {
    this.servicedPeriod = servicedPeriod;
  }

  public void setTest(String test) {
    this.test = test;
  }
}
