/*
 * Holds one condition record, adding a code system, principal, admitting and self-entered flags, a
 * hash, and provider and facility NPIs to BaseCondition's shared fields. It is parceled after the
 * BaseCondition part, and the Parcel constructor reads each value in the order writeToParcel
 * writes it. It is copied through a Gson JSON round trip. Equality and hashing use only the hash
 * string. Two methods carry user annotations over from another Condition: the copy method also
 * takes type, period and hash, and the dedup method also takes the side-effect flag.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HumanaCondition extends BaseCondition implements Condition, Parcelable, SortableBillablePeriod {
    @Expose
    private String codeSystem;
    @Expose
    private Boolean isPrincipal = false;
    @Expose
    private Boolean isAdmitting = false;
    @Expose
    private String providerNpi;
    @Expose
    private Boolean selfEntered;
    @Expose
    private String hash;
    @Expose
    private String facilityNpi;

    public HumanaCondition(){}


    public String getCodeSystem() {
        return codeSystem;
    }

    @Override
    public String getFacilityNpi() {
        return facilityNpi;
    }

    @Override
    public String getHash() {
        return hash;
    }

    /**
     * Unlike getAdmitting, this returns the stored value unchanged, so it is null after
     * setPrincipal(null).
     */
    public Boolean getPrincipal(){
        return isPrincipal;
    }

    public Boolean getAdmitting(){
        return isAdmitting == null ? false : isAdmitting;
    }

    @Override
    public String getProviderNpi() {
        return providerNpi;
    }

    @Override
    public Boolean getSelfEntered(){
        // A null flag reads as false, as it does on a freshly constructed record where selfEntered
        // was never set.
        return selfEntered == null ? false : selfEntered;
    }

    public void setAdmitting(Boolean admitting) {
        isAdmitting = admitting;
    }

    public void setCodeSystem(String codeSystem) {
        this.codeSystem = codeSystem;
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

    public void setProviderNpi(String providerNpi){this.providerNpi = providerNpi;}

    public void setSelfEntered(Boolean selfEntered) {
        this.selfEntered = selfEntered;
    }

    public HumanaCondition(Parcel in) {
        super(in);
        codeSystem = in.readString();
        // Each flag is read back from one byte, with 1 meaning true, so a flag that was null when
        // parceled returns as false rather than null.
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        providerNpi = in.readString();
        // selfEntered goes through writeValue and readValue, which keep null distinct from false,
        // unlike the two byte flags.
        selfEntered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        hash = in.readString();
        facilityNpi = in.readString();
        // Reads the providerNpi string that writeToParcel writes again at the end, replacing the
        // earlier read with the same value. Removing only the read or only the write would shift
        // the fields for any reader that follows.
        providerNpi = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(codeSystem);
        // A null isPrincipal or isAdmitting is written as false.
        dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
        dest.writeString(providerNpi);
        dest.writeValue(selfEntered);
        dest.writeString(hash);
        dest.writeString(facilityNpi);
        dest.writeString(providerNpi);
    }

    @Override
    public String getBestText() {
        // The display text is the inherited name field alone.
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if(!(other instanceof HumanaCondition)){
            return false;
        }
        HumanaCondition o = (HumanaCondition) other;
        // Only the hash decides equality, so two conditions that both have a null hash are equal
        // regardless of their other fields.
        return new EqualsBuilder()
                .append(hash, o.hash)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(hash)
                .toHashCode();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HumanaCondition createFromParcel(Parcel in) {
            return new HumanaCondition(in);
        }

        @Override
        public HumanaCondition[] newArray(int size) {
            return new HumanaCondition[size];
        }
    };

    @Override
    public HumanaCondition clone(Gson gson) {
        String json = gson.toJson(this);
        HumanaCondition mcopy = gson.fromJson(json, HumanaCondition.class);
        return mcopy;
    }

    /**
     * Copy currently annotated fields from the other Condition to this one.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Condition copyFrom) {
        setConditionPresent(copyFrom.getConditionPresent());
        setPrivateState(copyFrom.getPrivateState());
        setInError(copyFrom.getInError());
        setBillablePeriod(copyFrom.getBillablePeriod());
        setType(copyFrom.getType());
        // Copying the hash makes this record equal to copyFrom under equals and hashCode when
        // copyFrom is also a HumanaCondition.
        setHash(copyFrom.getHash());
    }

    @Override
    public void dedupUpdateAnnotatedFields(Condition other) {
        setConditionPresent(other.getConditionPresent());
        setPrivateState(other.getPrivateState());
        setHasSideEffects(other.getHasSideEffects());
        setInError(other.getInError());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
