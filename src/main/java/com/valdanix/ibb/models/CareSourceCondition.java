/*
 * Represents a condition taken from a claim, adding to BaseCondition the claim number, code
 * system, principal and admitting flags, NPIs and a hash. The hash alone decides equals and
 * hashCode, so two conditions with the same hash count as one. Two copy methods take a chosen
 * subset of state from another Condition. clone makes a copy by writing this object to JSON and
 * reading it back with the given Gson.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CareSourceCondition extends BaseCondition implements Condition, Parcelable, SortableBillablePeriod {

    @Expose private String codeSystem;
    @Expose private String claimNumber;
    @Expose private Boolean isPrincipal = Boolean.FALSE;
    @Expose private Boolean isAdmitting = Boolean.FALSE;
    @Expose private String providerNpi;
    @Expose private String facilityNpi;
    @Expose private Boolean selfEntered;
    @Expose private String hash;


    public CareSourceCondition() {
        super();
    }

    public CareSourceCondition(Parcel in) {
        super(in);
        this.codeSystem = in.readString();
        this.claimNumber = in.readString();
        // Booleans travel as single bytes: 0x01 reads back as TRUE and any other byte as FALSE. A
        // null flag is written as 0x00, so it comes back as FALSE, not null.
        this.isPrincipal = in.readByte() == 0x01;
        this.isAdmitting = in.readByte() == 0x01;
        this.providerNpi = in.readString();
        this.facilityNpi = in.readString();
        // selfEntered goes through readValue, which keeps null, unlike the two byte-encoded flags
        // above.
        this.selfEntered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.hash = in.readString();
    }

    public String getCodeSystem() {
        return codeSystem;
    }

    public void setCodeSystem(String codeSystem) {
        this.codeSystem = codeSystem;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    /**
     * Unlike getAdmitting and getSelfEntered, returns the raw field, so it can be null after
     * setPrincipal(null).
     */
    public Boolean getPrincipal() {
        return isPrincipal;
    }

    public void setPrincipal(Boolean principal) {
        isPrincipal = principal;
    }

    public Boolean getAdmitting() {
        return isAdmitting == null ? Boolean.FALSE : isAdmitting;
    }

    public void setAdmitting(Boolean admitting) {
        isAdmitting = admitting;
    }

    @Override
    public String getProviderNpi() {
        return providerNpi;
    }

    public void setProviderNpi(String providerNpi) {
        this.providerNpi = providerNpi;
    }

    @Override
    public String getFacilityNpi() {
        return facilityNpi;
    }

    public void setFacilityNpi(String facilityNpi) {
        this.facilityNpi = facilityNpi;
    }

    @Override
    public Boolean getSelfEntered() {
        return selfEntered == null ? Boolean.FALSE : selfEntered;
    }

    public void setSelfEntered(Boolean selfEntered) {
        this.selfEntered = selfEntered;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public String getBestText() {
        return this.name;
    }

    /**
     * Only hash is compared, and EqualsBuilder treats two nulls as equal, so any two conditions
     * without a hash are equal to each other.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CareSourceCondition)) return false;
        CareSourceCondition fc = (CareSourceCondition)other;
        return new EqualsBuilder().append(this.hash, fc.hash).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.hash).toHashCode();
    }

    /**
     * Copies presence, private state, error flag, billable period, type and hash. Because the hash
     * is copied, this object afterwards equals otherCondition whenever that is also a
     * CareSourceCondition.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Condition otherCondition) {
        setConditionPresent(otherCondition.getConditionPresent());
        setPrivateState(otherCondition.getPrivateState());
        setInError(otherCondition.getInError());
        setBillablePeriod(otherCondition.getBillablePeriod());
        setType(otherCondition.getType());
        setHash(otherCondition.getHash());
    }

    /**
     * Deep-copies through a JSON round trip. Any field the given Gson does not serialize comes
     * back at its initial value instead of this object's value.
     */
    @Override
    public CareSourceCondition clone(Gson gson) {
        String json = gson.toJson(this);
        return gson.fromJson(json, CareSourceCondition.class);
    }

    /**
     * Updates a smaller set than copyAnnotatedFieldsOnlyFrom: billable period, type and hash stay
     * as they are, and the side-effects flag is copied instead. Since the hash is untouched, this
     * object's identity under equals does not change.
     */
    @Override
    public void dedupUpdateAnnotatedFields(Condition condition) {
        setConditionPresent(condition.getConditionPresent());
        setPrivateState(condition.getPrivateState());
        setHasSideEffects(condition.getHasSideEffects());
        setInError(condition.getInError());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.codeSystem);
        dest.writeString(this.claimNumber);
        // Boolean.TRUE.equals avoids unboxing a null flag; both FALSE and null are written as
        // 0x00.
        dest.writeByte((byte) (Boolean.TRUE.equals(this.isPrincipal) ? 0x01 : 0x00));
        dest.writeByte((byte) (Boolean.TRUE.equals(this.isAdmitting) ? 0x01 : 0x00));
        dest.writeString(this.providerNpi);
        dest.writeString(this.facilityNpi);
        dest.writeValue(this.selfEntered);
        dest.writeString(this.hash);

    }

    public static final Parcelable.Creator<CareSourceCondition> CREATOR = new Parcelable.Creator<CareSourceCondition>() {
        public CareSourceCondition createFromParcel(Parcel source) {
            return new CareSourceCondition(source);
        }

        public CareSourceCondition[] newArray(int size) {
            return new CareSourceCondition[size];
        }
    };
}
