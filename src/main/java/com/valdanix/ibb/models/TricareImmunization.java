/*
 * Holds one immunization record with CVX and A codes plus vaccine descriptions on top of
 * BaseImmunization, and moves it across Android Parcels and JSON copies. Identity comes from
 * content: code, source, cvxCode, name, and the serviced period's start and end. hash takes no
 * part in it. The Parcel constructor reads the superclass part and then six strings, in the order
 * writeToParcel writes them.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TricareImmunization extends BaseImmunization implements Immunization, Parcelable, SortableServicedPeriod {

    @Expose
    private String cvxCode;
    @Expose
    private String aCode;
    @Expose
    private String hash;
    private String drugDetails;
    private String proprietaryName;
    private String cvxShortDescription;
    private String cvxLongDescription;

    /**
     * Reads the superclass part first, then cvxCode, aCode, drugDetails, proprietaryName and the
     * two CVX descriptions, matching writeToParcel. Any new parceled field needs the same slot in
     * both methods.
     */
    public TricareImmunization( Parcel in ) {
        super( in );
        cvxCode = in.readString();
        aCode = in.readString();
        drugDetails = in.readString();
        proprietaryName = in.readString();
        cvxShortDescription = in.readString();
        cvxLongDescription = in.readString();
    }

    public TricareImmunization(){}

    public static final Creator CREATOR = new Creator() {
        @Override
        public TricareImmunization createFromParcel( Parcel in ) {
            return new TricareImmunization( in );
        }

        @Override
        public TricareImmunization[] newArray( int size ) {
            return new TricareImmunization[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        super.writeToParcel( dest, flags );
        dest.writeString( cvxCode );
        dest.writeString( aCode );
        dest.writeString( drugDetails );
        dest.writeString( proprietaryName );
        dest.writeString( cvxShortDescription );
        dest.writeString( cvxLongDescription );
    }

    @Override
    public boolean equals(Object o) {
        if (!( o instanceof TricareImmunization )) {
            return false;
        }

        TricareImmunization other = (TricareImmunization)o;

        // servicedPeriod is read through the getter, so a missing one compares as the
        // placeholder.
        return new EqualsBuilder().append( this.code, other.code )
                .append( this.source, other.source)
                .append( this.cvxCode, other.cvxCode)
                .append( this.name, other.name)
                // Test ServicePeriod contents to be certain it is the same immunization
                .append( getServicedPeriod().start, other.getServicedPeriod().start)
                .append( getServicedPeriod().end, other.getServicedPeriod().end)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Same fields as equals, so equal immunizations hash alike; servicedPeriod also comes
        // from the getter.
        return new HashCodeBuilder()
                .append( this.code )
                .append( this.name )
                .append( this.source )
                .append( this.cvxCode )
                .append( getServicedPeriod().start )
                .append( getServicedPeriod().end )
                .toHashCode();
    }

    /**
     * Copies the side-effect flag, private state, error flag and serviced period. The serviced
     * period feeds equals and hashCode, so changing it on an immunization held in a HashSet or
     * used as a map key leaves it filed under its old hash.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom( Immunization si ) {
        setHasSideEffects( si.getHasSideEffects() );
        setPrivateState( si.getPrivateState() );
        setInError( si.getInError() );
        setServicedPeriod( si.getServicedPeriod() );
    }

    /**
     * Deep copy made by a JSON round trip through the caller's Gson; whatever that Gson skips
     * comes back as the no-arg constructor leaves it.
     */
    @Override
    public TricareImmunization clone( Gson gson ) {
        return gson.fromJson( gson.toJson( this ), TricareImmunization.class );
    }

    public String getCvxCode() {
        return cvxCode;
    }

    public void setCvxCode( String cvxCode ) {
        this.cvxCode = cvxCode;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public void setHash( String hash ) {
        this.hash = hash;
    }

    @Override
    public String getACode() {
        return aCode;
    }

    @Override
    public void setAcode( String aCode ) {
        this.aCode = aCode;

    }

    /**
     * The A-code long description is stored in drugDetails, and the vaccine name in
     * proprietaryName below; those are the fields the Parcel carries.
     */
    @Override
    public void setAcodeLongDescription( String drugDetails ) {
        this.drugDetails = drugDetails;
    }

    @Override
    public void setAcodeVaccineName( String proprietaryName ) {
        this.proprietaryName = proprietaryName;
    }

    @Override
    public void setCvxShortDescription( String cvxShortDescription ) {
        this.cvxShortDescription = cvxShortDescription;
    }

    @Override
    public void setCvxLongDescription( String cvxLongDescription ) {
        this.cvxLongDescription = cvxLongDescription;
    }

    public String getCvxLongDescription(){
        return cvxLongDescription;
    }

    /**
     * Writes the inherited providerNpi field.
     */
    @Override
    public void setProviderNpi( String providerNpi ) {
        this.providerNpi = providerNpi;
    }
}
