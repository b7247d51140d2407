/*
 * Container for five record lists (conditions, medications, allergies, immunizations and
 * providers), filled by Gson and passed between Android components as a Parcelable. The Parcel
 * constructor reads the lists in exactly the order writeToParcel writes them, so any change to one
 * must be made in both. Getters return a fresh empty list in place of a null field without storing
 * it, so items added to that returned list are lost.
 */
package com.valdanix.ibb.api.models.tricare;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.models.TricareAllergy;
import com.valdanix.ibb.models.TricareImmunization;

import java.util.ArrayList;

public class DataRecords implements Parcelable {
    public DataRecords() {
    }

    /**
     * Each readArrayList uses the element type's class loader to rebuild the items. A list written
     * as null comes back as null, which is why the getters guard against null.
     */
    public DataRecords(Parcel in) {
        conditions = in.readArrayList(Condition.class.getClassLoader());
        medications = in.readArrayList(Medication.class.getClassLoader());
        allergies = in.readArrayList(TricareAllergy.class.getClassLoader());
        immunizations = in.readArrayList(TricareImmunization.class.getClassLoader());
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
    private ArrayList<TricareAllergy> allergies = new ArrayList<>();

    @Expose
    private ArrayList<TricareImmunization> immunizations = new ArrayList<>();

    /**
     * Unlike the other lists, this one starts null and stays null through a parcel round trip
     * until setProviders is called.
     */
    @Expose
    private ArrayList<Provider> providers;

    public ArrayList<Condition> getConditions() {
        return conditions != null ? conditions : new ArrayList<>();
    }

    public ArrayList<Medication> getMedications() {
        return medications != null ? medications : new ArrayList<>();
    }

    public ArrayList<TricareImmunization> getImmunizations() {
        return immunizations != null ? immunizations : new ArrayList<>();
    }

    public ArrayList<TricareAllergy> getAllergies() {
        return allergies != null ? allergies : new ArrayList<>();
    }

    public ArrayList<Provider> getProviders() {
        return providers != null ? providers : new ArrayList<>();
    }

    /**
     * Accepts null; getProviders then returns a new empty list on each call.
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
        public DataRecords createFromParcel(Parcel in) {
            return new DataRecords(in);
        }

        public DataRecords[] newArray(int size) {
            return new DataRecords[size];
        }
    };
}
