/*
 * Container for VA Lighthouse conditions, medications, allergies, immunizations and providers,
 * with each list typed by its interface, filled by Gson and passed between components as a
 * Parcelable. All five lists start empty, yet the getters still guard against null by returning a
 * fresh list that is not stored. writeToParcel and the Parcel constructor must handle the lists in
 * the same order.
 */
package com.valdanix.ibb.api.models.va_lighthouse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;

import java.util.ArrayList;

public class VaLighthouseDataRecords implements Parcelable {
    public VaLighthouseDataRecords() {
    }

    /**
     * The lists are rebuilt with the class loaders of the concrete VaLighthouse types, and
     * providers with the loader of Provider. Every element must be something Parcel.writeValue can
     * write, such as a Parcelable.
     */
    public VaLighthouseDataRecords(Parcel in) {
        conditions = in.readArrayList(VaLighthouseCondition.class.getClassLoader());
        medications = in.readArrayList(VaLighthouseMedication.class.getClassLoader());
        allergies = in.readArrayList(VaLighthouseAllergy.class.getClassLoader());
        immunizations = in.readArrayList(VaLighthouseImmunization.class.getClassLoader());
        providers = in.readArrayList(Provider.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Expose
    private ArrayList<Condition> conditions = new ArrayList<>();

    @Expose
    private ArrayList<Medication> medications = new ArrayList<>();

    @Expose
    private ArrayList<Allergy> allergies = new ArrayList<>();

    @Expose
    private ArrayList<Immunization> immunizations = new ArrayList<>();

    @Expose
    private ArrayList<Provider> providers = new ArrayList<>();

    public ArrayList<Condition> getConditions() {
        return conditions != null ? conditions : new ArrayList<>();
    }

    public ArrayList<Medication> getMedications() {
        return medications != null ? medications : new ArrayList<>();
    }

    public ArrayList<Immunization> getImmunizations() {
        return immunizations != null ? immunizations : new ArrayList<>();
    }

    public ArrayList<Allergy> getAllergies() {
        return allergies != null ? allergies : new ArrayList<>();
    }

    public ArrayList<Provider> getProviders() {
        return providers != null ? providers : new ArrayList<>();
    }

    /**
     * Accepts null; getProviders then returns a new empty list on each call, and that list is not
     * kept.
     */
    public void setProviders(final ArrayList<Provider> providers) {
        this.providers = providers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(conditions);
        dest.writeList(medications);
        dest.writeList(allergies);
        dest.writeList(immunizations);
        dest.writeList(providers);
    }

    /**
     * Raw Creator that Android uses to rebuild instances from a Parcel and to allocate arrays of
     * them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public VaLighthouseDataRecords createFromParcel(Parcel in) {
            return new VaLighthouseDataRecords(in);
        }

        public VaLighthouseDataRecords[] newArray(int size) {
            return new VaLighthouseDataRecords[size];
        }
    };
}
