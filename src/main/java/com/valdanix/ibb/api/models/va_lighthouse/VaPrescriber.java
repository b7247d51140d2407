/*
 * Carries a single claim number between Android components through a Parcel; it has no other state
 * or behavior.
 */
package com.valdanix.ibb.api.models.va_lighthouse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class VaPrescriber implements Parcelable {

    @Expose
    private String claimNumber;

    /**
     * The only constructor reads from a Parcel, and it must read fields in the order writeToParcel
     * writes them.
     */
    public VaPrescriber(Parcel in){
        this.claimNumber = in.readString();
    }

    public void writeToParcel(Parcel out, int flags){
        out.writeString(claimNumber);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public VaPrescriber createFromParcel(Parcel in) {
            return new VaPrescriber(in);
        }

        public VaPrescriber[] newArray(int size) {
            return new VaPrescriber[size];
        }
    };
}
