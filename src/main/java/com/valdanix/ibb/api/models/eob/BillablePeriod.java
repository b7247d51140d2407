/*
 * Start and end strings of a billable period, read by Gson and passable between Android components
 * as a Parcelable.
 */
package com.valdanix.ibb.api.models.eob;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class BillablePeriod implements Parcelable {

    @Expose
    public String start, end;

    public BillablePeriod() {
    }

    /**
     * Reads start, then end, the same order writeToParcel writes them; swapping either side would
     * swap the two values.
     */
    public BillablePeriod(Parcel source) {
        this.start = source.readString();
        this.end = source.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.start);
        parcel.writeString(this.end);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public BillablePeriod createFromParcel(Parcel source) {
            return new BillablePeriod(source);
        }

        @Override
        public BillablePeriod[] newArray(int size) {
            return new BillablePeriod[size];
        }
    };
}
