/*
 * Holds a list of user profiles for Gson and Android Parcels. The getter creates an empty list on
 * demand, so code that reads the list never gets null from it.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class UserProfiles implements Parcelable
{
    @Expose
    private List<UserProfile> userProfiles;

    public UserProfiles(List<UserProfile> userProfiles)
    {
        this.userProfiles = userProfiles;
    }

    public List<UserProfile> getUserProfiles()
    {
        // The new empty list is stored in the field, so items added through the returned list stay
        // in this object.
        if (userProfiles == null) userProfiles = new ArrayList<>();

        return userProfiles;
    }

    public UserProfiles(Parcel parcel)
    {
        // The list is created before readList runs so that readList can fill it; UserProfile's
        // class loader lets the parcel rebuild each element.
        parcel.readList(userProfiles = new ArrayList<>(), UserProfile.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeList writes each profile as a parcelable value, which readList in the Parcel
        // constructor reverses.
        dest.writeList(userProfiles);
    }

    public static final Creator<UserProfiles> CREATOR = new Creator<UserProfiles>()
    {

        public UserProfiles createFromParcel(Parcel parcel)
        {
            return new UserProfiles(parcel);
        }

        public UserProfiles[] newArray(int size)
        {
            return new UserProfiles[size];
        }
    };

    public void setUserProfiles(List<UserProfile> userProfiles)
    {
        this.userProfiles = userProfiles;
    }
}
