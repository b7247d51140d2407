/*
 * Models one VA immunization entry on Android: code and description strings, a claim number, a
 * content hash and a not-given flag, layered on fields from BaseImmunization. It can be passed
 * between components through a Parcel, deep-copied through a Gson round trip, and given user
 * annotations from another Immunization via copyAnnotatedFieldsOnlyFrom. Equality and hashing are
 * built from matching field sets, so instances work as keys in hash-based collections. The Parcel
 * constructor and writeToParcel must keep an identical field order.
 */
package com.valdanix.ibb.api.models.va_lighthouse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.BaseImmunization;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.SortableServicedPeriod;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class VaLighthouseImmunization extends BaseImmunization
        implements Immunization, Parcelable, SortableServicedPeriod
{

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
    private String cvxShortDescription;



    @Expose
    private String cvxLongDescription;

    @Expose
    private String hash;

    /**
     * Boxed and defaulted to false. JSON or a Parcel can still leave it null, so callers of
     * getWasNotGiven should handle null.
     */
    @Expose
    private Boolean wasNotGiven = false;

    public void setAcodeVaccineName(String aCodeVaccineName) {
        this.aCodeVaccineName = aCodeVaccineName;
    }

    public void setAcodeLongDescription(String acodeLongDescription) {
        this.aCodeLongDescription = acodeLongDescription;
    }

    public void setCvxLongDescription(String cvxLongDescription) {
        this.cvxLongDescription = cvxLongDescription;
    }

    public void setCvxShortDescription(String cvxShortDescription) {
        this.cvxShortDescription = cvxShortDescription;
    }



    public void setAcode(String acode) {
        this.aCode = acode;
    }





    /**
     * No-argument constructor used by Gson and by callers that fill fields through setters;
     * wasNotGiven starts at false.
     */
    public VaLighthouseImmunization() {}

    /**
     * Reads the superclass fields first through super(in), then this class's values in the order
     * writeToParcel writes them; name is an inherited field and sits second. A new field must be
     * added at the same position in both methods, or every later value is read into the wrong
     * field.
     */
    public VaLighthouseImmunization(Parcel in){
        super(in);
        this.claimNumber = in.readString();
        this.name = in.readString();
        this.cvxCode = in.readString();
        this.aCode = in.readString();
        this.aCodeLongDescription = in.readString();
        this.aCodeVaccineName = in.readString();
        this.hash = in.readString();
        // Pairs with writeValue, so a null flag survives the round trip instead of failing to
        // unbox.
        this.wasNotGiven = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.cvxShortDescription = in.readString();
        this.cvxLongDescription = in.readString();
    }

    public void writeToParcel(Parcel out, int flags){
        super.writeToParcel(out, flags);
        out.writeString(claimNumber);
        out.writeString(name);
        out.writeString(cvxCode);
        out.writeString(aCode);
        out.writeString(aCodeLongDescription);
        out.writeString(aCodeVaccineName);
        out.writeString(hash);
        // Uses writeValue rather than a byte, so null can be written and read back.
        out.writeValue(wasNotGiven);
        out.writeString(cvxShortDescription);
        out.writeString(cvxLongDescription);
    }



    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public VaLighthouseImmunization createFromParcel(Parcel in) {
            return new VaLighthouseImmunization(in);
        }

        public VaLighthouseImmunization[] newArray(int size) {
            return new VaLighthouseImmunization[size];
        }
    };

    /**
     * Runs the superclass copy first, then takes the side-effects flag, private state, in-error
     * flag and serviced period from the source. This object's code, claim number, hash and
     * descriptions are left unchanged.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Immunization vaImmunization) {
        super.copyAnnotatedFieldsOnlyFrom(vaImmunization);
        this.setHasSideEffects(vaImmunization.getHasSideEffects());
        this.setPrivateState(vaImmunization.getPrivateState());
        this.setInError(vaImmunization.getInError());
        this.setServicedPeriod(vaImmunization.getServicedPeriod());
    }

    @Override
    public VaLighthouseImmunization clone(Gson gsonInstance){
        // Serializes to JSON and parses it back, which gives a deep copy. Fields the given Gson
        // instance skips come back at their constructor defaults.
        return gsonInstance.fromJson(gsonInstance.toJson(this), VaLighthouseImmunization.class);
    }

    @Override
    public String getACode() {
        return this.aCode;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getCvxCode() {
        return cvxCode;
    }

    @Override
    public String getHash() {
        return this.hash;
    }

    public Boolean getWasNotGiven() {
        return wasNotGiven;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setCvxCode(String cvxCode) {
        this.cvxCode = cvxCode;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setWasNotGiven(Boolean wasNotGiven) {
        this.wasNotGiven = wasNotGiven;
    }

    public String getaCodeLongDescription() {
        return this.aCodeLongDescription;
    }

    public String getaCodeVaccineName() {
        return this.aCodeVaccineName;
    }

    /**
     * Equality covers code, claim number, source, name and the serviced period bounds; hash and
     * wasNotGiven are not compared. A missing servicedPeriod compares as the getter's placeholder.
     */
    @Override
    public boolean equals(Object o){
        // The instanceof check also rejects null, so equals(null) returns false.
        if(!(o instanceof VaLighthouseImmunization )){
            return false;
        }
        VaLighthouseImmunization other = (VaLighthouseImmunization) o;
        return new EqualsBuilder()
                .append(this.code,other.code)
                .append(this.claimNumber,other.claimNumber)

                .append(this.source,other.source)
                .append(this.code, other.code)
                .append(this.name, other.name)
                .append(getServicedPeriod().start,other.getServicedPeriod().start)
                .append(getServicedPeriod().end,other.getServicedPeriod().end)
                .isEquals();
    }
    /**
     * Uses the same fields as equals so equal objects hash alike; servicedPeriod comes from the
     * getter.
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

}
