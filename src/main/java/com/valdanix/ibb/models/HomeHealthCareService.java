/*
 * Holds one home health care service line: a service description and its serviced date string,
 * parceled as an element of HomeHealthCare's service list. The Parcel constructor reads the two
 * strings in the same order writeToParcel writes them.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class HomeHealthCareService implements Parcelable, SortableServicedDate {
    @Expose
    private String service;
    @Expose
    private String servicedDate;

    public HomeHealthCareService(){}

    public String getService() {
        return service;
    }

    public String getServicedDate() {
        return servicedDate;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setServicedDate(String servicedDate) {
        this.servicedDate = servicedDate;
    }

    /**
     * Reads service and then servicedDate to mirror writeToParcel; a null string written there
     * comes back as null.
     */
    public HomeHealthCareService(Parcel in) {
        service = in.readString();
        servicedDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(service);
        dest.writeString(servicedDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HomeHealthCareService createFromParcel(Parcel in) {
            return new HomeHealthCareService(in);
        }

        @Override
        public HomeHealthCareService[] newArray(int size) {
            return new HomeHealthCareService[size];
        }
    };


}
