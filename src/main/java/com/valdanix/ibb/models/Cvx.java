/*
 * Describes a single code entry with its standard, display name, short display name and aCode,
 * filled by Gson from snake_case JSON keys. It travels between Android components as a Parcelable
 * that writes and reads its five strings in declaration order. With no equals or hashCode
 * override, two instances compare by identity even when every field matches.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Cvx implements Parcelable {
    @Expose
    private String code;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    @Expose
    @SerializedName("standard")
    private String standard;

    @Expose
    @SerializedName("a_code")
    private String aCode;

    @Expose
    @SerializedName("display_short_name")
    private String displayShortName;

    public Cvx() {

    }

    public Cvx(Parcel in) {
        // Must read the same five strings in the same order as writeToParcel; a null string is
        // written and read back as null.
        code = in.readString();
        displayName = in.readString();
        standard = in.readString();
        aCode = in.readString();
        displayShortName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(displayName);
        dest.writeString(standard);
        dest.writeString(aCode);
        dest.writeString(displayShortName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayShortName() {
        return displayShortName;
    }

    public String getStandard() {
        return standard;
    }

    public String getaCode() {
        return this.aCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayShortName(String displayShortName) {
        this.displayShortName = displayShortName;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public void setaCode(String aCode) {
        this.aCode = aCode;
    }

    /**
     * Rebuilds each entry through the Parcel constructor.
     */
    public static final Creator<Cvx> CREATOR
            = new Creator<Cvx>() {
        public Cvx createFromParcel(Parcel in) {
            return new Cvx(in);
        }

        public Cvx[] newArray(int size) {
            return new Cvx[size];
        }
    };


}
