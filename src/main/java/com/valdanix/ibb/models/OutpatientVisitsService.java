/*
 * Holds one billed service of an outpatient visit: description, label, code, coding standard and
 * the period it covered. Gson can fill it from JSON, and it passes between components as a
 * Parcelable.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;

public class OutpatientVisitsService implements Parcelable, SortableServicedPeriod {

    @Expose
    private String service;
    /**
     * Both getServicePeriod and the SortableServicedPeriod getter getServicedPeriod read this same
     * field.
     */
    @Expose
    private ServicedPeriod servicePeriod;
    @Expose
    private String serviceLabel;
    @Expose
    private String serviceCode;
    @Expose
    private String standard;

    public OutpatientVisitsService(){

    }

    public OutpatientVisitsService(Parcel in) {
        // Reads label, code, standard, service, then period, the order writeToParcel uses; it
        // differs from the declaration order, so the two methods must change together.
        serviceLabel = in.readString();
        serviceCode = in.readString();
        standard = in.readString();
        service = in.readString();
        servicePeriod = in.readParcelable(ServicedPeriod.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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

    public static final Creator CREATOR = new Creator() {
        @Override
        public OutpatientVisitsService createFromParcel(Parcel in) {
            return new OutpatientVisitsService(in);
        }

        @Override
        public OutpatientVisitsService[] newArray(int size) {
            return new OutpatientVisitsService[size];
        }
    };

    public String getService() {
        return service;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceLabel() {
        return serviceLabel;
    }

    /**
     * May return null; getServicedPeriod always returns a period.
     */
    public ServicedPeriod getServicePeriod() {
        return servicePeriod;
    }

    public String getStandard() {
        return standard;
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

    @Override
    public ServicedPeriod getServicedPeriod() {
        if(servicePeriod == null){
            servicePeriod = new ServicedPeriod();
            servicePeriod.start = "1930-01-01";
            servicePeriod.end = "1930-01-01";
        }
        return servicePeriod;
    }
}
