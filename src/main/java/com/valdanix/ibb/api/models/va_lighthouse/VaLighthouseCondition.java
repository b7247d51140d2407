/*
 * Condition record from the VA Lighthouse source. On top of the base condition it adds a claim
 * number, principal and admitting flags, an onset date, provider and facility identifiers, a
 * self-entered flag and a hash. Equality and hash code rest on hash alone, so set membership and
 * de-duplication follow that value. In a Parcel the base fields come first, then this class's
 * fields in one fixed order.
 */
package com.valdanix.ibb.api.models.va_lighthouse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.BaseCondition;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.SortableBillablePeriod;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class VaLighthouseCondition extends BaseCondition implements Condition, Parcelable, SortableBillablePeriod {
    @Expose
    private String claimNumber;

    @Expose
    private Boolean isPrincipal = false;

    @Expose
    private Boolean isAdmitting = false;

    @Expose
    private String onsetDate;

    @Expose
    private String providerNpi;

    @Expose
    private String facilityNpi;

    @Expose
    private Boolean selfEntered;

    @Expose
    private String hash;

    public VaLighthouseCondition() {

    }

    public VaLighthouseCondition(Parcel in) {
        super(in);
        claimNumber = in.readString();
        // Each flag is read as a byte, 1 or 0, so a null that writeToParcel stored as 0 comes back
        // as false.
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        providerNpi = in.readString();
        facilityNpi = in.readString();
        // readValue keeps null distinct from false, matching the writeValue call in writeToParcel.
        selfEntered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        hash = in.readString();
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

    public String getOnsetDate() {
        return onsetDate;
    }

    /**
     * Returns the stored value unchanged, so a null passed to setPrincipal comes back as null,
     * unlike getAdmitting and getSelfEntered.
     */
    public Boolean getPrincipal() {
        return isPrincipal;
    }

    @Override
    public String getProviderNpi() {
        return providerNpi;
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

    public void setOnsetDate(String onsetDate) {
        this.onsetDate = onsetDate;
    }

    public void setPrincipal(Boolean principal) {
        isPrincipal = principal;
    }

    public void setProviderNpi(String providerNpi) {
        this.providerNpi = providerNpi;
    }

    @Override
    public Boolean getSelfEntered() {
        // Reports a stored null as false; the field itself stays null and is parceled as null.
        return selfEntered == null ? false : selfEntered;
    }

    public void setSelfEntered(Boolean selfEntered) {
        this.selfEntered = selfEntered;
    }

    public Boolean getAdmitting() {
        return isAdmitting == null ? false : isAdmitting;
    }

    public void setAdmitting(Boolean admitting) {
        isAdmitting = admitting;
    }

    /**
     * Uses the inherited name field as the display text.
     */
    @Override
    public String getBestText() {
        return this.name;
    }

    /**
     * Two conditions whose hashes are both null compare equal, because EqualsBuilder treats two
     * nulls as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VaLighthouseCondition)) {
            return false;
        }
        VaLighthouseCondition otherCondition = (VaLighthouseCondition) other;
        return new EqualsBuilder().append(this.hash, otherCondition.hash).isEquals();
    }

    /**
     * Built from hash alone, so it stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.hash).toHashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        // A null stored through setPrincipal or setAdmitting is written as false.
        dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
        dest.writeString(providerNpi);
        dest.writeString(facilityNpi);
        dest.writeValue(selfEntered);
        dest.writeString(hash);
    }

    public static final Creator CREATOR = new Creator() {
        public VaLighthouseCondition createFromParcel(Parcel in) {
            return new VaLighthouseCondition(in);
        }

        public VaLighthouseCondition[] newArray(int size) {
            return new VaLighthouseCondition[size];
        }
    };

    /**
     * Copies the user flags, billable period, type and hash from another condition. Since equality
     * rests on hash, this condition afterwards equals the source, and its set or map position
     * changes with it.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Condition condition) {
        this.setConditionPresent(condition.getConditionPresent());
        this.setPrivateState(condition.getPrivateState());
        this.setInError(condition.getInError());
        this.setBillablePeriod(condition.getBillablePeriod());
        this.setType(condition.getType());
        this.setHash(condition.getHash());
    }

    /**
     * Makes a deep copy by a JSON round trip through the given Gson. Fields that Gson does not
     * write keep what the no-argument constructor gives them.
     */
    @Override
    public VaLighthouseCondition clone(Gson gson) {
        final String json = gson.toJson(this); // serialize into a JSON string
        final VaLighthouseCondition clonedValue = gson.fromJson(json, VaLighthouseCondition.class); // deserialize the JSON into a new object
        return clonedValue;
    }

    /**
     * Copies four flags: condition present, private state, side effects and in error. Hash, type
     * and period are left alone, so equality with other conditions does not change.
     */
    @Override
    public void dedupUpdateAnnotatedFields(Condition condition) {
        setConditionPresent(condition.getConditionPresent());
        setPrivateState(condition.getPrivateState());
        setHasSideEffects(condition.getHasSideEffects());
        setInError(condition.getInError());

    }
}
