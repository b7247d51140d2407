/*
 * Holds one service line of a claim: claim number, label, code, standard, service text and
 * serviced period, passed between Android components as a Parcel. The Parcel constructor reads the
 * six fields in the order writeToParcel writes them. getServicedPeriod fills in a placeholder
 * period when none is set.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;

@SuppressWarnings("unused")
public class ErVisitService implements Parcelable, SortableServicedPeriod {
    @SuppressWarnings("WeakerAccess")
    public static final Creator CREATOR = new Creator() {
        @Override
        public ErVisitService createFromParcel(Parcel in) {
            return new ErVisitService(in);
        }

        @Override
        public ErVisitService[] newArray(int size) {
            return new ErVisitService[size];
        }
    };

    @Expose
    private String claimNumber;

    @Expose
    private String serviceLabel;

    @Expose
    private String serviceCode;

    @Expose
    private String standard;

    @Expose
    private String service;

    @Expose
    private ServicedPeriod servicePeriod;

    public ErVisitService() {

    }

    /**
     * Sets only the service text; every other field starts out null.
     */
    public ErVisitService(String service) {
        this.service = service;
    }

    /**
     * Order must match writeToParcel; a null servicePeriod written there reads back as null.
     */
    public ErVisitService(Parcel in) {
        claimNumber = in.readString();
        serviceLabel = in.readString();
        serviceCode = in.readString();
        standard = in.readString();
        service = in.readString();
        servicePeriod = in.readParcelable(ServicedPeriod.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(claimNumber);
        dest.writeString(serviceLabel);
        dest.writeString(serviceCode);
        dest.writeString(standard);
        dest.writeString(service);
        dest.writeParcelable(servicePeriod, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getService() {
        return service;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceLabel() {
        return serviceLabel;
    }

    public String getStandard() {
        return standard;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public void setServiceLabel(String serviceLabel) {
        this.serviceLabel = serviceLabel;
    }

    public void setServicePeriod(ServicedPeriod servicePeriod) {
        this.servicePeriod = servicePeriod;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    /**
     * The only read access to servicePeriod. With none set, it stores and returns a placeholder
     * whose start and end are both 1930-01-01, so later writeToParcel calls write that placeholder
     * instead of null.
     */
    public ServicedPeriod getServicedPeriod() {
        if (servicePeriod == null) {
            servicePeriod = new ServicedPeriod();
            servicePeriod.start = "1930-01-01";
            servicePeriod.end = "1930-01-01";
        }
        return servicePeriod;
    }
}
