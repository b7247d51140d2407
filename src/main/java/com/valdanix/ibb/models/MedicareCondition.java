/*
 * Extends BaseCondition with claim details: a claim number, provider and facility NPIs, principal
 * and admitting flags, a self-entered flag and a hash. The hash alone decides equality and
 * hashing, so two conditions count as the same item when their hashes match, even if other fields
 * differ. Parcel writes follow the superclass part in a fixed order that the Parcel constructor
 * mirrors. Two methods copy state from another Condition: one also takes the period, type and
 * hash, while the other takes only the user-set flags.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MedicareCondition extends BaseCondition implements  Condition, Parcelable, SortableBillablePeriod {
    @Expose
    private String claimNumber;
    @Expose
    private String facilityNpi;
    @Expose
    private Boolean isPrincipal     = false;
    @Expose
    private Boolean isAdmitting     = false;
    @Expose
    private String  providerNpi;
    @Expose
    private Boolean selfEntered;
    @Expose
    private String hash;

    public MedicareCondition() {
    }

    public MedicareCondition(Parcel in) {
        super(in);
        claimNumber   = in.readString();
        // The two flags travel as single bytes, so a value written as null comes back as false,
        // never as null.
        isPrincipal   = in.readByte() == 1;
        isAdmitting   = in.readByte() == 1;
        providerNpi   = in.readString();
        facilityNpi   = in.readString();
        // readValue keeps null distinct from false for selfEntered, unlike the two byte flags
        // above.
        selfEntered   = (Boolean) in.readValue(Boolean.class.getClassLoader());
        hash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        // A null isPrincipal or isAdmitting is written as false.
        dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
        dest.writeString(providerNpi);
        dest.writeString(facilityNpi);
        dest.writeValue(selfEntered);
        dest.writeString(hash);
    }

    public static final Parcelable.Creator<MedicareCondition> CREATOR = new Parcelable.Creator<MedicareCondition>() {
        @Override
        public MedicareCondition createFromParcel(Parcel in) {
            return new MedicareCondition(in);
        }

        @Override
        public MedicareCondition[] newArray(int size) {
            return new MedicareCondition[size];
        }
    };

    @Override
    public Boolean getSelfEntered() {
        // Maps a null field to false for callers. The field itself stays null.
        return selfEntered == null ? false : selfEntered;
    }

    public Boolean getAdmitting() {
        // Uses the same null-to-false mapping. getPrincipal has no such mapping and can return
        // null, for example after setPrincipal(null).
        return isAdmitting == null ? false :isAdmitting;
    }

    @Override
    public String getBestText()
    {
        // Returns the inherited name field as it is, which may be null.
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only the hash counts. Two conditions whose hashes are both null compare equal, and a
        // condition with a null hash never equals one whose hash is set.
        if (!(o instanceof MedicareCondition)) return false;
        MedicareCondition other = (MedicareCondition) o;
        return new EqualsBuilder()
                .append(this.hash, other.hash)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder()
                .append(this.hash)
                .toHashCode();

    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Condition other) {
        // Besides the flags and the period, this also takes the type and the hash. When the other
        // is a MedicareCondition, this condition then equals it and its hashCode changes, so
        // remove it from any hash-based collection before calling and add it back afterwards.
        setConditionPresent(other.getConditionPresent());
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        setBillablePeriod(other.getBillablePeriod());
        setType(other.getType());
        setHash(other.getHash());
    }

    @Override
    public MedicareCondition clone(Gson myGson) {
        // Makes a JSON round trip through the supplied Gson. The fields kept depend on its
        // settings.
        String json = myGson.toJson(this);
        return myGson.fromJson(json, MedicareCondition.class);
    }

    @Override
    public void dedupUpdateAnnotatedFields(Condition other) {
        // Refreshes only the condition-present, private-state, side-effect and in-error values.
        // Hash, type and period stay, so this call leaves equality and hashCode unchanged.
        setConditionPresent(other.getConditionPresent());
        setPrivateState(other.getPrivateState());
        setHasSideEffects(other.getHasSideEffects());
        setInError(other.getInError());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    @Override
    public String getFacilityNpi() {
        return facilityNpi;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public Boolean getPrincipal() {
        return isPrincipal;
    }

    @Override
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
