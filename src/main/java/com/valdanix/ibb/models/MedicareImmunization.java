/*
 * Adds claim data to BaseImmunization: a claim number, a CVX code with short and long
 * descriptions, an A-code with its description and vaccine name, and a hash. Instances cross
 * component boundaries as Parcelables, writing the superclass part first and then nine strings,
 * name included, in a fixed order that the Parcel constructor repeats. Equality and hashing use
 * code, claim number, source, name and serviced period dates. Copying user state from another
 * Immunization runs the superclass step first.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MedicareImmunization extends BaseImmunization implements  Immunization, Parcelable, SortableServicedPeriod {
    @Expose
    private String claimNumber;
    @Expose
    private String cvxShortDescription;
    @Expose
    private String cvxLongDescription;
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

    public MedicareImmunization() {
    }

    /**
     * This order must match writeToParcel one for one: claim number, name, CVX code, the three
     * A-code strings, hash, then the short and long CVX descriptions.
     */
    public MedicareImmunization(Parcel in) {
        super(in);
        claimNumber = in.readString();
        // name is read from the subclass part of the parcel, at the position where writeToParcel
        // places it.
        name = in.readString();
        cvxCode = in.readString();
        aCode = in.readString();
        aCodeLongDescription = in.readString();
        aCodeVaccineName = in.readString();
        hash = in.readString();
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
        dest.writeString(aCodeLongDescription);
        dest.writeString(aCodeVaccineName);
        dest.writeString(hash);
        dest.writeString(cvxShortDescription);
        dest.writeString(cvxLongDescription);
    }

    public static final Parcelable.Creator<MedicareImmunization> CREATOR = new Parcelable.Creator<MedicareImmunization>() {
        @Override
        public MedicareImmunization createFromParcel(Parcel in) {
            return new MedicareImmunization(in);
        }

        @Override
        public MedicareImmunization[] newArray(int size) {
            return new MedicareImmunization[size];
        }
    };

    /**
     * Compares code, claim number, source, name and serviced period dates. The hash is ignored.
     * The serviced period is read through the getter, so a missing one is the placeholder.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MedicareImmunization)) return false;
        MedicareImmunization other = (MedicareImmunization) o;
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
        // Hashes the same values that equals compares, so equal immunizations hash alike. The hash
        // field is left out.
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
    public void copyAnnotatedFieldsOnlyFrom(Immunization other) {
        // The superclass copy runs first. The four setters after it then take the other's
        // side-effect value, private state, in-error flag and serviced period, even if the
        // superclass step set these differently.
        super.copyAnnotatedFieldsOnlyFrom(other);
        setHasSideEffects(other.getHasSideEffects());
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        setServicedPeriod(other.getServicedPeriod());
    }

    @Override
    public MedicareImmunization clone(Gson myGson) {
        // Makes a JSON round trip through the supplied Gson, producing a separate object. The
        // fields kept depend on that Gson's settings.
        String json = myGson.toJson(this);
        return myGson.fromJson(json, MedicareImmunization.class);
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

    /**
     * The setters spelled setAcode, setAcodeLongDescription and setAcodeVaccineName override
     * parent methods, so renaming them breaks the override. Their matching getters here,
     * getaCodeLongDescription and getaCodeVaccineName, are not overrides.
     */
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
