/*
 * Holds one allergy record with a code system and hash on top of BaseAllergy, and moves it across
 * Android Parcels and JSON copies. Identity comes from clinical content rather than the hash:
 * code, source, substance or drug, code system, and the billing period's start and end. hash is
 * stored and parceled but takes no part in equals or hashCode.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TricareAllergy extends BaseAllergy implements Allergy, Parcelable, SortableBillablePeriod {

    @Expose
    private String codeSystem;
    @Expose
    private String hash;

    public TricareAllergy() {
    }

    /**
     * The superclass part comes first, then codeSystem and hash, in the same order writeToParcel
     * writes them.
     */
    public TricareAllergy( Parcel in ) {
        super( in );
        codeSystem = in.readString();
        hash = in.readString();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TricareAllergy createFromParcel( Parcel in ) {
            return new TricareAllergy( in );
        }

        @Override
        public TricareAllergy[] newArray( int size ) {
            return new TricareAllergy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        super.writeToParcel( dest, flags );
        dest.writeString( codeSystem );
        dest.writeString( hash );
    }

    @Override
    public boolean equals( Object o ) {
        if (! ( o instanceof TricareAllergy )) {
            return false;
        }

        TricareAllergy other = (TricareAllergy)o;

        // billablePeriod is read through the getter, so a missing one compares as the
        // placeholder.
        return new EqualsBuilder()
                .append( this.code, other.code)
                .append( this.source, other.source)
                .append( this.substanceOrDrug, other.substanceOrDrug)
                .append( this.codeSystem, other.codeSystem)
                // Test BillablePeriod contents to be certain it is the same allergy
                .append( getBillablePeriod().start, other.getBillablePeriod().start)
                .append( this.codeSystem, other.codeSystem)
                .append( getBillablePeriod().end, other.getBillablePeriod().end)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so equal allergies hash alike; billablePeriod also comes
        // from the getter.
        return new HashCodeBuilder()
                .append( this.code )
                .append( this.substanceOrDrug )
                .append( this.source )
                .append( getBillablePeriod().start )
                .append( getBillablePeriod().end )
                .append( this.codeSystem )
                .toHashCode();
    }

    /**
     * Copies the condition-present flag, private state, error flag and billing period. The billing
     * period feeds equals and hashCode, so calling this on an allergy held in a HashSet or used as
     * a map key leaves it filed under its old hash.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom( Allergy sa ) {
        setConditionPresent( sa.getConditionPresent() );
        setPrivateState( sa.getPrivateState() );
        setInError( sa.getInError() );
        setBillablePeriod( sa.getBillablePeriod() );
    }

    /**
     * Deep copy made by a JSON round trip through the caller's Gson, so only what that Gson
     * serializes is carried over.
     */
    @Override
    public TricareAllergy clone( Gson gson ) {
        return gson.fromJson( gson.toJson( this ), TricareAllergy.class );
    }

    public String getCodeSystem() {
        return codeSystem;
    }

    public void setCodeSystem( String codeSystem ) {
        this.codeSystem = codeSystem;
    }

    public String getHash() {
        return hash;
    }

    public void setHash( String hash ) {
        this.hash = hash;
    }
}
