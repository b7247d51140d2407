/*
 * Defines the common drug model that Gson fills from JSON and that Android passes as a Parcelable,
 * and implements the Drug interface on it. Fields shared by drugs (code, name, apiType, hash,
 * warnings, standard) live here. Getters for data this class does not hold return null, and
 * EmptyDrug and HxDrug override them. Subclasses write their own fields after super.writeToParcel
 * and read them after super(source), so the order here fixes the start of every subclass parcel.
 * Equality uses only code and the standard's enum name.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.MedicationWarning;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BaseDrug implements Parcelable, Drug {
    public static final Creator CREATOR = new Creator() {
        @Override
        public BaseDrug createFromParcel(Parcel source) {
            return new BaseDrug(source);
        }

        @Override
        public BaseDrug[] newArray(int size) {
            return new BaseDrug[size];
        }
    };

    @Expose
    protected Api.Standard standard;

    @SerializedName("code")
    @Expose
    protected String code;

    /**
     * Without SerializedName, this field and hash below use JSON keys spelled like the field
     * names.
     */
    @Expose
    protected String name;

    @Expose
    @SerializedName("api_type")
    protected String apiType;

    @Expose
    protected String hash;

    @Expose
    @SerializedName("drug_warnings")
    protected ArrayList<MedicationWarning> drugWarnings;

    public BaseDrug() {
    }

    /**
     * Leaves name, hash, apiType and warnings null until they are set.
     */
    public BaseDrug(String code, Api.Standard standard) {
        this.code = code;
        this.standard = standard;
    }

    public BaseDrug(String code, Api.Standard standard, String hash) {
        this.code = code;
        this.standard = standard;
        this.hash = hash;
    }

    /**
     * Reads in the exact order writeToParcel writes: code, name, warnings, standard, hash,
     * apiType.
     */
    public BaseDrug(Parcel source) {
        code = source.readString();
        name = source.readString();
        drugWarnings = new ArrayList<>();
        source.readList(drugWarnings, MedicationWarning.class.getClassLoader());
        standard = source.readParcelable(Api.Standard.class.getClassLoader());
        hash = source.readString();
        apiType = source.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeList(drugWarnings);
        dest.writeParcelable(standard, flags);
        dest.writeString(hash);
        dest.writeString(apiType);
    }

    public ArrayList<MedicationWarning> getWarnings() {
        // Never returns null. A missing list yields a new empty one that is not stored, so adding
        // to it does not change this drug.
        return drugWarnings == null? new ArrayList<>(): drugWarnings;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof BaseDrug)) {
            return false;
        }
        BaseDrug drug = (BaseDrug) o;
        // Matches any BaseDrug, including subclasses, with the same code and standard name.
        // standard must be non-null on both objects, because name() is called on each.
        return new EqualsBuilder().append(this.code, drug.code).append(this.standard.name(), drug.standard.name()).isEquals();
    }

    public int hashCode() {
        // Hashes the same two values that equals compares, so equal drugs share a hash code.
        return new HashCodeBuilder().append(this.code).append(this.standard.name()).toHashCode();
    }

    /**
     * No stored value backs this here; HxDrug returns its aCode and EmptyDrug returns "".
     */
    @Override
    public String getACode() {
        return null;
    }

    @Override
    public String getApiType() {
        return apiType;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getComparableCode() {
        return null;
    }

    @Override
    public String getCvxShortDescription() {
        return null;
    }

    @Override
    public String getDrugDetails() {
        return null;
    }

    /**
     * Returns the plain name field; HxDrug and EmptyDrug replace this with getProprietaryName.
     */
    @Override
    public String getDrugName() {
        return this.name;
    }

    /**
     * Unlike getWarnings, returns the field as is, which may be null.
     */
    public ArrayList<MedicationWarning> getDrugWarnings() {
        return this.drugWarnings;
    }

    /**
     * This class keeps no found flag, so this returns null.
     */
    @Override
    public Boolean getFound() {
        return null;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getProprietaryName() {
        return null;
    }

    @Override
    public Api.Standard getStandard() {
        return this.standard;
    }

    @Override
    public String getUsDrugName() {
        return null;
    }


    @Override
    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    public void setDrugWarnings(ArrayList<MedicationWarning> drugWarnings) {
        this.drugWarnings = drugWarnings;
    }

    /**
     * Ignores its argument because this class has no found field; HxDrug overrides it to store the
     * flag.
     */
    @Override
    public void setFound(Boolean found) {

    }

    @Override
    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStandard(Api.Standard standard) {
        this.standard = standard;
    }


    /**
     * Does nothing here; HxDrug overrides it to store the value.
     */
    @Override
    public void setUsDrugName(String usDrugName) {

    }

    /**
     * Same effect as setDrugWarnings: both assign the list that getWarnings and getDrugWarnings
     * read.
     */
    public void setWarnings(ArrayList<MedicationWarning> drugWarnings) {
        this.drugWarnings = drugWarnings;
    }
}
