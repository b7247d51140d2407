/*
 * Represents a condition the user entered, adding to BaseCondition a claim number, principal and
 * admitting flags, provider and facility NPIs, a self-entered flag and a hash. Equality and
 * hashing use only the hash. Two update paths copy from another Condition:
 * copyAnnotatedFieldsOnlyFrom takes flags, billable period, type and hash, while
 * dedupUpdateAnnotatedFields takes four flags only. Parcel support writes the superclass first,
 * then this class's fields in a fixed order that the Parcel constructor reads back.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SelfEnteredCondition extends BaseCondition implements Condition, Parcelable, SortableBillablePeriod {

    @Expose private String claimNumber;
    /**
     * Both flags start false. The setters accept null, which getAdmitting maps to false but
     * getPrincipal returns as is.
     */
    @Expose private Boolean isPrincipal = false;
    @Expose private Boolean isAdmitting = false;
    @Expose private String providerNpi;
    @Expose private String facilityNpi;
    @Expose private Boolean selfEntered;
    @Expose private String hash;

    public SelfEnteredCondition() {}

    public SelfEnteredCondition(Parcel in) {
        super(in);
        claimNumber = in.readString();
        // Each flag arrives as one byte, with 1 meaning true. For example, a stored true is
        // written as byte 1 and reads back as true; any other byte reads back as false.
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        providerNpi = in.readString();
        facilityNpi = in.readString();
        // readValue pairs with writeValue, which records a type tag, so a null selfEntered stays
        // null instead of turning into false.
        selfEntered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        hash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        // A null set through setPrincipal or setAdmitting is written as false.
        dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
        dest.writeString(providerNpi);
        dest.writeString(facilityNpi);
        dest.writeValue(selfEntered);
        dest.writeString(hash);
    }

    public Boolean getSelfEntered() {
        // Maps a null flag to FALSE so that unboxing the result never throws.
        return selfEntered == null ? Boolean.FALSE : selfEntered;
    }

    public Boolean getAdmitting() {
        return isAdmitting == null ? Boolean.FALSE : isAdmitting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getBestText() {
        // Uses the inherited name as the display text.
        return name;
    }

    @Override
    public boolean equals(Object rhs) {
        if (!(rhs instanceof SelfEnteredCondition)) {
            return false;
        }
        SelfEnteredCondition castRhs = (SelfEnteredCondition) rhs;
        return new EqualsBuilder()
                .append(hash, castRhs.hash)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(hash)
                .toHashCode();
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Condition other) {
        setConditionPresent(other.getConditionPresent());
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        setBillablePeriod(other.getBillablePeriod());
        setType(other.getType());
        // Copying the hash also copies identity. After this call, equals matches other if other is
        // a SelfEnteredCondition with that hash.
        setHash(other.getHash());
    }

    @Override
    public SelfEnteredCondition clone(Gson gson) {
        return gson.fromJson(gson.toJson(this), SelfEnteredCondition.class);
    }

    @Override
    public void dedupUpdateAnnotatedFields(Condition other) {
        setConditionPresent(other.getConditionPresent());
        setPrivateState(other.getPrivateState());
        setHasSideEffects(other.getHasSideEffects());
        setInError(other.getInError());
    }

    public static final Creator CREATOR
            = new Creator() {
        public SelfEnteredCondition createFromParcel(Parcel in) {
            return new SelfEnteredCondition(in);
        }

        public SelfEnteredCondition[] newArray(int size) {
            return new SelfEnteredCondition[size];
        }
    };

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getFacilityNpi() {
        return facilityNpi;
    }

    public String getHash() {
        return hash;
    }

    public Boolean getPrincipal() {
        return isPrincipal;
    }

    public String getProviderNpi() {
        return providerNpi;
    }

    public void setAdmitting(Boolean admitting) {
        isAdmitting = admitting;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setFacilityNpi(String facilityNpi) {
        this.facilityNpi = facilityNpi;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setPrincipal(Boolean principal) {
        isPrincipal = principal;
    }

    public void setProviderNpi(String providerNpi) {
        this.providerNpi = providerNpi;
    }

    public void setSelfEntered(Boolean selfEntered) {
        this.selfEntered = selfEntered;
    }
}
