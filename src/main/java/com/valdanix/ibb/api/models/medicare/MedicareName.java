/*
 * Person name with a family name and a list of given names, filled by Gson and carried between
 * Android components as a Parcelable.
 */
package com.valdanix.ibb.api.models.medicare;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class MedicareName implements Parcelable {
    @Expose
    private List<String> given;

    @Expose
    private String family;

    public static final Creator CREATOR = new Creator() {
        @Override
        public MedicareName createFromParcel(Parcel parcel) {
            return new MedicareName(parcel);
        }

        @Override
        public MedicareName[] newArray(int size) {
            return new MedicareName[size];
        }
    };

    public MedicareName(Parcel in) {
        // Reads must follow writeToParcel order: family first, then the given list.
        family = in.readString();
        // readStringList fills a list it is given rather than returning one, so an empty list is
        // created first.
        given = new ArrayList<String>();
        in.readStringList(given);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(family);
        out.writeStringList(given);
    }

    public String getFamily() {
        return family;
    }

    public List<String> getGiven() {
        return given;
    }
}
