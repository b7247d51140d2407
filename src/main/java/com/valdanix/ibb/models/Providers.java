/*
 * Wraps a list of NpiProvider records so it can go through Gson, via the @Expose field, and
 * through Android Parcels as one object.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.database.NpiProvider;

import java.util.ArrayList;

public class Providers implements Parcelable{

    @Expose
    private ArrayList<NpiProvider> providers;

    public Providers(){}

    public ArrayList<NpiProvider> getProviders() {
        // Replaces a null list with an empty one on demand, including after a Parcel round trip of
        // a null list. The returned list is the stored one, so changes made through it change this
        // object.
        if (providers == null) providers = new ArrayList<>();
        return providers;
    }

    public Providers(ArrayList<NpiProvider> providers) {
        this.providers = providers;
    }

    public Providers(Parcel in) {
        this.providers = in.readArrayList(NpiProvider.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(providers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Providers createFromParcel(Parcel in) {
            return new Providers(in);
        }

        @Override
        public Providers[] newArray(int size) {
            return new Providers[size];
        }
    };

    public void setProviders(ArrayList<NpiProvider> providers) {
        this.providers = providers;
    }
}
