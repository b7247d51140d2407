/*
 * Models one immunization on top of BaseImmunization, adding claim, hash, cvx and aCode fields and
 * a not-given flag. Instances pass between Android components through a Parcel, and the
 * constructor must read values in exactly the order writeToParcel writes them, after the base
 * class's own values. Equality and hashing use identifying fields plus the serviced period. clone
 * makes a deep copy through a JSON round trip with a Gson the caller supplies.
 */
package com.valdanix.ibb.api.models.epic;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.BaseImmunization;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.SortableServicedPeriod;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class EpicImmunization extends BaseImmunization implements Immunization, Parcelable, SortableServicedPeriod {

    @Expose
    private String claimNumber;
    @Expose
    private String hash;
    @Expose
    private String cvxCode;
    @Expose
    private String cvxShortDescription;
    @Expose
    private String cvxLongDescription;
    @Expose
    private String aCode;
    @Expose
    private String aCodeVaccineName;
    @Expose
    private String aCodeLongDescription;
    /**
     * Starts false, but readValue in the Parcel constructor restores null if null was written.
     */
    @Expose
    private Boolean wasNotGiven = false;


    /**
     * Gson uses this constructor when clone rebuilds an instance, so field initializers such as
     * wasNotGiven = false run first.
     */
    public EpicImmunization(){}


    /**
     * super(in) must come first because writeToParcel writes the base values before these. The ten
     * reads then match writeToParcel position by position: claimNumber, name, cvxCode, aCode,
     * aCodeLongDescription, aCodeVaccineName, hash, wasNotGiven, cvxShortDescription,
     * cvxLongDescription. Swapping two reads quietly puts one string into the other's field. A new
     * field must go at the same position in both methods.
     */
    public EpicImmunization(Parcel in) {
        super(in);
        claimNumber = in.readString();
        name = in.readString();
        cvxCode = in.readString();
        aCode = in.readString();
        aCodeLongDescription = in.readString();
        aCodeVaccineName = in.readString();
        hash = in.readString();
        // readValue pairs with writeValue, which keeps a null Boolean as null; a primitive read
        // could not carry null.
        wasNotGiven = (Boolean) in.readValue(Boolean.class.getClassLoader());
        cvxShortDescription = in.readString();
        cvxLongDescription = in.readString();
    }

    /**
     * Raw Creator that the Android framework calls to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public EpicImmunization createFromParcel(Parcel in) {
            return new EpicImmunization(in);
        }

        @Override
        public EpicImmunization[] newArray(int size) {
            return new EpicImmunization[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because the parceled data holds no file descriptors.
        return 0;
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
        dest.writeValue(wasNotGiven);
        dest.writeString(cvxShortDescription);
        dest.writeString(cvxLongDescription);
    }

    /**
     * Equality uses code, claim number, source, name and the serviced period bounds; descriptions,
     * hash and wasNotGiven are ignored. servicedPeriod is read through the getter, so a missing
     * one compares as the placeholder.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EpicImmunization)) return false;
        EpicImmunization o = (EpicImmunization) obj;
        return new EqualsBuilder()
                .append(this.code,o.code)
                .append(this.claimNumber,o.claimNumber)
                .append(this.source,o.source)
                .append(this.code,o.code)
                .append(this.name,o.name)
                .append(getServicedPeriod().start,o.getServicedPeriod().start)
                .append(getServicedPeriod().end,o.getServicedPeriod().end)
                .isEquals();
    }

    /**
     * Hashes the same fields equals compares, so equal objects share a hash; servicedPeriod is
     * read through the getter here too.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.code)
                .append(this.claimNumber)
                .append(this.name)
                .append(this.source)
                .append(getServicedPeriod().start)
                .append(getServicedPeriod().end).toHashCode();
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Immunization other) {
        // After the base class copies its part, copies the side-effects flag, private state,
        // in-error flag and serviced period from the other immunization. servicedPeriod feeds
        // equals and hashCode. Calling this on an instance that is already in a hash-based set, or
        // used as a map key, changes its hash and can leave it unfindable there.
        super.copyAnnotatedFieldsOnlyFrom(other);
        setHasSideEffects(other.getHasSideEffects());
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        setServicedPeriod(other.getServicedPeriod());
    }

    @Override
    public EpicImmunization clone(Gson gson){
        // Deep-copies by serializing to JSON and parsing back, so only fields that the given Gson
        // writes survive. With a Gson that requires @Expose, fields without the annotation come
        // back at their constructor defaults.
        return gson.fromJson(gson.toJson(this), EpicImmunization.class);
    }

    // Getters //

    @Override
    public String getACode(){
        return aCode;
    }

    public String getClaimNumber(){
        return claimNumber;
    }

    public String getCvxCode() {
        return cvxCode;
    }
    @Override
    public String getHash(){
        return hash;
    }
    public Boolean getWasNotGiven(){
        return wasNotGiven;
    }
    public String getaCodeLongDescription(){ return aCodeLongDescription; }
    public String getaCodeVaccineName(){ return aCodeVaccineName; }


    // Setters //

    @Override
    public void setAcode(String aCode){
        this.aCode = aCode;
    }
    @Override
    public void setAcodeLongDescription(String aCodeLongDescription){ this.aCodeLongDescription = aCodeLongDescription; }
    @Override
    public void setAcodeVaccineName(String aCodeVaccineName){ this.aCodeVaccineName = aCodeVaccineName; }

    public void setClaimNumber(String claimNumber){
        this.claimNumber = claimNumber;
    }

    public void setCvxCode(String cvxCode){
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

    public void setWasNotGiven(Boolean wasNotGiven) {
        this.wasNotGiven = wasNotGiven;
    }
}
