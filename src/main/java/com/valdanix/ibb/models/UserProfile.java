/*
 * Wraps a single profile id so it can travel through Gson and Android Parcels; equality and
 * hashing use only that id.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserProfile implements Parcelable
{

    @Expose
    private String profileId;

    public UserProfile(String profileId)
    {
        this.profileId = profileId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof UserProfile)
        {
            UserProfile p = (UserProfile) o;

            return new EqualsBuilder()
                .append(this.profileId, p.profileId)
                .isEquals();
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder()
            .append(this.profileId)
            .toHashCode();
    }

    //Parcelable implementation
    public UserProfile(Parcel parcel)
    {
        // Reads the one string that writeToParcel writes.
        this.profileId = parcel.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.profileId);
    }

    /**
     * Android uses this typed creator to rebuild profiles, including those held in a parceled
     * list.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>()
    {

        public UserProfile createFromParcel(Parcel parcel)
        {
            return new UserProfile(parcel);
        }

        public UserProfile[] newArray(int size)
        {
            return new UserProfile[size];
        }
    };

    public String getProfileId()
    {
        return profileId;
    }

    public void setProfileId(String profileId)
    {
        this.profileId = profileId;
    }

}
