/*
 * Holds one medication record from United Healthcare data, adding supply, quantity, principal and
 * admitting flags, codes, a billable period and a hash to the fields that BaseMedication keeps.
 * For Parcel transport the Parcel constructor reads back exactly what writeToParcel writes, in the
 * same order, after the superclass's own fields. Gson handles JSON, and clone copies by a JSON
 * round trip. Equality, ordering and hashing all rest on the hash string alone, so two records
 * with the same hash count as the same medication in sets, maps and sorts.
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

public class UnitedHealthcareMedication extends BaseMedication implements
        Medication,
        Parcelable,
        Npi,
        SortableServicedDate,
        Comparable<UnitedHealthcareMedication> {

    /**
     * These defaults of 0.0 and false last only until Gson or a setter replaces them; a setter may
     * still store null, which the two flag getters below turn into false.
     */
    @Expose
    private Double daysSupply = 0.0, quantity = 0.0;
    @Expose
    private Boolean isPrincipal = false, isAdmitting = false;
    @Expose
    private String rxNormCode, facilityType, hash, codeSystem;
    @Expose
    private BillablePeriod billablePeriod;

    public UnitedHealthcareMedication() {
    }

    /**
     * super(in) must come first because writeToParcel writes the superclass fields first; every
     * read below must match the write order exactly, or later fields get shifted values.
     */
    public UnitedHealthcareMedication(Parcel in) {
        super(in);

        rxNormCode = in.readString();
        // Each flag travels as a single byte, so a flag that was null when written comes back as
        // false, not null.
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
        // readValue keeps nulls, so quantity and daysSupply come back null if they were null when
        // written.
        quantity = (Double) in.readValue(Double.class.getClassLoader());
        daysSupply = (Double) in.readValue(Double.class.getClassLoader());
        facilityType = in.readString();
        hash = in.readString();
        codeSystem = in.readString();
    }

    @Override
    public List<String> getNpis() {
        // Adds nothing beyond BaseMedication's list of NPIs.
        return super.getNpis();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(rxNormCode);
        // Boolean.TRUE.equals treats null as false, so a null flag is written as 0 instead of
        // failing on unboxing.
        dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
        dest.writeParcelable(billablePeriod, flags);
        dest.writeValue(quantity);
        dest.writeValue(daysSupply);
        dest.writeString(facilityType);
        dest.writeString(hash);
        dest.writeString(codeSystem);
    }

    public Boolean getAdmitting() {
        // Returning false for null lets callers unbox the result without a null check.
        return isAdmitting == null ? false : isAdmitting;
    }

    public Boolean getPrincipal() {
        return isPrincipal == null ? false : isPrincipal;
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Medication medication) {
        setInUse(medication.getInUse());
        setPrivateState(medication.getPrivateState());
        setHasSideEffects(medication.getHasSideEffects());
        setInError(medication.getInError());
        setServicedDate(medication.getServicedDate());
        setType(medication.getType());
        setSideEffects(medication.getSideEffects());
    }

    @Override
    public void dedupUpdateAnnotatedFields(Medication medication) {
        setInUse(medication.getInUse());
        setPrivateState(medication.getPrivateState());
        setHasSideEffects(medication.getHasSideEffects());
        setInError(medication.getInError());
        setSideEffects(medication.getSideEffects());
    }

    @Override
    public UnitedHealthcareMedication clone(Gson gson) {
        String json = gson.toJson(this);
        return gson.fromJson(json, UnitedHealthcareMedication.class);
    }

    @Override
    public int compareTo(UnitedHealthcareMedication o) {
        return new CompareToBuilder()
                .append(hash, o.hash)
                .toComparison();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UnitedHealthcareMedication) {
            UnitedHealthcareMedication m = (UnitedHealthcareMedication) o;

            return new EqualsBuilder()
                    .append(hash, m.hash)
                    .isEquals();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(hash)
                .toHashCode();
    }

    /**
     * Android finds this field by name to rebuild instances, and it delegates to the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public UnitedHealthcareMedication createFromParcel(Parcel in) {
            return new UnitedHealthcareMedication(in);
        }

        @Override
        public UnitedHealthcareMedication[] newArray(int size) {
            return new UnitedHealthcareMedication[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public BillablePeriod getBillablePeriod() {
        return billablePeriod;
    }

    public void setBillablePeriod(BillablePeriod billablePeriod) {
        this.billablePeriod = billablePeriod;
    }

    public Double getDaysSupply() {
        return daysSupply;
    }

    public void setDaysSupply(Double daysSupply) {
        this.daysSupply = daysSupply;
    }

    public String getRxNormCode() {
        return rxNormCode;
    }

    public void setRxNormCode(String rxNormCode) {
        this.rxNormCode = rxNormCode;
    }

    public String getFacilityType() {
        return facilityType;
    }

    public void setFacilityType(String facilityType) {
        this.facilityType = facilityType;
    }

    public String getCodeSystem() {
        return codeSystem;
    }

    public void setCodeSystem(String codeSystem) {
        this.codeSystem = codeSystem;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public void setAdmitting(Boolean admitting) {
        isAdmitting = admitting;
    }

    public void setPrincipal(Boolean principal) {
        isPrincipal = principal;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public String getProviderName() {
        return null;
    }

    @Override
    public String getEffectiveDate() {
        return null;
    }
}
