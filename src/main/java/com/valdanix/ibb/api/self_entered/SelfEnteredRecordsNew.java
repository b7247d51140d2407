/*
 * Holds the same four record lists and Parcel layout as SelfEnteredRecords, but in fields a to d:
 * a holds conditions, b medications, c allergies and d immunizations, and the getters map them
 * back to readable names. The constructor reads and writeToParcel writes in the same a, b, c, d
 * order, which must not change.
 */
package com.valdanix.ibb.api.self_entered;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.Medication;

import java.util.ArrayList;

public class SelfEnteredRecordsNew implements Parcelable {

    // the short field names are the JSON keys Gson reads and writes

    @Expose
    private ArrayList<Condition> a = new ArrayList<>();

    @Expose
    private ArrayList<Medication> b = new ArrayList<>();

    @Expose
    private ArrayList<Allergy> c = new ArrayList<>();

    @Expose
    private ArrayList<Immunization> d = new ArrayList<>();

    public SelfEnteredRecordsNew() {
    }

    public SelfEnteredRecordsNew(Parcel in) {
        a = in.readArrayList(Condition.class.getClassLoader());
        b = in.readArrayList(Medication.class.getClassLoader());
        c = in.readArrayList(Allergy.class.getClassLoader());
        d = in.readArrayList(Immunization.class.getClassLoader());
    }

    /**
     * Raw Creator that Android uses to rebuild instances through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public SelfEnteredRecordsNew createFromParcel(Parcel source) {
            return new SelfEnteredRecordsNew(source);
        }

        @Override
        public SelfEnteredRecordsNew[] newArray(int size) {
            return new SelfEnteredRecordsNew[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(a);
        dest.writeList(b);
        dest.writeList(c);
        dest.writeList(d);
    }

    /**
     * With a null field, this returns a new empty list that is not stored, so anything added to it
     * is lost and the next call returns another empty list. With a non-null field, the stored list
     * itself is returned; the other three getters behave the same way.
     */
    public ArrayList<Condition> getConditions() {
        return a == null ? new ArrayList<Condition>() : a;
    }

    public ArrayList<Medication> getMedications() {
        return b == null ? new ArrayList<Medication>() : b;
    }

    public ArrayList<Allergy> getAllergies() {
        return c == null ? new ArrayList<Allergy>() : c;
    }

    public ArrayList<Immunization> getImmunizations() {
        return d == null ? new ArrayList<Immunization>() : d;
    }
}
