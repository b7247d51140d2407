/*
 * Holds four lists of self-entered records that Gson serialises through their @Expose fields and
 * that Android can carry in a Parcel. writeToParcel and the Parcel constructor must keep the same
 * order (conditions, medications, allergies, immunizations), or lists would be read into the wrong
 * fields. Each getter replaces a null list with a new one stored in the field, so callers can add
 * to what they get back.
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

public class SelfEnteredRecords implements Parcelable {

    @Expose
    private ArrayList<Condition> conditions = new ArrayList<>();

    @Expose
    private ArrayList<Medication> medications = new ArrayList<>();

    @Expose
    private ArrayList<Allergy> allergies = new ArrayList<>();

    @Expose
    private ArrayList<Immunization> immunizations = new ArrayList<>();

    public SelfEnteredRecords() {
    }

    /**
     * Reads the lists in exactly the order writeToParcel writes them, passing each element type's
     * class loader so the elements can be rebuilt.
     */
    public SelfEnteredRecords(Parcel in) {
        conditions = in.readArrayList(Condition.class.getClassLoader());
        medications = in.readArrayList(Medication.class.getClassLoader());
        allergies = in.readArrayList(Allergy.class.getClassLoader());
        immunizations = in.readArrayList(Immunization.class.getClassLoader());
    }

    /**
     * Raw Creator that Android uses to rebuild instances from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public SelfEnteredRecords createFromParcel(Parcel source) {
            return new SelfEnteredRecords(source);
        }

        @Override
        public SelfEnteredRecords[] newArray(int size) {
            return new SelfEnteredRecords[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(conditions);
        dest.writeList(medications);
        dest.writeList(allergies);
        dest.writeList(immunizations);
    }

    /**
     * A null can come from a JSON null or from the Parcel. The new list is stored, so items added
     * to the returned list are kept, and the same pattern holds for the other three getters.
     */
    public ArrayList<Condition> getConditions() {
        if (conditions == null) {
            conditions = new ArrayList<>();
        }
        return conditions;
    }

    public ArrayList<Medication> getMedications() {
        if (medications == null) {
            medications = new ArrayList<>();
        }
        return medications;
    }

    public ArrayList<Allergy> getAllergies() {
        if (allergies == null) {
            allergies = new ArrayList<>();
        }
        return allergies;
    }

    public ArrayList<Immunization> getImmunizations() {
        if (immunizations == null) {
            immunizations = new ArrayList<>();
        }
        return immunizations;
    }
}
