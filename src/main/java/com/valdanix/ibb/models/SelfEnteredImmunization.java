/*
 * Represents an immunization the user entered, extending BaseImmunization with a claim number, a
 * CVX code with short and long descriptions, an aCode with its long description and vaccine name,
 * and a hash. Identity rests on the hash alone, because equals and hashCode ignore all other
 * fields. copyAnnotatedFieldsOnlyFrom pulls flags and the serviced period from another
 * Immunization, and clone makes an independent copy through Gson. For Parcels the superclass is
 * written first, then nine strings in one fixed order.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SelfEnteredImmunization extends BaseImmunization implements Immunization, Parcelable, SortableServicedPeriod {

    @Expose private String aCode;

    @Expose private String aCodeLongDescription;

    @Expose private String aCodeVaccineName;

    @Expose private String cvxCode;

    @Expose private String cvxShortDescription;

    @Expose private String cvxLongDescription;

    @Expose private String claimNumber;

    @Expose private String hash;

    public SelfEnteredImmunization() {
    }

    /**
     * The nine reads after super(in) follow writeToParcel exactly, including the inherited name in
     * second place. A new field must be added at the same position in both methods, or every later
     * string shifts.
     */
    public SelfEnteredImmunization(Parcel in) {
        super(in);
        claimNumber = in.readString();
        name = in.readString();
        cvxCode = in.readString();
        aCode = in.readString();
        aCodeLongDescription = in.readString();
        aCodeVaccineName = in.readString();
        hash = in.readString();
        cvxShortDescription = in.readString();
        cvxLongDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        dest.writeString(name);
        dest.writeString(cvxCode);
        dest.writeString(aCode);
        dest.writeString(aCodeLongDescription);
        dest.writeString(aCodeVaccineName);
        dest.writeString(hash);
        dest.writeString(cvxShortDescription);
        dest.writeString(cvxLongDescription);
    }

    public boolean equals(Object rhs) {
        // Two entries are equal only when their hashes match; under EqualsBuilder, two null hashes
        // also count as equal.
        if (rhs instanceof SelfEnteredImmunization) {
            SelfEnteredImmunization castRhs = (SelfEnteredImmunization) rhs;
            return new EqualsBuilder()
                    .append(hash, castRhs.hash)
                    .isEquals();
        } else {
            return false;
        }

    }

    public int hashCode() {
        // Uses the same single field as equals so the two stay consistent. A null hash yields the
        // seed-based constant 629.
        return new HashCodeBuilder()
                .append(hash)
                .toHashCode();
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Immunization other) {
        setHasSideEffects(other.getHasSideEffects());
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        setServicedPeriod(other.getServicedPeriod());
    }

    @Override
    public SelfEnteredImmunization clone(Gson gson) {
        // Serializing and parsing back gives a copy that shares no mutable objects with this one
        // and holds whatever fields the given Gson writes.
        return gson.fromJson(gson.toJson(this), SelfEnteredImmunization.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getACode() {
        return aCode;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getCvxCode() {
        return cvxCode;
    }

    public String getCvxShortDescription() {
        return cvxShortDescription;
    }

    public String getHash() {
        return hash;
    }

    public String getaCodeLongDescription() {
        return aCodeLongDescription;
    }

    public String getaCodeVaccineName() {
        return aCodeVaccineName;
    }

    public void setAcode(String aCode) {
        this.aCode = aCode;
    }

    public void setAcodeLongDescription(String aCodeLongDescription) {
        this.aCodeLongDescription = aCodeLongDescription;
    }

    public void setAcodeVaccineName(String aCodeVaccineName) {
        this.aCodeVaccineName = aCodeVaccineName;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setCvxCode(String cvxCode) {
        this.cvxCode = cvxCode;
    }

    public void setCvxLongDescription(String cvxLongDescription) {
        this.cvxLongDescription = cvxLongDescription;
    }

    public void setCvxShortDescription(String cvxShortDescription) {
        this.cvxShortDescription = cvxShortDescription;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public static final Creator CREATOR
            = new Creator() {
        public SelfEnteredImmunization createFromParcel(Parcel in) {
            return new SelfEnteredImmunization(in);
        }

        public SelfEnteredImmunization[] newArray(int size) {
            return new SelfEnteredImmunization[size];
        }
    };
}
