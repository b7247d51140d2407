/*
 * Holds the userinfo answer for a Medicare account. Gson fills it from JSON, mapping given_name
 * and family_name onto camel-case fields. As a Parcelable it can ride in an intent or bundle,
 * because writeToParcel and the Parcel constructor walk the same six strings in one fixed order.
 */
package com.valdanix.ibb.api.models.medicare;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The CMS Blue Button connect/userinfo answer; patient is the id used in the FHIR requests.
 */
public class MedicareUserInfo implements Parcelable {

    @Expose
    private String sub;
    @Expose
    private String patient;
    @Expose
    private String name;
    @Expose
    @SerializedName("given_name")
    private String givenName;
    @Expose
    @SerializedName("family_name")
    private String familyName;
    @Expose
    private String email;

    public MedicareUserInfo() {
    }

    /**
     * Reads sub, patient, name, givenName, familyName and email in exactly the order writeToParcel
     * wrote them. Changing the order on only one side would shift every later value into the wrong
     * field. Null strings survive as null.
     */
    protected MedicareUserInfo(Parcel in) {
        sub = in.readString();
        patient = in.readString();
        name = in.readString();
        givenName = in.readString();
        familyName = in.readString();
        email = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sub);
        dest.writeString(patient);
        dest.writeString(name);
        dest.writeString(givenName);
        dest.writeString(familyName);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The static CREATOR is required by the Parcelable contract and is used by the framework to
     * rebuild objects. newArray returns an empty array of the requested size.
     */
    public static final Creator<MedicareUserInfo> CREATOR = new Creator<MedicareUserInfo>() {
        @Override
        public MedicareUserInfo createFromParcel(Parcel in) {
            return new MedicareUserInfo(in);
        }

        @Override
        public MedicareUserInfo[] newArray(int size) {
            return new MedicareUserInfo[size];
        }
    };

    public String getSub() { return sub; }
    public String getPatient() { return patient; }
    /**
     * Only patient has a setter, so it is the one value that can change after Gson or unparceling
     * has built the object.
     */
    public void setPatient(String patient) { this.patient = patient; }
    public String getName() { return name; }
    public String getGivenName() { return givenName; }
    public String getFamilyName() { return familyName; }
    public String getEmail() { return email; }
}
