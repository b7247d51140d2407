/*
 * Groups a serviced period, an NPI code and a list of Cpt entries for one procedure. For Parcel
 * transfer, writeToParcel and the Parcel constructor handle the serviced period and then the NPI
 * code, in that order. CREATOR passes each incoming Parcel to that constructor.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.database.Cpt;

import java.util.ArrayList;
import java.util.List;

public class Procedure implements Parcelable {

    private ServicedPeriod servicedPeriod;

    private String npiCode;

    private List<Cpt> cptList;

    public Procedure() {}

    /**
     * The read order must match writeToParcel: serviced period first, then NPI code. Swapping the
     * two reads would misread the stream.
     */
    public Procedure(Parcel in) {
       this.servicedPeriod = in.readParcelable(ServicedPeriod.class.getClassLoader());
       this.npiCode = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(servicedPeriod, flags);
        dest.writeString(npiCode);
    }

    public List<Cpt> getCptList() {
        // The list is created on first access, so callers always get a list. The returned list is
        // the stored one, so adding to it changes this Procedure.
        if (cptList == null) {
            cptList = new ArrayList<>();
        }

        return cptList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Procedure createFromParcel(Parcel in) {
            return new Procedure(in);
        }

        @Override
        public Procedure[] newArray(int size) {
            return new Procedure[size];
        }
    };

    public String getNpiCode() {
        return npiCode;
    }

    public ServicedPeriod getServicedPeriod() {
        return servicedPeriod;
    }

    public void setCptList(List<Cpt> cptList) {
        this.cptList = cptList;
    }

    public void setNpiCode(String npiCode) {
        this.npiCode = npiCode;
    }

    public void setServicedPeriod(ServicedPeriod servicedPeriod) {
        this.servicedPeriod = servicedPeriod;
    }
}
