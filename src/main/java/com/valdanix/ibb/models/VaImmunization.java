/*
 * Holds one immunization record from VA data, adding claim number, CVX, NDC and another code set
 * with their descriptions, plus a hash, to BaseImmunization. Parcel transport writes the
 * superclass fields first, then these values, including the base name and standard, in one fixed
 * order that the Parcel constructor reads back. Equality and hashing use the code, claim number,
 * source, name and the serviced period's start and end. clone copies by a JSON round trip, and
 * copyAnnotatedFieldsOnlyFrom carries over user-set state.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.Api;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class VaImmunization extends BaseImmunization implements
        Immunization,
        Parcelable,
        SortableServicedPeriod {

    @Expose
    private String claimNumber, cvxCode, aCode, aCodeLongDescription, aCodeVaccineName,
            cvxShortDescription, cvxLongDescription, ndcCode, hash;

    public VaImmunization() {
    }

    public VaImmunization(Parcel in) {
        // Superclass fields come first to match writeToParcel; the reads below follow the written
        // order exactly, or values shift into the wrong fields.
        super(in);

        claimNumber = in.readString();
        name = in.readString();
        cvxCode = in.readString();
        aCode = in.readString();
        // Uses Api.Standard's class loader so the parcel can rebuild the standard object.
        standard = in.readParcelable(Api.Standard.class.getClassLoader());
        aCodeLongDescription = in.readString();
        aCodeVaccineName = in.readString();
        ndcCode = in.readString();
        cvxShortDescription = in.readString();
        cvxLongDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(claimNumber);
        dest.writeString(name);
        dest.writeString(cvxCode);
        dest.writeString(aCode);
        dest.writeParcelable(standard, flags);
        dest.writeString(aCodeLongDescription);
        dest.writeString(aCodeVaccineName);
        dest.writeString(ndcCode);
        dest.writeString(cvxShortDescription);
        dest.writeString(cvxLongDescription);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VaImmunization)) return false;

        VaImmunization i = (VaImmunization) o;

        return new EqualsBuilder()
                .append(code, i.code)
                .append(claimNumber, i.claimNumber)
                .append(source, i.source)
                .append(code, i.code)
                .append(name, i.name)
                .append(getServicedPeriod().start, i.getServicedPeriod().start)
                .append(getServicedPeriod().end, i.getServicedPeriod().end)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(code)
                .append(claimNumber)
                .append(name)
                .append(source)
                .append(getServicedPeriod().start)
                .append(getServicedPeriod().end)
                .toHashCode();
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Immunization immunization) {
        setHasSideEffects(immunization.getHasSideEffects());
        setPrivateState(immunization.getPrivateState());
        setInError(immunization.getInError());
        setServicedPeriod(immunization.getServicedPeriod());
    }

    @Override
    public VaImmunization clone(Gson gson) {
        String json = gson.toJson(this);

        return gson.fromJson(json, VaImmunization.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this by name to rebuild immunizations from a parcel.
     */
    public static final Creator CREATOR = new Creator() {

        public VaImmunization createFromParcel(Parcel in) {
            return new VaImmunization(in);
        }

        public VaImmunization[] newArray(int size) {
            return new VaImmunization[size];
        }
    };

    public String getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public String getCvxCode() {
        return cvxCode;
    }

    public void setCvxCode(String cvxCode) {
        this.cvxCode = cvxCode;
    }

    public String getACode() {
        return aCode;
    }

    @Override
    public void setAcode(String aCode) {
        this.aCode = aCode;
    }

    public void setAcodeLongDescription(String aCodeLongDescription) {
        this.aCodeLongDescription = aCodeLongDescription;
    }

    public void setAcodeVaccineName(String aCodeVaccineName) {
        this.aCodeVaccineName = aCodeVaccineName;
    }

    public String getNdcCode() {
        return ndcCode;
    }

    public void setNdcCode(String ndcCode) {
        this.ndcCode = ndcCode;
    }

    public String getaCodeLongDescription() {
        return aCodeLongDescription;
    }

    @Override
    public void setCvxShortDescription(String cvxShortDescription) {
        this.cvxShortDescription = cvxShortDescription;
    }

    @Override
    public void setCvxLongDescription(String cvxLongDescription) {
        this.cvxLongDescription = cvxLongDescription;
    }

    public String getaCodeVaccineName() {
        return aCodeVaccineName;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
