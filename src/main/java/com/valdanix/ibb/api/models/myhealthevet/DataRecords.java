/*
 * Groups condition, medication, allergy, immunization and provider lists so Gson can fill them and
 * Android can pass them between components as a Parcelable. Each list starts empty, and each
 * getter returns a new empty list in place of a null field, so callers can iterate without null
 * checks. That substitute list is not stored, so adding to it leaves the record unchanged.
 * writeToParcel and the Parcel constructor must handle the five lists in the same order.
 */
package com.valdanix.ibb.api.models.myhealthevet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.models.VaAllergy;
import com.valdanix.ibb.models.VaCondition;
import com.valdanix.ibb.models.VaImmunization;
import com.valdanix.ibb.models.VaMedication;

import java.util.ArrayList;

/**
 * Wrapper object containing the medical records of the user
 */

public class DataRecords implements Parcelable {

    public static final Creator CREATOR = new Creator() {
        @Override
        public DataRecords createFromParcel(Parcel parcel) {
            return new DataRecords(parcel);
        }

        @Override
        public DataRecords[] newArray(int size) {
            return new DataRecords[size];
        }
    };

    @Expose
    private ArrayList<Condition> conditions = new ArrayList<>();

    @Expose
    private ArrayList<Medication> medications = new ArrayList<>();

    @Expose
    private ArrayList<VaAllergy> allergies = new ArrayList<>();

    @Expose
    private ArrayList<VaImmunization> immunizations = new ArrayList<>();

    @Expose
    private ArrayList<Provider> providers = new ArrayList<>();

    public DataRecords() {
    }

    /**
     * readArrayList returns a raw list whose elements are rebuilt with the given class loader, in
     * the order writeToParcel wrote them.
     */
    public DataRecords(Parcel in) {
        conditions = in.readArrayList(VaCondition.class.getClassLoader());
        medications = in.readArrayList(VaMedication.class.getClassLoader());
        allergies = in.readArrayList(VaAllergy.class.getClassLoader());
        immunizations = in.readArrayList(VaImmunization.class.getClassLoader());
        providers = in.readArrayList(Provider.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeList needs each element to be a type Parcel can write, such as a Parcelable.
        parcel.writeList(conditions);
        parcel.writeList(medications);
        parcel.writeList(allergies);
        parcel.writeList(immunizations);
        parcel.writeList(providers);
    }

    public ArrayList<Condition> getConditions() {
        return (conditions == null) ? new ArrayList<>() : conditions;
    }

    public ArrayList<Medication> getMedications() {
        return (medications == null) ? new ArrayList<>() : medications;
    }

    public ArrayList<VaImmunization> getImmunizations() {
        return (immunizations == null) ? new ArrayList<>() : immunizations;
    }

    public ArrayList<VaAllergy> getAllergies() {
        return (allergies == null) ? new ArrayList<>() : allergies;
    }

    public ArrayList<Provider> getProviders() {
        return (providers == null) ? new ArrayList<>() : providers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only providers has a setter; passing null makes getProviders return a fresh empty list.
     */
    public void setProviders(ArrayList<Provider> providers) {
        this.providers = providers;
    }
}
