/*
 * Holds one condition record from VA data, adding code system, provider and facility NPIs, hash
 * and principal, admitting and self-entered flags to BaseCondition. Parcel transport writes the
 * superclass fields first, then these fields in one fixed order that the Parcel constructor
 * mirrors. Equality and hashing use the hash alone, and the copy methods decide which user-set
 * state moves between two records for the same condition.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class VaCondition extends BaseCondition implements
        Condition,
        Parcelable,
        SortableBillablePeriod {

    @Expose
    private String codeSystem, providerNpi, facilityNpi, hash;
    @Expose
    private Boolean isPrincipal = false, isAdmitting = false, selfEntered;

    public VaCondition() {
    }

    public VaCondition(Parcel in) {
        // Every read must match the order in writeToParcel; providerNpi appears at two positions
        // because it is written at both, and the later read sets the field.
        super(in);

        codeSystem = in.readString();
        // Flags travel as single bytes, so a null flag comes back as false.
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        providerNpi = in.readString();
        // readValue keeps null, so selfEntered can be null after this; getSelfEntered turns that
        // into false.
        selfEntered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        hash = in.readString();
        facilityNpi = in.readString();
        providerNpi = in.readString();
    }

    public Boolean getAdmitting() {
        return isAdmitting == null ? false : isAdmitting;
    }

    public Boolean getSelfEntered() {
        // Returns false for null so callers can unbox safely.
        return selfEntered == null ? false : selfEntered;
    }

    @Override
    public String getBestText() {
        // The best display text for this record is the name field from BaseCondition.
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(codeSystem);
        // Boolean.TRUE.equals writes a null flag as 0 without unboxing.
        dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
        dest.writeString(providerNpi);
        dest.writeValue(selfEntered);
        dest.writeString(hash);
        dest.writeString(facilityNpi);
        dest.writeString(providerNpi);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VaCondition)) return false;

        VaCondition c = (VaCondition) o;

        return new EqualsBuilder()
                .append(hash, c.hash)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(hash)
                .toHashCode();
    }


    @Override
    public VaCondition clone(Gson gson) {
        String json = gson.toJson(this);

        return gson.fromJson(json, VaCondition.class);
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Condition condition) {
        setConditionPresent(condition.getConditionPresent());
        setPrivateState(condition.getPrivateState());
        setHasSideEffects(condition.getHasSideEffects());
        setInError(condition.getInError());
        setBillablePeriod(condition.getBillablePeriod());
        setType(condition.getType());
        setHash(condition.getHash());
    }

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

    /**
     * Android finds this by name to rebuild conditions from a parcel.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {

        public VaCondition createFromParcel(Parcel in) {
            return new VaCondition(in);
        }

        public VaCondition[] newArray(int size) {
            return new VaCondition[size];
        }
    };

    public String getCodeSystem() {
        return codeSystem;
    }

    public void setCodeSystem(String codeSystem) {
        this.codeSystem = codeSystem;
    }

    public Boolean getPrincipal() {
        // Returns the stored value without a null default, unlike getAdmitting, so a null passed
        // to setPrincipal comes back as null.
        return isPrincipal;
    }

    public void setPrincipal(Boolean principal) {
        isPrincipal = principal;
    }

    public void setAdmitting(Boolean admitting) {
        isAdmitting = admitting;
    }

    public String getProviderNpi() {
        return providerNpi;
    }

    public void setProviderNpi(String providerNpi) {
        this.providerNpi = providerNpi;
    }

    public void setSelfEntered(Boolean selfEntered) {
        this.selfEntered = selfEntered;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFacilityNpi() {
        return facilityNpi;
    }

    public void setFacilityNpi(String facilityNpi) {
        this.facilityNpi = facilityNpi;
    }
}
