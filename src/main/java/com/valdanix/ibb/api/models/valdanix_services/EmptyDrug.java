/*
 * Models a drug whose descriptive data is empty. It keeps BaseDrug's fields and parcel layout, but
 * answers the descriptive getters with "" and getFound with false. A found byte follows the base
 * fields in the parcel, matching the extra read in the Parcel constructor.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmptyDrug extends BaseDrug implements Drug, Parcelable {
    public static final Creator CREATOR = new Creator() {

        @Override
        public EmptyDrug createFromParcel(Parcel source) {
            return new EmptyDrug(source);
        }

        @Override
        public EmptyDrug[] newArray(int size) {
            return new EmptyDrug[size];
        }
    };

    @Expose
    @SerializedName("a_code")
    private String aCode;

    @Expose
    @SerializedName("found")
    private Boolean found = false;

    public EmptyDrug() {
    }

    public EmptyDrug(Parcel source) {
        super(source);
        found = source.readByte() == 1;
    }

    public String getACode() {
        return "";
    }

    @Override
    public String getCvxShortDescription() {
        return "";
    }

    @Override
    public String getDrugDetails() {
        return "";
    }

    /**
     * Always false, whatever the found field holds from JSON or a parcel.
     */
    @Override
    public Boolean getFound() {
        return false;
    }

    @Override
    public String getProprietaryName() {
        return "";
    }

    @Override
    public String getUsDrugName() {
        return "";
    }

    @Override
    public void setFound(Boolean found) {
    }

    /**
     * BaseDrug's setUsDrugName does nothing, so this call has no effect.
     */
    @Override
    public void setUsDrugName(String usDrugName) {
        super.setUsDrugName("");
    }

    @Override
    public String getComparableCode() {
        // Clears the inherited code as a side effect, so after this call getCode also returns "".
        code = "";
        return "";
    }

    @Override
    public String getDrugName() {
        // Resolves to getProprietaryName, which returns "" here, so the stored name is never
        // returned.
        return this.getProprietaryName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (found ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
