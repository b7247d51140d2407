/*
 * Models a medication drawn from a care source record. It adds an RxNorm code, principal and
 * admitting flags, a billing period, quantity, days supply, facility type, code system and a hash
 * to the fields kept by BaseMedication. Identity rests on the hash alone: equals, hashCode and
 * compareTo all compare only that string, so two instances with the same hash, or with none, count
 * as one item in sets, maps and sorted lists. It moves between Android components as a Parcelable,
 * with the superclass part written first, and it is deep-copied through a Gson round trip.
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

public class CareSourceMedication extends BaseMedication implements
        Medication, Parcelable, Npi, SortableServicedDate, Comparable<CareSourceMedication> {

    @Expose
    private String rxNormCode;

    @Expose
    private Boolean isPrincipal = false;

    @Expose
    private Boolean isAdmitting = false;

    @Expose
    private BillablePeriod billablePeriod;

    @Expose
    private Double quantity = 0.0;

    @Expose
    private Double daysSupply = 0.0;

    @Expose
    private String facilityType;

    @Expose
    private String hash;

    @Expose
    private String codeSystem;

    /**
     * Reads the superclass part first, then each field in the exact order writeToParcel writes it;
     * reordering either side alone shifts every later value.
     */
    public CareSourceMedication(Parcel in) {
        super(in);
        rxNormCode = in.readString();
        isPrincipal = (in.readByte() == 0x01);
        isAdmitting = (in.readByte() == 0x01);
        billablePeriod = (BillablePeriod) in.readParcelable(BillablePeriod.class.getClassLoader());
        // readValue gives back a null Double as null, unlike the flags above, which always come
        // back as true or false.
        quantity = (Double) in.readValue(Double.class.getClassLoader());
        daysSupply = (Double) in.readValue(Double.class.getClassLoader());
        facilityType = in.readString();
        hash = in.readString();
        codeSystem = in.readString();
    }

    /**
     * Leaves the flags false and quantity and days supply at 0.0; Gson can use this constructor
     * when it builds an instance from JSON.
     */
    public CareSourceMedication() {

    }

    @Override
    public List<String> getNpis() {
        return super.getNpis();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(rxNormCode);
        // A flag set to null through its setter is written as false, as the getters report it.
        dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 0x01 : 0x00));
        dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 0x01 : 0x00));
        dest.writeParcelable(billablePeriod, flags);
        dest.writeValue(quantity);
        dest.writeValue(daysSupply);
        dest.writeString(facilityType);
        dest.writeString(hash);
        dest.writeString(codeSystem);
    }

    /**
     * Reports a null flag, which setAdmitting allows, as false rather than null.
     */
    public Boolean getAdmitting() {
        if (isAdmitting == null) {
            return false;
        }

        return isAdmitting;
    }

    public Boolean getPrincipal() {
        if (isPrincipal == null) {
            return false;
        }

        return isPrincipal;
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Medication medication) {
        // Copies in-use, private state, side-effect, error, serviced date, type and side-effect
        // list values from the given medication; the fields declared in this class, such as hash
        // and codes, are left as they are.
        setInUse(medication.getInUse());
        setPrivateState(medication.getPrivateState());
        setHasSideEffects(medication.getHasSideEffects());
        setInError(medication.getInError());
        setServicedDate(medication.getServicedDate());
        setType(medication.getType());
        setSideEffects(medication.getSideEffects());
    }

    // used in dedupping, this update in place, copying the fields that need to persist only
    @Override
    public void dedupUpdateAnnotatedFields(Medication medication) {
        // Copies the same values as copyAnnotatedFieldsOnlyFrom except serviced date and type,
        // which this record keeps.
        setInUse(medication.getInUse());
        setPrivateState(medication.getPrivateState());
        setHasSideEffects(medication.getHasSideEffects());
        setInError(medication.getInError());
        setSideEffects(medication.getSideEffects());
    }

    // deep copy through a Gson round trip
    @Override
    public CareSourceMedication clone(Gson gson) {
        // Only what the given Gson writes and reads survives the copy; a field it skips comes back
        // as the no-argument constructor set it, for example isPrincipal as false.
        String medicationString = gson.toJson(this);
        CareSourceMedication clonedCareSourceMedication = gson.fromJson(medicationString, CareSourceMedication.class);
        return clonedCareSourceMedication;
    }

    @Override
    public int compareTo(CareSourceMedication other) {
        // CompareToBuilder orders a null hash before any non-null one and treats two null hashes
        // as equal, so this ordering agrees with equals.
        int val = new CompareToBuilder()
                .append(this.hash, other.hash)
                .toComparison();
        return val;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CareSourceMedication) {
            CareSourceMedication other = (CareSourceMedication) obj;
            // Only the hash is compared and every other field may differ; hashCode uses the same
            // field, so instances stay consistent in hash-based collections.
            return new EqualsBuilder().append(hash, other.hash).isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(hash).toHashCode();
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

    @Override
    public String getEffectiveDate() {
        // Always null; this class keeps no effective date of its own.
        return null;
    }

    public String getFacilityType() {
        return facilityType;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public String getProviderName() {
        return null;
    }

    public Double getQuantity() {
        return quantity;
    }

    public String getRxNormCode() {
        return rxNormCode;
    }

    /**
     * Rebuilds instances through the Parcel constructor, so it depends on that constructor's field
     * order.
     */
    public static final Parcelable.Creator<CareSourceMedication> CREATOR
            = new Parcelable.Creator<CareSourceMedication>() {
        @Override
        public CareSourceMedication createFromParcel(Parcel in) {
            return new CareSourceMedication(in);
        }

        @Override
        public CareSourceMedication[] newArray(int size) {
            return new CareSourceMedication[size];
        }
    };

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
}
