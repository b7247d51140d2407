/*
 * Holds one condition record that can be sent through an Android Parcel and copied by a JSON round
 * trip through Gson. The Parcel constructor reads the fields in the same order that writeToParcel
 * writes them, after the BaseCondition part handled by the superclass. Identity rests only on
 * hash, for both equals and hashCode. The two copy methods take annotation-style state from
 * another Condition. copyAnnotatedFieldsOnlyFrom also takes the billable period, type and hash.
 * dedupUpdateAnnotatedFields takes side effects instead and leaves period, type and hash as they
 * were.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HealthPartnersCondition extends BaseCondition implements Condition, Parcelable, SortableBillablePeriod {

    @Expose
    private String codeSystem;
    @Expose
    private String claimNumber;
    @Expose
    private Boolean isPrincipal = false;
    @Expose
    private Boolean isAdmitting = false;
    @Expose
    private String providerNpi;
    @Expose
    private String facilityNpi;
    @Expose
    private Boolean selfEntered;
    @Expose
    private String hash;

    public HealthPartnersCondition() {

    }

    /**
     * The reads must match writeToParcel field for field and in order; super(in) first consumes
     * the base part, so any field added on one side must be added at the same position on the
     * other.
     */
    public HealthPartnersCondition(Parcel in) {
        super(in);
        codeSystem = in.readString();
        claimNumber = in.readString();
        // Only a byte of 1 becomes true, so these two flags always come back as non-null Booleans.
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        providerNpi = in.readString();
        facilityNpi = in.readString();
        // readValue pairs with writeValue, so a null selfEntered survives the round trip as null,
        // unlike the two byte-encoded flags.
        selfEntered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        hash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(codeSystem);
        out.writeString(claimNumber);
        // Neither setter guards against null, so a null isPrincipal or isAdmitting is written as
        // false.
        out.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        out.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
        out.writeString(providerNpi);
        out.writeString(facilityNpi);
        out.writeValue(selfEntered);
        out.writeString(hash);
    }

    /**
     * Android looks up this static field by name to rebuild instances; both methods just delegate
     * to the Parcel constructor or allocate an array.
     */
    public static final Creator<HealthPartnersCondition> CREATOR = new Creator<HealthPartnersCondition>() {
        @Override
        public HealthPartnersCondition createFromParcel(Parcel in) {
            return new HealthPartnersCondition(in);
        }

        @Override
        public HealthPartnersCondition[] newArray(int size) {
            return new HealthPartnersCondition[size];
        }
    };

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
     * Unlike getAdmitting and getSelfEntered, this returns the raw field, so it yields null after
     * setPrincipal(null).
     */
    public Boolean getPrincipal() {
        return isPrincipal;
    }

    public void setPrincipal(Boolean principal) {
        isPrincipal = principal;
    }

    public Boolean getAdmitting() {
        return isAdmitting == null ? false : isAdmitting;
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

    public String getFacilityNpi() {
        return facilityNpi;
    }

    public void setFacilityNpi(String facilityNpi) {
        this.facilityNpi = facilityNpi;
    }

    public Boolean getSelfEntered() {
        return selfEntered == null ? false : selfEntered;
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

    /**
     * Returns the inherited name field unchanged.
     */
    public String getBestText() {
        return name;
    }

    /**
     * Only hash is compared; two conditions whose hash is null compare equal, and hashCode uses
     * the same single field so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HealthPartnersCondition)) {
            return false;
        }
        HealthPartnersCondition condition = (HealthPartnersCondition) obj;
        return new EqualsBuilder().append(hash, condition.hash).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(hash).toHashCode();
    }

    /**
     * Hash is copied too, so afterwards this object equals the source under equals.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Condition condition) {
        setConditionPresent(condition.getConditionPresent());
        setPrivateState(condition.getPrivateState());
        setInError(condition.getInError());
        setBillablePeriod(condition.getBillablePeriod());
        setType(condition.getType());
        setHash(condition.getHash());
    }

    /**
     * The copy holds only what the given Gson instance writes and reads back, so that instance's
     * settings decide which fields carry over.
     */
    @Override
    public HealthPartnersCondition clone(Gson gson){
        String json = gson.toJson(this);
        HealthPartnersCondition clone = gson.fromJson(json, HealthPartnersCondition.class);
        return clone;
    }

    /**
     * Unlike copyAnnotatedFieldsOnlyFrom, this keeps the billable period, type and hash, and it
     * adds the side-effects flag.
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

}
