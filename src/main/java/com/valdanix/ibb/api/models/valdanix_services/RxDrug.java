/*
 * Models a drug identified by the inherited code, adding name fields and a list of strings in
 * ndcCodes. Gson fills the fields from JSON, and the class is passed between Android components as
 * a Parcelable. getUsDrugName and getDrugName both route through getProprietaryName, so they
 * return the same fallback value. getDrugDetails, by contrast, returns the stored usDrugName
 * unchanged. Parceling writes and reads fields in one fixed order after the base class state.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RxDrug extends BaseDrug implements Drug, Parcelable {

    /**
     * Defaults to false until JSON or setFound supplies a value.
     */
    @Expose
    @SerializedName("found")
    private Boolean found = false;

    @Expose
    @SerializedName("rxnorm_code")
    private String rxNormCode;
    @Expose
    @SerializedName("us_drug_name")
    private String usDrugName;
    @Expose
    @SerializedName("ndc_codes")
    private List<String> ndcCodes;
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


    public RxDrug() {

    }


    /**
     * Skips null or empty values in turn. With proprietaryName "" and usDrugName "Z" it returns
     * "Z", and with both empty it returns the inherited getName.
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
     * Returns the fallback chain, not the raw field. After setUsDrugName("Y") with proprietaryName
     * "X", this still returns "X".
     */
    @Override
    public String getUsDrugName() {
        return getProprietaryName();
    }

    @Override
    public void setUsDrugName(String usDrugName) {
        this.usDrugName = usDrugName;
    }

    @Override
    public String getComparableCode() {
        return code;
    }

    @Override
    public String getDrugName() {
        return getProprietaryName();
    }

    /**
     * The base state goes first. The list is written with writeStringList and must be read back at
     * the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(rxNormCode);
        dest.writeByte((byte) (found ? 0x01 : 0x00));
        dest.writeString(usDrugName);
        dest.writeStringList(ndcCodes);
        dest.writeString(proprietaryName);
        dest.writeString(aCode);
        dest.writeString(cvxShortDescription);
        dest.writeString(cvxLongDescription);
    }

    public RxDrug(Parcel in) {
        super(in);
        rxNormCode = in.readString();
        found = in.readByte() == 1;
        usDrugName = in.readString();
        // A new ArrayList is created before readStringList fills it, so the restored object always
        // holds a non-null list.
        ndcCodes = new ArrayList<>();
        in.readStringList(ndcCodes);
        proprietaryName = in.readString();
        aCode = in.readString();
        cvxShortDescription = in.readString();
        cvxLongDescription = in.readString();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public RxDrug createFromParcel(Parcel in) {
            return new RxDrug(in);
        }

        @Override
        public RxDrug[] newArray(int size) {
            return new RxDrug[size];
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

    /**
     * Returns the raw field, which stays null when the JSON had no us_drug_name.
     */
    @Override
    public String getDrugDetails() {
        return usDrugName;
    }

    @Override
    public Boolean getFound() {
        return found;
    }

    public List<String> getNdcCodes() {
        return ndcCodes;
    }

    public String getRxNormCode() {
        return rxNormCode;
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

    public void setNdcCodes(List<String> ndcCodes) {
        this.ndcCodes = ndcCodes;
    }

    public void setProprietaryName(String proprietaryName) {
        this.proprietaryName = proprietaryName;
    }

    public void setRxNormCode(String rxNormCode) {
        this.rxNormCode = rxNormCode;
    }

}
