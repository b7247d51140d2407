/*
 * One name entry, a family name and a list of given names, filled by Gson and passed between
 * Android components as a Parcelable; HpPatient writes its name list with writeList and reads it
 * back with this class's loader.
 */
package com.valdanix.ibb.api.models.hp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class MedicareName implements Parcelable {
    
    @Expose
    private String family;
    @Expose
    private List<String> given; 
    
    /**
     * Parcel constructor.
     * 
     * @param in The parcel
     */
    public MedicareName(Parcel in) {
        // Reads must follow the order of writeToParcel, family first and then the given list, or
        // the values land in the wrong fields.
        family = in.readString();
        // A fresh list is needed because readStringList fills the list it is handed.
        given = new ArrayList<String>();
        in.readStringList(given);
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MedicareName createFromParcel(Parcel in) {
            return new MedicareName(in);
        }

        @Override
        public MedicareName[] newArray(int size) {
            return new MedicareName[size];
        }

    };
    
    /**
     * Returns the family name.
     * 
     * @return The family name
     */
    public String getFamily() {
        return family;
    }
    
    /**
     * Returns the first/middle names.
     * 
     * @return The first/middle names
     */
    public List<String> getGiven() {
        return given;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(family);
        dest.writeStringList(given);
    }

}
