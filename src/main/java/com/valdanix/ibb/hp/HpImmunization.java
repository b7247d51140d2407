/*
 * Holds one immunization record with claim, CVX and A-code details on top of the fields inherited
 * from BaseImmunization, and moves it between components as a Parcel or as Gson JSON. The Parcel
 * constructor and writeToParcel must handle the same strings in the same order, each after the
 * superclass part. equals and hashCode rest on the same six values. clone copies a record by a
 * Gson round trip.
 */
package com.valdanix.ibb.hp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.BaseImmunization;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.SortableServicedPeriod;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HpImmunization extends BaseImmunization implements Immunization, Parcelable, SortableServicedPeriod {
    @Expose
    private String claimNumber;
    @Expose
    private String cvxCode;
    @Expose
    private String aCode;
    @Expose
    private String aCodeLongDescription;
    @Expose
    private String aCodeVaccineName;
    @Expose
    private String hash;
    @Expose
    private String cvxShortDescription;
    @Expose
    private String cvxLongDescription;

    public HpImmunization() {
        super();
    }

    /**
     * Rebuilds a record written by writeToParcel. The superclass reads its part first, then the
     * nine strings come back in exactly the order they were written, so a new field must go at the
     * same position in both methods.
     */
    public HpImmunization(Parcel in) {
        super(in);
        claimNumber = in.readString();
        name = in.readString();
        cvxCode = in.readString();
        aCode = in.readString();
        aCodeLongDescription = in.readString();
        aCodeVaccineName = in.readString();
        hash = in.readString();
        cvxShortDescription = in.readString();
        cvxLongDescription = in.readString();
    }

    /**
     * Lets Android recreate records, and arrays of them, from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public HpImmunization createFromParcel(Parcel in) {
            return new HpImmunization(in);
        }

        @Override
        public HpImmunization[] newArray(int size) {
            return new HpImmunization[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(claimNumber);
        out.writeString(name);
        out.writeString(cvxCode);
        out.writeString(aCode);
        out.writeString(aCodeLongDescription);
        out.writeString(aCodeVaccineName);
        out.writeString(hash);
        out.writeString(cvxShortDescription);
        out.writeString(cvxLongDescription);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HpImmunization)) {
            return false;
        }

        HpImmunization other = (HpImmunization) obj;
        return new EqualsBuilder()
                .append(this.code, other.code)
                .append(this.claimNumber, other.claimNumber)
                .append(this.source, other.source)
                .append(this.code, other.code)
                .append(this.name, other.name)
                .append(getServicedPeriod().start, other.getServicedPeriod().start)
                .append(getServicedPeriod().end, other.getServicedPeriod().end)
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
        super.copyAnnotatedFieldsOnlyFrom(immunization);

        setHasSideEffects(immunization.getHasSideEffects());
        setPrivateState(immunization.getPrivateState());
        setInError(immunization.getInError());
        setServicedPeriod(immunization.getServicedPeriod());
    }

    @Override
    public HpImmunization clone(Gson gson) {
        return gson.fromJson(gson.toJson(this), HpImmunization.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getACode() {
        return aCode;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getCvxCode() {
        return cvxCode;
    }

    public String getCvxLongDescription() {
        return cvxLongDescription;
    }

    public String getCvxShortDescription() {
        return cvxShortDescription;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public String getaCodeLongDescription() {
        return aCodeLongDescription;
    }

    public String getaCodeVaccineName() {
        return aCodeVaccineName;
    }

    @Override
    public void setAcode(String aCode) {
        this.aCode = aCode;
    }

    @Override
    public void setAcodeLongDescription(String aCodeLongDescription) {
        this.aCodeLongDescription = aCodeLongDescription;
    }

    @Override
    public void setAcodeVaccineName(String aCodeVaccineName) {
        this.aCodeVaccineName = aCodeVaccineName;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setCvxCode(String cvxCode) {
        this.cvxCode = cvxCode;
    }

    @Override
    public void setCvxLongDescription(String cvxLongDescription) {
        this.cvxLongDescription = cvxLongDescription;
    }

    @Override
    public void setCvxShortDescription(String cvxShortDescription) {
        this.cvxShortDescription = cvxShortDescription;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
