/*
 * Models a drug identified by the inherited code and standard, with many descriptive fields that
 * Gson fills from JSON and that travel between Android components as a Parcelable. The display
 * getters pick among these fields through fallback chains, ending at the inherited getName when
 * the specific fields are empty. equals and hashCode use only code and the standard's name, so the
 * descriptive fields never affect identity. writeToParcel and the Parcel constructor must handle
 * fields in the same order, after the base class's own state, and CREATOR rebuilds instances
 * through that constructor.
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

public class NdcDrug extends BaseDrug implements Drug, Parcelable {

    /**
     * Defaults to false, so an instance built by either non-Parcel constructor reports not found
     * until Gson or setFound changes it.
     */
    @Expose
    @SerializedName("found")
    Boolean found = false;
    @Expose
    @SerializedName("rxnorm_code")
    private String rxNormCode;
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
    @SerializedName("hyphenated_ndc")
    private String hyphenatedNdc;
    @Expose
    @SerializedName("truncated_ndc")
    private String truncatedNdc;
    @Expose
    @SerializedName("text_description")
    private String textDescription;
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
    @Expose
    @SerializedName("hx_text_description")
    private String hxTextDescription;
    @Expose
    @SerializedName("application_number")
    private String applicationNumber;
    @Expose
    @SerializedName("substance_name")
    private String substanceName;
    @Expose
    @SerializedName("pharm_class")
    private String pharmClass;
    @Expose
    @SerializedName("hx_text_description_labeler")
    private String hxtextDescriptionLabeler;
    @Expose
    @SerializedName("rx_code")
    private String rxCode;
    @Expose
    @SerializedName("type_rx_code")
    private String typeRxCode;

    public NdcDrug() {
    }

    /**
     * Sets only the inherited code and standard and leaves every descriptive field null.
     * getProprietaryName then falls through to getName, and getDrugDetails returns the null
     * usDrugName.
     */
    public NdcDrug(String code, Api.Standard standard) {
        this.code = code;
        this.standard = standard;
    }

    /**
     * A non-null labeler description wins even when it is empty. Otherwise a non-empty
     * textDescription is used, and failing that usDrugName. Example: labeler null and
     * textDescription "" returns usDrugName.
     */
    @Override
    public String getDrugDetails() {
        if (hxtextDescriptionLabeler != null)
            return hxtextDescriptionLabeler;
        else if (TextUtils.isEmpty(textDescription)) {
            return usDrugName;
        } else {
            return textDescription;
        }

    }

    /**
     * The check is for null only, so an empty hxTextDescription is returned as is rather than
     * falling back to the proprietary-name chain.
     */
    @Override
    public String getDrugName() {
        if (hxTextDescription != null) return hxTextDescription;
        return getProprietaryName();
    }

    /**
     * Uses TextUtils.isEmpty, so both null and "" skip a field. With proprietaryName "" and
     * usDrugName "Y" the result is "Y". If both are empty it returns the inherited getName.
     */
    @Override
    public String getProprietaryName() {
        if (TextUtils.isEmpty(proprietaryName)) {
            if (TextUtils.isEmpty(usDrugName)) {
                return getName();
            } else {
                return usDrugName;
            }
        } else {
            return proprietaryName;
        }
    }

    /**
     * Returns the raw inherited code, with no formatting applied.
     */
    @Override
    public String getComparableCode() {
        return code;
    }

    /**
     * The base class writes its state first, and each field after it must be read back in exactly
     * this order by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(rxNormCode);
        // The flag goes out as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (found ? 0x01 : 0x00));
        dest.writeString(usDrugName);
        dest.writeString(unitStrength);
        dest.writeString(unitDefinition);
        dest.writeString(dosage);
        dest.writeString(labelerName);
        dest.writeString(hyphenatedNdc);
        dest.writeString(truncatedNdc);
        dest.writeString(textDescription);
        dest.writeString(proprietaryName);
        dest.writeString(aCode);
        dest.writeString(cvxShortDescription);
        dest.writeString(cvxLongDescription);
        dest.writeString(hxTextDescription);
        dest.writeString(applicationNumber);
        dest.writeString(substanceName);
        dest.writeString(pharmClass);
        dest.writeString(hxtextDescriptionLabeler);

    }

    /**
     * Mirrors writeToParcel field for field. Adding, removing or reordering a field on only one
     * side shifts every later read.
     */
    public NdcDrug(Parcel in) {
        super(in);
        rxNormCode = in.readString();
        // Only the byte value 1 restores true. Any other byte gives false.
        found = in.readByte() == 1;
        usDrugName = in.readString();
        unitStrength = in.readString();
        unitDefinition = in.readString();
        dosage = in.readString();
        labelerName = in.readString();
        hyphenatedNdc = in.readString();
        truncatedNdc = in.readString();
        textDescription = in.readString();
        proprietaryName = in.readString();
        aCode = in.readString();
        cvxShortDescription = in.readString();
        cvxLongDescription = in.readString();
        hxTextDescription = in.readString();
        applicationNumber = in.readString();
        substanceName = in.readString();
        pharmClass = in.readString();
        hxtextDescriptionLabeler = in.readString();
    }

    /**
     * Two instances are equal when their code strings match and their standards have the same enum
     * name, whatever their descriptions say. Any object that is not an NdcDrug is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof NdcDrug) {

            NdcDrug drug = (NdcDrug) o;

            return new EqualsBuilder()
                    .append(this.code, drug.code)
                    .append(this.standard.name(), drug.standard.name())
                    .isEquals();
        }
        return false;
    }

    /**
     * Built from the same two values as equals, so equal instances hash alike and can share a
     * hash-based set or map.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(code)
                .append(standard.name())
                .toHashCode();
    }

    /**
     * Android uses this to rebuild NdcDrug objects and arrays from a Parcel, through the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public NdcDrug createFromParcel(Parcel in) {
            return new NdcDrug(in);
        }

        @Override
        public NdcDrug[] newArray(int size) {
            return new NdcDrug[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getACode() {
        return aCode;
    }

    public String getCvxLongDescription() {
        return cvxLongDescription;
    }

    @Override
    public String getCvxShortDescription() {
        return cvxShortDescription;
    }

    public String getDosage() {
        return dosage;
    }

    @Override
    public Boolean getFound() {
        return found;
    }

    public String getHxTextDescription() {
        return hxTextDescription;
    }

    public String getHxtextDescriptionLabeler() {
        return hxtextDescriptionLabeler;
    }

    public String getHyphenatedNdc() {
        return hyphenatedNdc;
    }

    public String getLabelerName() {
        return labelerName;
    }

    public String getRxCode() {
        return rxCode;
    }

    public String getRxNormCode() {
        return rxNormCode;
    }

    public String getTextDescription() {
        return textDescription;
    }

    public String getTruncatedNdc() {
        return truncatedNdc;
    }

    public String getTypeRxCode() {
        return typeRxCode;
    }

    public String getUnitDefinition() {
        return unitDefinition;
    }

    public String getUnitStrength() {
        return unitStrength;
    }

    /**
     * This tests for null only, unlike getProprietaryName. A proprietaryName of "" is returned
     * instead of usDrugName, whereas getProprietaryName would skip it.
     */
    @Override
    public String getUsDrugName() {
        return this.proprietaryName == null ? this.usDrugName : this.proprietaryName;
    }

    public void setCvxLongDescription(String cvxLongDescription) {
        this.cvxLongDescription = cvxLongDescription;
    }

    public void setCvxShortDescription(String cvxShortDescription) {
        this.cvxShortDescription = cvxShortDescription;
    }

    @Override
    public void setFound(Boolean found) {
        this.found = found;
    }

    public void setHxTextDescription(String hxTextDescription) {
        this.hxTextDescription = hxTextDescription;
    }

    public void setProprietaryName(String proprietaryName) {
        this.proprietaryName = proprietaryName;
    }

    public void setRxCode(String rxCode) {
        this.rxCode = rxCode;
    }

    public void setTextDescription(String textDescription) {
        this.textDescription = textDescription;
    }

    public void setTypeRxCode(String typeRxCode) {
        this.typeRxCode = typeRxCode;
    }

    @Override
    public void setUsDrugName(String usDrugName) {
        this.usDrugName = usDrugName;
    }
}
