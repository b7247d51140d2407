/*
 * Holds one diagnosis entry (code, text, coding standard, hash and model type) that Gson can map
 * through the @Expose fields and Android can pass between components in a Parcel. The Parcel
 * constructor and writeToParcel must handle the five fields in the same order. CREATOR hands each
 * incoming Parcel to that constructor.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.Api;

public class PrincipalDiagnosis implements Parcelable {
    @Expose private String code;
    @Expose private String diagnosis;
    @Expose private Api.Standard standard;
    @Expose private String hash;
    @Expose private Api.ModelType type;

    public PrincipalDiagnosis(){}

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The standard and type
     * values are loaded with their own types' class loaders so the Parcel can rebuild those
     * objects.
     */
    public PrincipalDiagnosis(Parcel in){
        code = in.readString();
        diagnosis = in.readString();
        standard = in.readParcelable(Api.Standard.class.getClassLoader());
        hash = in.readString();
        type = in.readParcelable(Api.ModelType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(code);
        parcel.writeString(diagnosis);
        parcel.writeParcelable(standard,i);
        parcel.writeString(hash);
        parcel.writeParcelable(type,i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PrincipalDiagnosis createFromParcel(Parcel in) {
            return new PrincipalDiagnosis(in);
        }

        @Override
        public PrincipalDiagnosis[] newArray(int size) {
            return new PrincipalDiagnosis[size];
        }
    };

    public String getCode() {
        return code;
    }

    public String getDiagnosis() {
        // Returns an empty string instead of null, so callers can show or compare the text without
        // a null check. The other getters return null when a field is unset.
        return diagnosis == null ? "" : diagnosis;
    }

    public String getHash(){return hash;}

    public Api.Standard getStandard() {
        return standard;
    }

    public Api.ModelType getType() {
        return type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setStandard(Api.Standard standard) {
        this.standard = standard;
    }

    public void setType(Api.ModelType type) {
        this.type = type;
    }


}
