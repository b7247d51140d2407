/*
 * Holds one medication record with its RxNorm code, hash, principal and admitting flags, quantity,
 * days of supply, facility type, billable period and code system, on top of what BaseMedication
 * keeps. Identity rests on hash alone: equals, hashCode and compareTo all read only that field, so
 * sorting and set membership agree. Instances move between Android components as a Parcel, where
 * the fields of this class follow the superclass data in one fixed order shared by the Parcel
 * constructor and writeToParcel. They are deep-copied by a Gson JSON round trip. Two copy methods
 * take the user-set fields from another Medication, one including serviced date and type and one
 * without them.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class EpicMedication extends BaseMedication implements Medication, Parcelable, Npi, SortableServicedDate, Comparable<EpicMedication> {

    /**
     * Android rebuilds instances through this creator when reading a Parcel, handing each one to
     * the Parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Creator CREATOR = new Creator() {
        @Override
        public EpicMedication createFromParcel(Parcel in) {
            return new EpicMedication(in);
        }

        @Override
        public EpicMedication[] newArray(int size) {
            return new EpicMedication[size];
        }
    };

    @Expose
    private String rxNormCode;

    @Expose
    private String hash;

    @Expose
    private Boolean isPrincipal = false;

    @Expose
    private Boolean isAdmitting = false;

    /**
     * Both start at 0.0, so a freshly constructed medication, or one that Gson builds from JSON
     * without these keys, reports zero rather than null; the setters can still store null.
     */
    @Expose
    private Double quantity = 0.0, daysSupply = 0.0;

    @Expose
    private String facilityType;

    @Expose
    private BillablePeriod billablePeriod;

    @Expose
    private String codeSystem;

    /**
     * Must read in exactly the order writeToParcel writes: superclass data first, then rxNormCode,
     * the two flags as bytes, billablePeriod, quantity, daysSupply, facilityType, hash and
     * codeSystem. A byte of 1 restores true and any other value restores false.
     */
    public EpicMedication(Parcel in) {
        super(in);
        rxNormCode = in.readString();
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
        // readValue gives back null where writeValue was given null, so a null quantity or
        // daysSupply survives the round trip instead of turning into 0.0.
        quantity = (Double) in.readValue(Double.class.getClassLoader());
        daysSupply = (Double) in.readValue(Double.class.getClassLoader());
        facilityType = in.readString();
        hash = in.readString();
        codeSystem = in.readString();
    }

    public EpicMedication() {

    }

    /**
     * Adds nothing of its own; the NPI list comes wholly from BaseMedication.
     */
    @Override
    public List<String> getNpis() {
        return super.getNpis();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(rxNormCode);
        // A null isPrincipal or isAdmitting, for instance set through the setters, is written as
        // false, as the getters report it.
        dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
        dest.writeParcelable(billablePeriod, flags);
        dest.writeValue(quantity);
        dest.writeValue(daysSupply);
        dest.writeString(facilityType);
        dest.writeString(hash);
        dest.writeString(codeSystem);
    }

    /**
     * Null-safe view of the flag, so callers can unbox the result without a check.
     */
    public Boolean getAdmitting() {
        return isAdmitting == null ? Boolean.FALSE : isAdmitting;
    }

    public Boolean getPrincipal() {
        return isPrincipal == null ? Boolean.FALSE : isPrincipal;
    }

    /**
     * This record type keeps no effective date, so callers get null.
     */
    @Override
    public String getEffectiveDate() {
        return null;
    }

    /**
     * Copies seven user-set fields from the other medication, serviced date and type among them,
     * and leaves every field declared in this class untouched.
     */
    public void copyAnnotatedFieldsOnlyFrom(Medication medication) {
        setInUse(medication.getInUse());
        setPrivateState(medication.getPrivateState());
        setHasSideEffects(medication.getHasSideEffects());
        setInError(medication.getInError());
        setServicedDate(medication.getServicedDate());
        setType(medication.getType());
        setSideEffects(medication.getSideEffects());
    }

    /**
     * Unlike copyAnnotatedFieldsOnlyFrom, keeps this record's own serviced date and type and takes
     * only the five status and side-effect fields from source.
     */
    @Override
    public void dedupUpdateAnnotatedFields(Medication source) {
        setInUse(source.getInUse());
        setPrivateState(source.getPrivateState());
        setHasSideEffects(source.getHasSideEffects());
        setInError(source.getInError());
        setSideEffects(source.getSideEffects());
    }

    /**
     * Deep copy made by serialising to JSON and reading it back, so the copy carries only the
     * fields the given Gson serialises and shares no objects with this one.
     */
    @Override
    public EpicMedication clone(Gson gson) {
        return gson.fromJson(gson.toJson(this), EpicMedication.class);
    }

    /**
     * Orders by hash alone, in line with equals. CompareToBuilder puts a null hash before any
     * non-null one and treats two null hashes as equal.
     */
    @Override
    public int compareTo(EpicMedication o) {
        return new CompareToBuilder()
            .append(hash, o.hash)
            .toComparison();
    }

    /**
     * hashCode also rests on hash alone, so equal instances share a hash code and match up in
     * hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EpicMedication) {
            final EpicMedication other = (EpicMedication) obj;
            return new EqualsBuilder()
                .append(hash, other.hash)
                .isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(hash)
            .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BillablePeriod getBillablePeriod() {
        return billablePeriod;
    }

    public String getCodeSystem() {
        return codeSystem;
    }

    public Double getDaysSupply() {
        return daysSupply;
    }

    public String getFacilityType() {
        return facilityType;
    }

    public String getHash() {
        return hash;
    }

    public Double getQuantity() {
        return quantity;
    }

    public String getRxNormCode() {
        return rxNormCode;
    }
    
    public void setAdmitting(Boolean admitting) {
        isAdmitting = admitting;
    }

    public void setBillablePeriod(BillablePeriod billablePeriod) {
        this.billablePeriod = billablePeriod;
    }

    public void setCodeSystem(String codeSystem) {
        this.codeSystem = codeSystem;
    }

    public void setDaysSupply(Double daysSupply) {
        this.daysSupply = daysSupply;
    }

    public void setFacilityType(String facilityType) {
        this.facilityType = facilityType;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setPrincipal(Boolean principal) {
        isPrincipal = principal;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public void setRxNormCode(String rxNormCode) {
        this.rxNormCode = rxNormCode;
    }

    /**
     * No provider name is kept for this record type, so this returns null.
     */
    @Override
    public String getProviderName() {
        return null;
    }
}
