/*
 * Extends BaseImmunization with claim, CVX and aCode details, a hash and an organization, and
 * carries them through an Android Parcel after the superclass fields. Equality ignores hash and
 * rests on code, claim number, source, name and the serviced period, so records that agree on
 * those are equal even with different hashes or CVX codes. copyAnnotatedFieldsOnlyFrom takes state
 * from another Immunization after the superclass copy runs. clone copies through a Gson JSON round
 * trip.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.android.hxservices.public_models.common.Organization;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CareSourceImmunization extends BaseImmunization implements Immunization, Parcelable, SortableServicedPeriod {

    @Expose private String claimNumber;
    @Expose private String cvxCode;
    @Expose private String aCode;
    @Expose private String aCodeLongDescription;
    @Expose private String aCodeVaccineName;
    @Expose private String hash;
    @Expose private String cvxShortDescription;
    @Expose private String cvxLongDescription;
    @Expose private Organization organization;

    public CareSourceImmunization() {
        super();
    }

    /**
     * Reads claimNumber, then the inherited name, then the rest, in exactly the order
     * writeToParcel writes them after the superclass part. A field added to only one side shifts
     * every later read.
     */
    public CareSourceImmunization(Parcel in) {
        super(in);
        this.claimNumber = in.readString();
        this.name = in.readString();
        this.cvxCode = in.readString();
        this.aCode = in.readString();
        this.aCodeLongDescription = in.readString();
        this.aCodeVaccineName = in.readString();
        this.hash = in.readString();
        this.cvxShortDescription = in.readString();
        this.cvxLongDescription = in.readString();
        // organization is a nested Parcelable; a null one is written as a null marker and read
        // back as null.
        this.organization = in.readParcelable(Organization.class.getClassLoader());
    }

    @Override
    public String getACode() {
        return aCode;
    }

    @Override
    public void setAcode(String aCode) {
        this.aCode = aCode;
    }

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

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    @Override
    public void setCvxShortDescription(String cvxShortDescription) {
        this.cvxShortDescription = cvxShortDescription;
    }

    @Override
    public void setCvxLongDescription(String cvxLongDescription) {
        this.cvxLongDescription = cvxLongDescription;
    }

    @Override
    public void setAcodeLongDescription(String aCodeLongDescription) {
        this.aCodeLongDescription = aCodeLongDescription;
    }

    @Override
    public void setAcodeVaccineName(String aCodeVaccineName) {
        this.aCodeVaccineName = aCodeVaccineName;
    }

    public String getaCodeLongDescription() {
        return aCodeLongDescription;
    }

    public String getaCodeVaccineName() {
        return aCodeVaccineName;
    }

    public String getCvxShortDescription() {
        return cvxShortDescription;
    }

    public String getCvxLongDescription() {
        return cvxLongDescription;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Equality uses code, claimNumber, source, name and the start and end of the serviced period.
     * The hash field is not used, unlike in CareSourceCondition. servicedPeriod is read through the
     * getter, so a missing one compares as the placeholder.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CareSourceImmunization)) { return false; }
        CareSourceImmunization hi = (CareSourceImmunization) other;
        return new EqualsBuilder()
                .append(this.code, hi.code)
                .append(this.claimNumber, hi.claimNumber)
                .append(this.source, hi.source)
                .append(this.code, hi.code)
                .append(this.name, hi.name)
                .append(getServicedPeriod().start, hi.getServicedPeriod().start)
                .append(getServicedPeriod().end, hi.getServicedPeriod().end)
                .isEquals();
    }

    /**
     * Uses the same fields as equals, so equal immunizations hash alike. servicedPeriod is read
     * through the getter here too.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.code)
                .append(this.claimNumber)
                .append(this.name)
                .append(this.source)
                .append(getServicedPeriod().start)
                .append(getServicedPeriod().end)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the superclass part first, then places name second among this class's fields,
     * matching the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.claimNumber);
        dest.writeString(this.name);
        dest.writeString(this.cvxCode);
        dest.writeString(this.aCode);
        dest.writeString(this.aCodeLongDescription);
        dest.writeString(this.aCodeVaccineName);
        dest.writeString(this.hash);
        dest.writeString(this.cvxShortDescription);
        dest.writeString(this.cvxLongDescription);
        // writeParcelable passes flags on to Organization's own writeToParcel.
        dest.writeParcelable(this.organization, flags);
    }

    /**
     * Lets Android rebuild the immunization from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<CareSourceImmunization> CREATOR = new Parcelable.Creator<CareSourceImmunization>() {

        @Override
        public CareSourceImmunization createFromParcel(Parcel source) {
            return new CareSourceImmunization(source);
        }

        @Override
        public CareSourceImmunization[] newArray(int size) {
            return new CareSourceImmunization[size];
        }
    };

    /**
     * Runs the superclass copy first, then sets the side-effects flag, private state, error flag
     * and serviced period from otherImmunization. These four values therefore end up as the
     * other's even if the superclass copy set them; hash, claim and code fields stay unchanged.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Immunization otherImmunization) {
        super.copyAnnotatedFieldsOnlyFrom(otherImmunization);
        setHasSideEffects(otherImmunization.getHasSideEffects());
        setPrivateState(otherImmunization.getPrivateState());
        setInError(otherImmunization.getInError());
        // The serviced period feeds equals and hashCode. If this object sits in a HashSet or is a
        // HashMap key, remove it before this call and add it back afterwards.
        setServicedPeriod(otherImmunization.getServicedPeriod());
    }

    /**
     * Deep-copies by serialising to JSON and reading it back; fields the given Gson does not
     * serialize come back at their initial values.
     */
    @Override
    public CareSourceImmunization clone(Gson gson) {
        String json = gson.toJson(this);
        return gson.fromJson(json, CareSourceImmunization.class);
    }

}
