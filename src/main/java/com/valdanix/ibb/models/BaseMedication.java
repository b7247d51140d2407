/*
 * Holds one medication record on top of CommonModelData and carries its fields through an Android
 * Parcel and through Gson fields marked with Expose. The Parcel constructor and writeToParcel must
 * use the same field order, after the superclass part. equals and hashCode rest only on standard,
 * code, servicedDate and type, so records that differ in name, end date or NPIs still match.
 * getNpis exposes the facility and provider NPIs through the Npi interface.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BaseMedication extends CommonModelData implements Parcelable, Npi {
    private static final String TAG = "BaseMedication";
    @Expose protected String sideEffects = null;
    @Expose protected String hasSideEffects = HMContext.FALSE;
    /**
     * Defaults to a fixed placeholder date, and getServicedDate returns that same value when the
     * field is null, so the getter never yields null.
     */
    @Expose @SerializedName("date") protected String servicedDate = "1930-01-01";
    @Expose @SerializedName("in_use") protected String inUse = HMContext.TRUE;
    @Expose protected String code;
    @Expose protected Api.Standard standard;
    @Expose private String providerNpi;
    @Expose private String facilityNpi;
    @Expose private String name;
    @Expose private String dateEnded;
    @Expose private String instructions;

    public BaseMedication() {
        super();
    }

    public BaseMedication(Api.ModelType type) {
        super(type);
    }

    /**
     * Passes null for the first two superclass arguments and manualName as the third. A null
     * servicedDate leaves the field null: getServicedDate reports that as the placeholder date,
     * but equals sees null.
     */
    public BaseMedication(String manualName, Api.ModelType modelType, String code, Api.Standard standard, String servicedDate) {
        super(null, null, manualName, modelType);
        this.code = code;
        this.type = modelType;
        this.standard = standard;
        this.servicedDate = servicedDate;
    }

    /**
     * Reads the superclass part first, then each field in exactly the order writeToParcel writes
     * it. A field added at a different position on one side only shifts every later read into the
     * wrong field.
     */
    public BaseMedication(Parcel in) {
        super(in);
        code = in.readString();
        hasSideEffects = in.readString();
        standard = in.readParcelable(Api.Standard.class.getClassLoader());
        servicedDate = in.readString();
        inUse = in.readString();
        sideEffects = in.readString();
        facilityNpi = in.readString();
        providerNpi = in.readString();
        name = in.readString();
        dateEnded = in.readString();
        instructions = in.readString();
    }

    @Override
    public Api.ModelType getType() { return type; }

    @Override
    public void setType(Api.ModelType type) { this.type = type; }

    public Api.Standard getStandard() {
        return standard;
    }

    public void setStandard(Api.Standard standard) {
        this.standard = standard;
    }

    public String getSideEffects() {
        return sideEffects;
    }

    public void setSideEffects(String sideEffects) {
        this.sideEffects = sideEffects;
    }

    public String getFacilityNpi() {
        return facilityNpi;
    }

    public void setFacilityNpi(String facilityNpi) {
        this.facilityNpi = facilityNpi;
    }

    public String getServicedDate() {
        return servicedDate == null ? "1930-01-01" : servicedDate;
    }

    public void setServicedDate(String servicedDate) {
        this.servicedDate = servicedDate;
    }

    public String getInUse() {
        return inUse;
    }

    public void setInUse(String inUse) {
        this.inUse = inUse;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getDateEnded() {
        return dateEnded;
    }

    public void setDateEnded(String dateEnded) {
        this.dateEnded = dateEnded;
    }

    /**
     * A null field reads as HMContext.FALSE, which is also the field's initial value.
     */
    public String getHasSideEffects() {
        return hasSideEffects == null ? HMContext.FALSE : hasSideEffects;
    }

    public void setHasSideEffects(String hasSideEffects) {
        this.hasSideEffects = hasSideEffects;
    }

    public String getProviderNpi() {
        return providerNpi;
    }

    public void setProviderNpi(String providerNpi) {
        this.providerNpi = providerNpi;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first, and the Parcel constructor relies on this by calling
        // super(in) before its own reads.
        super.writeToParcel(dest, flags);
        dest.writeString(this.code);
        dest.writeString(this.hasSideEffects);
        dest.writeParcelable(this.standard, flags);
        dest.writeString(this.servicedDate);
        dest.writeString(this.inUse);
        dest.writeString(this.sideEffects);
        dest.writeString(this.facilityNpi);
        dest.writeString(this.providerNpi);
        dest.writeString(this.name);
        dest.writeString(this.dateEnded);
        dest.writeString(this.instructions);
    }

    /**
     * Uses instanceof, so an instance of any subclass passes the type check and is compared by the
     * same four fields. servicedDate is compared as the raw field, so a null date does not match
     * the placeholder date that getServicedDate would report.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BaseMedication)) return false;
        BaseMedication otherObject = (BaseMedication) other;
        return new EqualsBuilder()
                .append(this.standard, otherObject.standard)
                .append(this.code, otherObject.code)
                .append(this.servicedDate, otherObject.servicedDate)
                .append(this.type, otherObject.type).isEquals();
    }

    /**
     * Built from the same four fields as equals, so equal records always produce the same hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.standard)
                .append(this.code)
                .append(this.servicedDate)
                .append(this.type).toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BaseMedication> CREATOR = new Parcelable.Creator<BaseMedication>() {
        public BaseMedication createFromParcel(Parcel source) {
            return new BaseMedication(source);
        }

        public BaseMedication[] newArray(int size) {
            return new BaseMedication[size];
        }
    };

    /**
     * Returns an empty string instead of null, so callers can display or compare the name without
     * a null check.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds a new list on each call, facility NPI first and then provider NPI, skipping either
     * one when it is null or empty. For example, a null facilityNpi and a provider NPI of "123"
     * give a one-element list; both empty give an empty list.
     */
    @Override
    public List<String> getNpis() {
        List<String> npis = new ArrayList<>();
        if(!TextUtils.isEmpty(facilityNpi)) {
            npis.add(facilityNpi);
        }
        if(!TextUtils.isEmpty(providerNpi)) {
            npis.add(providerNpi);
        }
        return npis;
    }

}
