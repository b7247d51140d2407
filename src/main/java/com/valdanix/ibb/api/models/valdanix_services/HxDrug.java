/*
 * Extends BaseDrug with the detailed fields a drug record can carry from JSON: codes, NDC forms,
 * strength, dosage, labeler, text and vaccine descriptions. It builds display names and details
 * from these fields. getDrugName goes through getProprietaryName, which falls back from
 * proprietaryName to usDrugName to the inherited name. The parcel holds the BaseDrug fields first,
 * then this class's fields in a fixed order that the Parcel constructor reads back the same way.
 * Equality uses only code and the standard's enum name, and only against other HxDrug instances.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanix.ibb.api.Api;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HxDrug extends BaseDrug implements Drug, Parcelable {
    public static final Creator CREATOR = new Creator() {
        @Override
        public HxDrug createFromParcel(Parcel source) {
            return new HxDrug(source);
        }

        @Override
        public HxDrug[] newArray(int size) {
            return new HxDrug[size];
        }
    };

    @Expose
    @SerializedName("hx_drug_code")
    private String hxDrugCode;

    @Expose
    @SerializedName("rx_code")
    private String rxCode;

    @Expose
    @SerializedName("type_rx_code")
    private String typeRxCode;

    @Expose
    @SerializedName("rxnorm_code")
    private String rxNormCode;

    /**
     * Starts false, so a JSON object without a "found" key leaves it false instead of null.
     */
    @Expose
    @SerializedName("found")
    Boolean found = false;

    @Expose
    @SerializedName("us_drug_name")
    private String usDrugName;

    @Expose
    @SerializedName("unit_strength")
    private String unitStrength;

    @Expose
    @SerializedName("unit_definition")
    private String unitDefinition;

    @Expose
    @SerializedName("dosage")
    private String dosage;

    @Expose
    @SerializedName("labeler_name")
    private String labelerName;

    @Expose
    @SerializedName("text_description")
    private String textDescription;

    @Expose
    @SerializedName("hyphenated_ndc")
    private String hyphenatedNdc;

    @Expose
    @SerializedName("truncated_ndc")
    private String truncatedNdc;

    @Expose
    @SerializedName("proprietary_name")
    private String proprietaryName;

    @Expose
    @SerializedName("a_code")
    private String aCode;

    @Expose
    @SerializedName("cvx_short_description")
    private String cvxShortDescription;

    @Expose
    @SerializedName("cvx_long_description")
    private String cvxLongDescription;

    public HxDrug() {
    }

    /**
     * Sets the inherited code and standard directly; every other field starts null except found.
     */
    public HxDrug(String code, Api.Standard standard) {
        this.code = code;
        this.standard = standard;
    }

    public HxDrug(Parcel source) {
        // The base fields must be read first, because writeToParcel writes them before this
        // class's own.
        super(source);
        rxNormCode = source.readString();
        // Read as one byte right after rxNormCode; 1 means true.
        found = source.readByte() == 1;
        usDrugName = source.readString();
        unitStrength = source.readString();
        unitDefinition = source.readString();
        dosage = source.readString();
        labelerName = source.readString();
        textDescription = source.readString();
        hyphenatedNdc = source.readString();
        truncatedNdc = source.readString();
        proprietaryName = source.readString();
        aCode = source.readString();
        cvxShortDescription = source.readString();
        cvxLongDescription = source.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(rxNormCode);
        // found is unboxed here, so it must not be null when the drug is written.
        dest.writeByte((byte) (found ? 1 : 0));
        dest.writeString(usDrugName);
        dest.writeString(unitStrength);
        dest.writeString(unitDefinition);
        dest.writeString(dosage);
        dest.writeString(labelerName);
        dest.writeString(textDescription);
        dest.writeString(hyphenatedNdc);
        dest.writeString(truncatedNdc);
        dest.writeString(proprietaryName);
        dest.writeString(aCode);
        dest.writeString(cvxShortDescription);
        dest.writeString(cvxLongDescription);
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object o) {
        // Rejects a plain BaseDrug or an EmptyDrug even when its code and standard match.
        if (!(o instanceof HxDrug)) {
            return false;
        }
        BaseDrug drug = (HxDrug) o;
        return new EqualsBuilder().append(this.code, drug.code).append(this.standard.name(), drug.standard.name()).isEquals();
    }

    public int hashCode() {
        // Uses the same values as BaseDrug.hashCode, which keeps hash codes consistent with
        // equals.
        return new HashCodeBuilder().append(this.code).append(this.standard.name()).toHashCode();
    }

    @Override
    public String getACode() {
        return this.aCode;
    }

    @Override
    public String getComparableCode() {
        // Returns the raw code, whereas EmptyDrug returns "" here.
        return this.code;
    }

    @Override
    public String getCvxShortDescription() {
        return this.cvxShortDescription;
    }

    @Override
    public String getProprietaryName() {
        // TextUtils.isEmpty treats null and "" alike. Example: proprietaryName "" and usDrugName
        // null skip both and return the inherited name. Example: proprietaryName null and
        // usDrugName "X" return "X".
        return TextUtils.isEmpty(proprietaryName) ? TextUtils.isEmpty(usDrugName) ? this.getName() : usDrugName : proprietaryName;
    }

    @Override
    public String getUsDrugName() {
        return this.usDrugName;
    }


    public String getCvxLongDescription() {
        return this.cvxLongDescription;
    }

    @Override
    public String getDrugDetails() {
        // Example: textDescription null or "" gives usDrugName, even when that is null too.
        return TextUtils.isEmpty(textDescription) ? this.usDrugName : textDescription;
    }

    @Override
    public String getDrugName() {
        // Uses the same fallback chain as getProprietaryName, so the display name and proprietary
        // name always agree.
        return this.getProprietaryName();
    }

    @Override
    public Boolean getFound() {
        return this.found;
    }

    public String getDosage() {
        return this.dosage;
    }

    public String getHxDrugCode() {
        return this.hxDrugCode;
    }

    public String getHyphenatedNdc() {
        return this.hyphenatedNdc;
    }

    public String getLabelerName() {
        return this.labelerName;
    }

    public String getRxCode() {
        return this.rxCode;
    }

    public String getRxNormCode() {
        return this.rxNormCode;
    }

    public String getTextDescription() {
        return this.textDescription;
    }

    public String getTruncatedNdc() {
        return this.truncatedNdc;
    }

    public String getTypeRxCode() {
        return this.typeRxCode;
    }

    public String getUnitDefinition() {
        return this.unitDefinition;
    }

    public String getUnitStrength() {
        return this.unitStrength;
    }

    /**
     * Stores the flag in this class's own field, which getFound and the parcel both use.
     */
    public void setFound(Boolean found) {
        this.found = found;
    }

    public void setHxDrugCode(String hxDrugCode) {
        this.hxDrugCode = hxDrugCode;
    }

    public void setRxCode(String rxCode) {
        this.rxCode = rxCode;
    }

    public void setTypeRxCode(String typeRxCode) {
        this.typeRxCode = typeRxCode;
    }

    public void setCvxLongDescription(String cvxLongDescription) {
        this.cvxLongDescription = cvxLongDescription;
    }

    public void setCvxShortDescription(String cvxShortDescription) {
        this.cvxShortDescription = cvxShortDescription;
    }

    public void setTextDescription(String textDescription) {
        this.textDescription = textDescription;
    }

    /**
     * Stores the value that getProprietaryName and getDrugDetails use as a fallback.
     */
    @Override
    public void setUsDrugName(String usDrugName) {
        this.usDrugName = usDrugName;
    }
}
