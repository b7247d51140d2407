/*
 * Patient demographics (birth date, gender and a list of MedicareName entries), filled by Gson and
 * passed as a Parcelable. The no-arg constructor leaves every field null;
 * MedicareDataWrapper.getPatient uses it to supply an empty patient.
 */
package com.valdanix.ibb.api.models.medicare;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class MedicarePatient implements Parcelable {
    @Expose
    private String birthDate;

    @Expose
    private String gender;

    @Expose
    private List<MedicareName> name;

    public static final Creator CREATOR = new Creator() {
        @Override
        public MedicarePatient createFromParcel(Parcel parcel) {
            return new MedicarePatient(parcel);
        }

        @Override
        public MedicarePatient[] newArray(int size) {
            return new MedicarePatient[size];
        }
    };

    public MedicarePatient() {

    }

    public MedicarePatient(Parcel in) {
        // Order must match writeToParcel: gender, birth date, then the name list.
        gender = in.readString();
        birthDate = in.readString();
        name = new ArrayList<>();
        // The MedicareName class loader lets readList rebuild each element through that class's
        // CREATOR.
        in.readList(name, MedicareName.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gender);
        dest.writeString(birthDate);
        // writeList handles each MedicareName as a Parcelable.
        dest.writeList(name);
    }

    public String getBirthDate() {
        return birthDate;
    }

    public List<MedicareName> getNames() {
        return name;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }
}
