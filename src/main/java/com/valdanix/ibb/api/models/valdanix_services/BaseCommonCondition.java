/*
 * Holds one medical condition that Gson fills from JSON and that Android passes between components
 * as a Parcelable. The Parcel constructor and writeToParcel must keep the same field order: name,
 * code, warnings, standard, found. A Parcel carries no field names, so any mismatch shifts every
 * later value. equals and hashCode depend only on code and the standard's enum name. Two
 * conditions with different names, warnings or found flags therefore still count as the same entry
 * in sets and maps.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionWarning;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BaseCommonCondition implements Parcelable {
    /**
     * Android calls this creator to rebuild single instances and arrays of them from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public BaseCommonCondition createFromParcel(Parcel source) {
            return new BaseCommonCondition(source);
        }

        @Override
        public BaseCommonCondition[] newArray(int size) {
            return new BaseCommonCondition[size];
        }
    };

    /**
     * Has no SerializedName, so Gson maps it to a JSON key spelled like the field.
     */
    @Expose
    protected Api.Standard standard;

    @SerializedName("code")
    @Expose
    protected String code;

    @SerializedName("warnings")
    @Expose
    protected ArrayList<ConditionWarning> warnings;

    @SerializedName("display_name")
    @Expose
    protected String name;

    /**
     * Starts false, so a JSON body without a "found" key leaves it false rather than null.
     */
    @SerializedName("found")
    @Expose
    Boolean found = false;

    public BaseCommonCondition() {
    }

    public BaseCommonCondition(Parcel source) {
        name = source.readString();
        code = source.readString();
        warnings = new ArrayList<>();
        // readList fills the list created just above, and the class loader lets it rebuild the
        // ConditionWarning elements.
        source.readList(warnings, ConditionWarning.class.getClassLoader());
        standard = source.readParcelable(Api.Standard.class.getClassLoader());
        // The flag travels as one byte: 1 reads as true and any other value as false.
        found = source.readByte() == 1;
    }

    public BaseCommonCondition(Boolean found, String code, String name, Api.Standard standard, ArrayList<ConditionWarning> warnings) {
        this.code = code;
        this.standard = standard;
        this.name = name;
        this.found = found;
        this.warnings = warnings;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
        dest.writeList(warnings);
        dest.writeParcelable(standard, flags);
        // found is unboxed here, so it must not be null when the object is written.
        dest.writeByte((byte)(found ? 1 : 0));
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof BaseCommonCondition)) {
            return false;
        }
        BaseCommonCondition condition = (BaseCommonCondition) o;
        // standard must be non-null on both objects, since name() is called on each. Example: both
        // codes "A1" and both standards with the same enum name give true, whatever the names or
        // warnings.
        return new EqualsBuilder().append(this.code, condition.code).append(this.standard.name(), condition.standard.name()).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder().append(this.code).append(this.standard.name()).toHashCode();
    }

    public String getCode() {
        return this.code;
    }

    public Api.Standard getStandard() {
        return this.standard;
    }

    public ArrayList<ConditionWarning> getWarnings() {
        return this.warnings;
    }

    public Boolean getFound() { return this.found; }

    public String getName() {
        return name;
    }


    public void setCode(String code) { this.code = code; }

    public void setName(String name) {
        this.name = name;
    }

    public void setWarnings(ArrayList<ConditionWarning> warnings) {
        this.warnings = warnings;
    }

    public void setStandard(Api.Standard standard) {
        this.standard = standard;
    }


    public void setFound(Boolean found) {
        this.found = found;
    }
}
