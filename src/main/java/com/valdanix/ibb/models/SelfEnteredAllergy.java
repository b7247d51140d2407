/*
 * Represents an allergy the user entered, extending BaseAllergy with a claim number and a hash.
 * Identity rests on the hash alone: equals and hashCode ignore every other field, so two entries
 * with the same hash, or both with a null hash, are equal. Parcel support lets the superclass
 * write its fields first, then the claim number and the hash, in that order.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SelfEnteredAllergy extends BaseAllergy implements Allergy, Parcelable, SortableBillablePeriod {
    @Expose private String claimNumber;
    @Expose private String hash;

    public SelfEnteredAllergy() {
    }

    public  SelfEnteredAllergy(Parcel in) {
        super(in);
        claimNumber = in.readString();
        hash = in.readString();
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        dest.writeString(hash);
    }

    public boolean equals(Object rhs) {
        if (!(rhs instanceof SelfEnteredAllergy)) {
            return false;
        }
        SelfEnteredAllergy castRhs = (SelfEnteredAllergy) rhs;
        return new EqualsBuilder()
                .append(hash, castRhs.hash)
                .isEquals();
    }

    public int hashCode() {
        // A null hash adds nothing beyond the builder's seed, so every entry without a hash gets
        // the same code, 17 × 37 = 629.
        return new HashCodeBuilder()
                .append(hash)
                .toHashCode();
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Allergy other) {
        setConditionPresent(other.getConditionPresent());
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        setBillablePeriod(other.getBillablePeriod());
    }

    public SelfEnteredAllergy clone(Gson gson) {
        // A JSON round trip through the given Gson gives a copy that shares no mutable objects
        // with this one.
        return gson.fromJson(gson.toJson(this), SelfEnteredAllergy.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR
            = new Creator() {
        public SelfEnteredAllergy createFromParcel(Parcel in) {
            return new SelfEnteredAllergy(in);
        }

        public SelfEnteredAllergy[] newArray(int size) {
            return new SelfEnteredAllergy[size];
        }
    };

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getHash() {
        return hash;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
