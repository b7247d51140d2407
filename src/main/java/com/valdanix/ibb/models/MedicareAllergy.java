/*
 * Adds a claim number and a hash string to the allergy data of BaseAllergy. Instances cross
 * Android component boundaries as Parcelables, writing the superclass part first and then these
 * two strings. They are deep-copied through a Gson round trip. Condition-present, private-state
 * and in-error values, plus the billable period, can be copied over from any Allergy
 * implementation.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MedicareAllergy extends BaseAllergy implements  Allergy, Parcelable, SortableBillablePeriod {
    @Expose
    private String claimNumber;
    @Expose
    private String hash;

    public MedicareAllergy() {
    }

    /**
     * The read order matches writeToParcel: superclass data first, then the claim number, then the
     * hash.
     */
    public MedicareAllergy(Parcel in) {
        super(in);
        claimNumber = in.readString();
        hash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        dest.writeString(hash);
    }

    public static final Parcelable.Creator<MedicareAllergy> CREATOR = new Parcelable.Creator<MedicareAllergy>() {
        @Override
        public MedicareAllergy createFromParcel(Parcel in) {
            return new MedicareAllergy(in);
        }

        @Override
        public MedicareAllergy[] newArray(int size) {
            return new MedicareAllergy[size];
        }
    };

    /**
     * Equality covers code, claim number, source, substance and billable period dates. The hash
     * field is not part of it. The billable period is read through the getter.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MedicareAllergy)) {return false;}
        MedicareAllergy other = (MedicareAllergy) o;
        return new EqualsBuilder()
                .append(this.code, other.code)
                .append(this.claimNumber, other.claimNumber)
                .append(this.source, other.source)
                .append(this.substanceOrDrug, other.substanceOrDrug)
                .append(getBillablePeriod().start, other.getBillablePeriod().start)
                .append(getBillablePeriod().end, other.getBillablePeriod().end)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        // Hashes the same six values that equals compares, only in a different order, so equal
        // allergies hash alike. The hash field is left out here as well.
        return new HashCodeBuilder()
                .append(this.code)
                .append(this.claimNumber)
                .append(this.substanceOrDrug)
                .append(this.source)
                .append(getBillablePeriod().start)
                .append(getBillablePeriod().end)
                .toHashCode();

    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Allergy other) {
        // Takes the other allergy's condition-present and private-state values, its in-error flag
        // and its billable period. Code, substance, claim number and hash are kept.
        setConditionPresent(other.getConditionPresent());
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        setBillablePeriod(other.getBillablePeriod());
    }

    @Override
    public MedicareAllergy clone(Gson myGson) {
        // Makes a JSON round trip through the supplied Gson. Which fields the result holds depends
        // on that instance's settings.
        String json = myGson.toJson(this);
        return myGson.fromJson(json, MedicareAllergy.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getHash() {
        return hash;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
