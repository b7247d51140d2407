/*
 * Holds one coded diagnosis (code, text, coding standard, hash and model type) that Gson can fill
 * from its exposed fields and that moves between Android components as a Parcelable. The parcel
 * constructor reads the five fields in the order writeToParcel writes them. The two Api values
 * travel as nested Parcelables, so their own classes define how they are stored.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.Api;

public class OtherDiagnosis implements Parcelable {
    @Expose
    private String code;
    @Expose
    private String diagnosis;
    @Expose
    private Api.Standard standard;
    @Expose
    private String hash;
    @Expose
    private Api.ModelType type;

    public OtherDiagnosis(){}

    public OtherDiagnosis(Parcel in) {
        code = in.readString();
        diagnosis = in.readString();
        // readParcelable returns null when writeParcelable was given null, so a missing standard
        // or type survives the round trip as null.
        standard = in.readParcelable(Api.Standard.class.getClassLoader());
        hash = in.readString();
        type = in.readParcelable(Api.ModelType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(diagnosis);
        dest.writeParcelable(standard, flags);
        dest.writeString(hash);
        dest.writeParcelable(type, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public OtherDiagnosis createFromParcel(Parcel in) {
            return new OtherDiagnosis(in);
        }

        @Override
        public OtherDiagnosis[] newArray(int size) {
            return new OtherDiagnosis[size];
        }
    };

    public String getCode() {
        return code;
    }

    public String getDiagnosis() {
        // Never returns null: missing diagnosis text comes back as an empty string, while code and
        // hash are returned exactly as stored.
        return diagnosis == null ? "" : diagnosis;
    }

    public String getHash() {
        return hash;
    }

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
