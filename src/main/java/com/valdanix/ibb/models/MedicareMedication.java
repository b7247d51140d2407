/*
 * Holds one Medicare medication claim line: claim number, drug codes and names, fill counts and
 * billing period, on top of the medication data inherited from BaseMedication. Identity rests on
 * hash alone, so equals, hashCode and any set or map of these objects treat two records with the
 * same hash as one. State moves between components in two ways. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order. clone makes a copy through
 * a Gson JSON round trip.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MedicareMedication extends BaseMedication implements Medication, Parcelable, SortableServicedDate, Npi {

    /**
     * Defaults to false, but Gson or a setter can put null here; getPrincipal and getAdmitting
     * read null as false.
     */
    @Expose
    private Boolean isPrincipal = false;
    @Expose
    private Boolean isAdmitting = false;
    @Expose
    private BillablePeriod billablePeriod;
    /**
     * The three counts default to 0.0 but may be set to null; writeValue and readValue carry a
     * null through the parcel unchanged.
     */
    @Expose
    private Double quantity = 0.0;
    @Expose
    private Double daysSupply = 0.0;
    @Expose
    private Double fillNumber = 0.0;
    @Expose
    private String ndcName;
    @Expose
    private String rxNormCode;
    @Expose
    private String claimNumber;

    /**
     * Sole basis of equals and hashCode; copyAnnotatedFieldsOnlyFrom overwrites it,
     * dedupUpdateAnnotatedFields does not.
     */
    @Expose
    protected String hash;

    public Boolean getAdmitting() {
        return isAdmitting == null ? false : isAdmitting;
    }

    public Boolean getPrincipal() {
        return isPrincipal == null ? false : isPrincipal;
    }

    @Override
    public void dedupUpdateAnnotatedFields(Medication match) {
        setInUse(match.getInUse());
        setPrivateState(match.getPrivateState());
        setHasSideEffects(match.getHasSideEffects());
        setInError(match.getInError());
        setSideEffects(match.getSideEffects());
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Medication medication) {
        setInUse(medication.getInUse());
        setPrivateState(medication.getPrivateState());
        setHasSideEffects(medication.getHasSideEffects());
        setInError(medication.getInError());
        setServicedDate(medication.getServicedDate());
        setType(medication.getType());
        setHash(medication.getHash());
        setSideEffects(medication.getSideEffects());
    }

    @Override
    public MedicareMedication clone(Gson g) {
        return g.fromJson(g.toJson(this), MedicareMedication.class);
    }

    public MedicareMedication() {
    }

    public MedicareMedication(Parcel in) {
        // The superclass reads its fields first, matching writeToParcel, which calls
        // super.writeToParcel first; a change to either sequence must be mirrored in the other or
        // every later field is misread.
        super(in);
        claimNumber = in.readString();
        rxNormCode = in.readString();
        ndcName = in.readString();
        // A byte of 1 becomes true and anything else false, so a null flag written out arrives as
        // false rather than null.
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
        quantity = (Double) in.readValue(Double.class.getClassLoader());
        daysSupply = (Double) in.readValue(Double.class.getClassLoader());
        fillNumber = (Double) in.readValue(Double.class.getClassLoader());
        hash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        dest.writeString(rxNormCode);
        dest.writeString(ndcName);
        // A null isPrincipal or isAdmitting is written as false.
        dest.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));
        dest.writeParcelable(billablePeriod, flags);
        dest.writeValue(quantity);
        dest.writeValue(daysSupply);
        dest.writeValue(fillNumber);
        dest.writeString(hash);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MedicareMedication createFromParcel(Parcel in) {
            return new MedicareMedication(in);
        }

        @Override
        public MedicareMedication[] newArray(int size) {
            return new MedicareMedication[size];
        }
    };

    @Override
    public List<String> getNpis() {
        return super.getNpis();
    }

    @Override
    public String getEffectiveDate() {
        return null;
    }

    @Override
    public String getProviderName() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MedicareMedication) {
            MedicareMedication other = (MedicareMedication) obj;
            return new EqualsBuilder().append(hash, other.hash).isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(hash).toHashCode();
    }

    public BillablePeriod getBillablePeriod() {
        return billablePeriod;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public Double getDaysSupply() {
        return daysSupply;
    }

    public Double getFillNumber() {
        return fillNumber;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public String getNdcName() {
        return ndcName;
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

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setDaysSupply(Double daysSupply) {
        this.daysSupply = daysSupply;
    }

    public void setFillNumber(Double fillNumber) {
        this.fillNumber = fillNumber;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setNdcName(String ndcName) {
        this.ndcName = ndcName;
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
