/*
 * Groups one principal diagnosis with a list of other diagnoses and moves both across Android
 * Parcels.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ServiceDiagnosis implements Parcelable {

    @Expose
    private PrincipalDiagnosis principalDiagnosis;
    @Expose
    private List<OtherDiagnosis> otherDiagnosis;

    public ServiceDiagnosis() {
    }

    /**
     * Creates the list on first access so callers can add to it without a null check; the no-arg
     * constructor and setOtherDiagnosis(null) both leave it null until that first access.
     */
    public List<OtherDiagnosis> getOtherDiagnosis() {
        if ( otherDiagnosis == null ) {
            otherDiagnosis = new ArrayList<>();
        }
        return otherDiagnosis;
    }

    /**
     * Reads the principal diagnosis and then the list, in writeToParcel's order. The list is
     * filled into a fresh ArrayList, so an unparceled object never holds a null list.
     */
    public ServiceDiagnosis( Parcel in ) {
        principalDiagnosis = in.readParcelable( PrincipalDiagnosis.class.getClassLoader() );
        otherDiagnosis = new ArrayList<>();
        in.readList( otherDiagnosis, OtherDiagnosis.class.getClassLoader() );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeParcelable( principalDiagnosis, flags );
        dest.writeList( otherDiagnosis );
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ServiceDiagnosis createFromParcel( Parcel parcel ) {
            return new ServiceDiagnosis( parcel );
        }

        @Override
        public ServiceDiagnosis[] newArray( int i ) {
            return new ServiceDiagnosis[i];
        }
    };

    public PrincipalDiagnosis getPrincipalDiagnosis() {
        return principalDiagnosis;
    }

    public void setOtherDiagnosis( List<OtherDiagnosis> otherDiagnosis ) {
        this.otherDiagnosis = otherDiagnosis;
    }

    public void setPrincipalDiagnosis( PrincipalDiagnosis principalDiagnosis ) {
        this.principalDiagnosis = principalDiagnosis;
    }

}
