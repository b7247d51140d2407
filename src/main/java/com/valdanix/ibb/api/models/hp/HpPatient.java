package com.valdanix.ibb.api.models.hp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Patient model that Gson reads and that is passed between Android components as a Parcelable.
 */
public class HpPatient implements Parcelable {
    
    @Expose
    private String gender;
    @Expose
    private String birthDate;
    @Expose
    private List<MedicareName> name;
    
    public HpPatient() {        
    }

    /**
     * Parcel constructor.
     * 
     * @param in The parcel
     */
    public HpPatient(Parcel in) {
        // Reads must follow writeToParcel order: gender, birthDate, then names.
        gender = in.readString();
        birthDate = in.readString();
        // A null name list written to the parcel comes back as an empty list.
        name = new ArrayList();
        in.readList(name, MedicareName.class.getClassLoader());
    }
    
    /**
     * Android finds this field by name when unparcelling, so it must stay a public static field
     * named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public HpPatient createFromParcel(Parcel in) {
            return new HpPatient(in);
        }

        @Override
        public HpPatient[] newArray(int size) {
            return new HpPatient[size];
        }

    };

    /**
     * Returns the date of birth.
     * 
     * @return The date of birth
     */
    public String getBirthDate() {
        return birthDate;
    }
    
    /**
     * Returns the names list.
     * 
     * @return The names list.
     */
    public List<MedicareName> getNames() {
        return name;
    }
    
    /**
     * Set the date of birth.
     * 
     * @param dob The date of birth
     */
    public void setBirthDate(String dob) {
        birthDate = dob;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gender);
        dest.writeString(birthDate);
        dest.writeList(name);
    }

}
