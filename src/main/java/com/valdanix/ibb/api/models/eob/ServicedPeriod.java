/*
 * Start and end strings of a serviced period, read by Gson and passable between Android components
 * as a Parcelable.
 */
package com.valdanix.ibb.api.models.eob;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class ServicedPeriod implements Parcelable {

    @Expose
    public String start, end;

    public ServicedPeriod() {
    }

    /**
     * Builds a period in code; either bound may be null, which Parcel writes and reads back as
     * null.
     */
    public ServicedPeriod(String start, String end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Reads start, then end, matching the order writeToParcel uses.
     */
    public ServicedPeriod(Parcel source) {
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
     * Android calls this to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ServicedPeriod createFromParcel(Parcel source) {
            return new ServicedPeriod(source);
        }

        @Override
        public ServicedPeriod[] newArray(int size) {
            return new ServicedPeriod[size];
        }
    };
}
