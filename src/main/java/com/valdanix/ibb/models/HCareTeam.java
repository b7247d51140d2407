/*
 * Holds one care-team member's identifier, first and last name, credentials and phone number as
 * plain strings. Getters and setters give access to each field, and Parcel support lets a member
 * move between Android components.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class HCareTeam implements Parcelable {
    /**
     * Android calls this creator to rebuild a member from a Parcel, passing it to the Parcel
     * constructor.
     */
    @SuppressWarnings("WeakerAccess")
    public static final Creator CREATOR = new Creator() {
        @Override
        public HCareTeam createFromParcel(Parcel in) {
            return new HCareTeam(in);
        }

        @Override
        public HCareTeam[] newArray(int size) {
            return new HCareTeam[size];
        }
    };

    @Expose
    private String identifier;

    @Expose
    private String firstName;

    @Expose
    private String lastName;

    @Expose
    private String credentials;

    @Expose
    private String phoneNumber;

    /**
     * Reads the five strings in the order writeToParcel writes them: identifier, first name, last
     * name, credentials, phone number. A new field must go at the same position in both methods,
     * or every field after it is read into the wrong place.
     */
    public HCareTeam(Parcel in) {
        identifier = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        credentials = in.readString();
        phoneNumber = in.readString();
    }

    public HCareTeam() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(credentials);
        dest.writeString(phoneNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCredentials() {
        return credentials;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
