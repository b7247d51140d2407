/*
 * Models a drug known only by free text. usDrugName serves both as its name and as its comparison
 * code, in place of the inherited code. An empty name falls back to getName, and the code-related
 * getters return empty strings rather than the declared fields. Parceling appends just the found
 * flag and the name after the base state.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TextDrug extends BaseDrug implements Drug {

    @Expose
    @SerializedName("a_code")
    private String aCode;
    @Expose
    @SerializedName("cvx_short_description")
    private String cvxShortDescription;
    @Expose
    @SerializedName("cvx_long_description")
    private String cvxLongDescription;
    /**
     * Defaults to false until JSON or setFound sets it.
     */
    @Expose
    @SerializedName("found")
    private Boolean found = false;
    @Expose
    private String usDrugName;

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one returns the inherited getName.
     */
    @Override
    public String getProprietaryName() {
        if (TextUtils.isEmpty(usDrugName))
            return getName();
        else
            return usDrugName;
    }

    @Override
    public String getUsDrugName() {
        return usDrugName;
    }

    @Override
    public void setUsDrugName(String usDrugName) {
        this.usDrugName = usDrugName;
    }

    @Override
    public String getDrugName() {
        return getProprietaryName();
    }

    /**
     * Returns the raw field, which may be null, without the getName fallback.
     */
    @Override
    public String getDrugDetails() {
        return usDrugName;
    }

    /**
     * Returns the typed name instead of the inherited code, so this value is null when no name was
     * set.
     */
    @Override
    public String getComparableCode() {
        return usDrugName;
    }

    /**
     * The found byte and then the name follow the base state. The Parcel constructor reads them
     * back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (found ? 0x01 : 0x00));
        dest.writeString(usDrugName);
    }

    public TextDrug(Parcel in) {
        super(in);
        // Only byte 1 restores true.
        found = in.readByte() == 1;
        usDrugName = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public TextDrug createFromParcel(Parcel in) {
            return new TextDrug(in);
        }

        @Override
        public TextDrug[] newArray(int size) {
            return new TextDrug[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns an empty string constant, never null.
     */
    @Override
    public String getACode() {
        return "";
    }

    public String getCvxLongDescription() {
        return "";
    }

    @Override
    public String getCvxShortDescription() {
        return "";
    }

    @Override
    public Boolean getFound() {
        return found;
    }

    @Override
    public void setFound(Boolean found) {
        this.found = found;
    }

}
