/*
 * Holds a code together with its hash and the Api.Standard it belongs to, and carries the three
 * across Android component boundaries as a Parcelable.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.Api;

public class CodeLookup implements Parcelable {
    @Expose
    private String code;

    @Expose
    private String hash;

    @Expose
    private Api.Standard standard;

    /**
     * Leaves all fields null until setters or Gson fill them.
     */
    public CodeLookup() {
    }

    public CodeLookup(String code, String hash, Api.Standard standard) {
        this.code = code;
        this.hash = hash;
        this.standard = standard;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes code, then standard, then hash; the Parcel constructor must read in this same
        // order, which differs from the field declaration order.
        dest.writeString(code);
        // The standard goes in as a Parcelable and is read back with Api.Standard's own class
        // loader.
        dest.writeParcelable(standard, flags);
        dest.writeString(hash);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCode() {
        return code;
    }

    public Api.Standard getStandard() {
        return standard;
    }

    public String getHash() {
        return hash;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setStandard(Api.Standard standard) {
        this.standard = standard;
    }

    public static final Creator<CodeLookup> CREATOR
            = new Creator<CodeLookup>() {
        public CodeLookup createFromParcel(Parcel in) {
            return new CodeLookup(in);
        }

        public CodeLookup[] newArray(int size) {
            return new CodeLookup[size];
        }
    };

    public CodeLookup(Parcel in) {
        code = in.readString();
        standard = (Api.Standard) in.readParcelable(Api.Standard.class.getClassLoader());
        hash = in.readString();
    }
}
