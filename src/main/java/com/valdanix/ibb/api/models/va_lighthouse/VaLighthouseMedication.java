/*
 * Models one VA prescription fill on Android. It adds claim, RxNorm and NDC identifiers, a
 * billable period, quantities, provider name and effective date to BaseMedication. Instances
 * travel through a Parcel, deep-copy through a Gson round trip, and take user annotations from a
 * matching Medication through dedupUpdateAnnotatedFields or copyAnnotatedFieldsOnlyFrom. Identity
 * rests on the hash field alone: equals and hashCode ignore every other field, so two fills with
 * the same hash count as one in sets and maps. The Boolean flags read as false when null, and both
 * Parcel methods depend on a shared field order.
 */
package com.valdanix.ibb.api.models.va_lighthouse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;
import com.valdanix.ibb.models.BaseMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.SortableServicedDate;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class VaLighthouseMedication extends BaseMedication
        implements Medication, Parcelable, SortableServicedDate, Npi
{

    @Expose
    private String claimNumber;

    @Expose
    private String rxNormCode;

    @Expose
    private String ndcName;

    @Expose
    private BillablePeriod billablePeriod;

    /**
     * Protected, so subclasses and classes in this package can read it directly; it is the only
     * input to equals and hashCode.
     */
    @Expose
    protected String hash;

    /**
     * Boxed flags default to false, but JSON can set them to null; getPrincipal and getAdmitting
     * map null to false.
     */
    @Expose
    private Boolean isPrincipal = false;

    @Expose
    private Boolean isAdmitting = false;

    /**
     * The amounts default to 0.0 rather than null. If one is null when written to a Parcel, it
     * reads back as null because readValue and writeValue carry null.
     */
    @Expose
    private Double quantity = 0.0;

    @Expose
    private Double  daysSupply = 0.0;

    @Expose
    private Double fillNumber = 0.0;

    @Expose
    private String providerName = null;

    @Expose
    private String effectiveDate = null;

    /**
     * Maps null to false. For example, a record parsed from JSON with isAdmitting null reads as
     * not admitting.
     */
    public Boolean getAdmitting() {
        return isAdmitting == null ? false : isAdmitting;
    }

    public Boolean getPrincipal() {
        return isPrincipal == null ? false : isPrincipal;
    }

    public VaLighthouseMedication() {}




    /*
    Dedupe copies over only the user-annotated fields.
    copyAnnotatedFieldsOnlyFrom also copies the serviced date, type and hash.
     */
    @Override
    public void dedupUpdateAnnotatedFields(Medication vaMedication) {
        // Leaves the serviced date, type and hash untouched, so this object keeps its own identity
        // under equals and hashCode.
        this.setInUse(vaMedication.getInUse());
        this.setPrivateState(vaMedication.getPrivateState());
        this.setHasSideEffects(vaMedication.getHasSideEffects());
        this.setInError(vaMedication.getInError());
        this.setSideEffects(vaMedication.getSideEffects());
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Medication vaMedication) {
        this.setInUse(vaMedication.getInUse());
        this.setPrivateState(vaMedication.getPrivateState());
        this.setHasSideEffects(vaMedication.getHasSideEffects());
        this.setInError(vaMedication.getInError());
        this.setServicedDate(vaMedication.getServicedDate());
        this.setType(vaMedication.getType());
        // Taking the source's hash makes this object equal to the source under equals and
        // hashCode. Doing this to an element already stored in a HashSet would leave it in the
        // bucket for its old hash.
        this.setHash(vaMedication.getHash());

        // Annotations
        this.setSideEffects(vaMedication.getSideEffects());
    }

    @Override
    public VaLighthouseMedication clone(Gson gsonInstance){
        // Deep copy through JSON; fields the given Gson instance skips come back at their
        // defaults, for example quantity as 0.0.
        return gsonInstance.fromJson(gsonInstance.toJson(this), VaLighthouseMedication.class);
    }

    /**
     * Reads the superclass fields first, then this class's fields in the exact order writeToParcel
     * writes them; a mismatch shifts every later read.
     */
    public VaLighthouseMedication(Parcel in){
        super(in);
        this.claimNumber = in.readString();
        this.rxNormCode = in.readString();
        this.ndcName = in.readString();
        // Each flag travels as one byte: 1 means true and any other value means false.
        this.isPrincipal = in.readByte() == 1;
        this.isAdmitting = in.readByte() == 1;
        this.billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
        this.quantity = (Double) in.readValue(Double.class.getClassLoader());
        this.daysSupply = (Double) in.readValue(Double.class.getClassLoader());
        this.fillNumber = (Double) in.readValue(Double.class.getClassLoader());
        this.hash = in.readString();
        this.providerName = in.readString();
        this.effectiveDate = in.readString();
    }

    public void writeToParcel(Parcel out, int flags){
        super.writeToParcel(out, flags);
        out.writeString(claimNumber);
        out.writeString(rxNormCode);
        out.writeString(ndcName);
        // Goes through the getters, so a null flag is written as 0 and reads back as false.
        out.writeByte((byte) (getPrincipal() ? 1 : 0));
        out.writeByte((byte) (getAdmitting() ? 1 : 0));
        // Written as a nested Parcelable, which the constructor reads with BillablePeriod's class
        // loader; a null period is written as null and reads back as null.
        out.writeParcelable(this.billablePeriod, flags);
        out.writeValue(quantity);
        out.writeValue(daysSupply);
        out.writeValue(fillNumber);
        out.writeString(hash);
        out.writeString(providerName);
        out.writeString(effectiveDate);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public VaLighthouseMedication createFromParcel(Parcel in) {
            return new VaLighthouseMedication(in);
        }

        public VaLighthouseMedication[] newArray(int size) {
            return new VaLighthouseMedication[size];
        }
    };

    public BillablePeriod getBillablePeriod() {
        return this.billablePeriod;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    @Override
    public String getEffectiveDate() {
        return this.effectiveDate;
    }

    public String getHash() {
        return hash;
    }

    public Double getDaysSupply() {
        return daysSupply;
    }

    public Double getFillNumber() {
        return fillNumber;
    }

    @Override
    public String getProviderName() {
        return this.providerName;
    }

    public Double getQuantity() {
        return quantity;
    }

    public String getNdcName() {
        return ndcName;
    }

    public String getRxNormCode() {
        return rxNormCode;
    }

    public void setBillablePeriod(
            BillablePeriod billablePeriod) {
        this.billablePeriod = billablePeriod;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public void setDaysSupply(Double daysSupply) {
        this.daysSupply = daysSupply;
    }

    public void setFillNumber(Double fillNumber) {
        this.fillNumber = fillNumber;
    }

    public void setNdcName(String ndcName) {
        this.ndcName = ndcName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setRxNormCode(String rxNormCode) {
        this.rxNormCode = rxNormCode;
    }

    public void setAdmitting(Boolean admitting) {
        isAdmitting = admitting;
    }

    public void setPrincipal(Boolean principal) {
        isPrincipal = principal;
    }

    @Override
    public boolean equals(Object o){
        if(o instanceof  VaLighthouseMedication) {
            VaLighthouseMedication vLM = (VaLighthouseMedication) o;
            // A null hash matches only another null hash. Two fills with different claim numbers
            // but the same hash string compare equal.
            return new EqualsBuilder()
                    .append(this.hash, vLM.hash)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the hash field alone, which keeps it consistent with equals.
        return new HashCodeBuilder()
                .append(this.hash)
                .toHashCode();
    }

    /**
     * Returns BaseMedication's getNpis result unchanged.
     */
    public List<String> getNpis() {
        return super.getNpis();
    }
}
