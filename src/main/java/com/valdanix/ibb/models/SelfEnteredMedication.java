/*
 * Holds one medication entry with claim, drug-code, supply and billing-period data on top of
 * BaseMedication, and moves it across Android Parcels and JSON copies. Identity rests on hash
 * alone: equals and hashCode compare nothing else, so two entries with the same hash count as the
 * same, including two with no hash. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, with the superclass part first. Both merge methods copy user-set
 * annotations from another Medication, but only copyAnnotatedFieldsOnlyFrom also takes the hash,
 * date and type.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SelfEnteredMedication extends BaseMedication implements Medication, Parcelable, SortableServicedDate, Npi {

    /**
     * Boxed, so a setter may store null; getPrincipal then reports false.
     */
    @Expose
    private Boolean isPrincipal = Boolean.FALSE;
    @Expose
    private Boolean isAdmitting = Boolean.FALSE;
    @Expose
    private String claimNumber;
    @Expose
    private String rxNormCode;
    @Expose
    private String ndcName;
    /**
     * The three counts start at zero rather than null, and they travel through the Parcel with
     * writeValue, so a null set later comes back as null.
     */
    @Expose
    private Double quantity = new Double( 0 );
    @Expose
    private Double daysSupply = new Double( 0 );
    @Expose
    private Double fillNumber = new Double( 0 );
    @Expose
    private BillablePeriod billablePeriod;
    /**
     * Sole input to equals and hashCode, and taken from the source by copyAnnotatedFieldsOnlyFrom.
     */
    @Expose
    protected String hash;

    public SelfEnteredMedication() {
    }

    /**
     * The superclass reads its part first, then these reads follow writeToParcel field for field,
     * so a new field has to be added at the same position in both methods. A flag byte of 1 reads
     * as true and any other value as false.
     */
    public SelfEnteredMedication( Parcel in ) {
        super( in );
        claimNumber = in.readString();
        rxNormCode = in.readString();
        ndcName = in.readString();
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        billablePeriod = in.readParcelable( BillablePeriod.class.getClassLoader() );
        quantity = (Double)in.readValue( Double.class.getClassLoader() );
        daysSupply = (Double)in.readValue( Double.class.getClassLoader() );
        fillNumber = (Double)in.readValue( Double.class.getClassLoader() );
        hash = in.readString();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public SelfEnteredMedication createFromParcel( Parcel in ) {
            return new SelfEnteredMedication( in );
        }

        @Override
        public SelfEnteredMedication[] newArray( int size ) {
            return new SelfEnteredMedication[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the superclass part, then this class's fields in the order the Parcel constructor
     * reads them, with each boolean as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        super.writeToParcel( dest, flags );
        dest.writeString( claimNumber );
        dest.writeString( rxNormCode );
        dest.writeString( ndcName );
        dest.writeByte( (byte)( isPrincipal ? 1 : 0 ) );
        dest.writeByte( (byte)( isAdmitting ? 1 : 0 ) );
        dest.writeParcelable( billablePeriod, flags );
        dest.writeValue( quantity );
        dest.writeValue( daysSupply );
        dest.writeValue( fillNumber );
        dest.writeString( hash );
    }

    /**
     * Null is reported as false, so callers need no null check; getPrincipal below does the same.
     */
    public Boolean getAdmitting() {
        return isAdmitting == null
                ? Boolean.FALSE
                : isAdmitting;
    }

    public Boolean getPrincipal() {
        return isPrincipal == null
                ? Boolean.FALSE
                : isPrincipal;
    }

    /**
     * Carries the user's annotations (in use, private state, side-effect flag, error flag and
     * side-effect list) over from a duplicate. Hash, serviced date and type stay as they are, so
     * this entry's identity does not change.
     */
    @Override
    public void dedupUpdateAnnotatedFields( Medication sm ) {
        setInUse( sm.getInUse() );
        setPrivateState( sm.getPrivateState() );
        setHasSideEffects( sm.getHasSideEffects() );
        setInError(sm.getInError());
        setSideEffects( sm.getSideEffects() );
    }

    /**
     * Takes the same annotations as dedupUpdateAnnotatedFields plus serviced date, type and hash.
     * Because equality is by hash, this entry afterwards equals sm whenever sm is a
     * SelfEnteredMedication.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom( Medication sm ) {
        setInUse( sm.getInUse() );
        setPrivateState( sm.getPrivateState() );
        setHasSideEffects( sm.getHasSideEffects() );
        setInError(sm.getInError());
        setServicedDate(sm.getServicedDate());
        setType(sm.getType());
        setHash(sm.getHash());
        setSideEffects( sm.getSideEffects() );
    }

    /**
     * Copies by serializing to JSON and parsing back with the caller's Gson, so the copy holds
     * only what that Gson writes and reads.
     */
    @Override
    public SelfEnteredMedication clone( Gson gson ) {
        return gson.fromJson( gson.toJson( this ), SelfEnteredMedication.class );
    }

    @Override
    public boolean equals( Object o ) {
        if (! ( o instanceof SelfEnteredMedication )) {
            return false;
        }
        SelfEnteredMedication castOther = (SelfEnteredMedication)o;
        return new EqualsBuilder().append( hash, castOther.hash ).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append( hash ).toHashCode();
    }

    public void setPrincipal( Boolean principal ) {
        isPrincipal = principal;
    }

    public void setAdmitting( Boolean admitting ) {
        isAdmitting = admitting;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber( String claimNumber ) {
        this.claimNumber = claimNumber;
    }

    public String getRxNormCode() {
        return rxNormCode;
    }

    public void setRxNormCode( String rxNormCode ) {
        this.rxNormCode = rxNormCode;
    }

    public BillablePeriod getBillablePeriod() {
        return billablePeriod;
    }

    public void setBillablePeriod( BillablePeriod billablePeriod ) {
        this.billablePeriod = billablePeriod;
    }

    public String getNdcName() {
        return ndcName;
    }

    public void setNdcName( String ndcName ) {
        this.ndcName = ndcName;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity( Double quantity ) {
        this.quantity = quantity;
    }

    public Double getDaysSupply() {
        return daysSupply;
    }

    public void setDaysSupply( Double daysSupply ) {
        this.daysSupply = daysSupply;
    }

    public Double getFillNumber() {
        return fillNumber;
    }

    public void setFillNumber( Double fillNumber ) {
        this.fillNumber = fillNumber;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public void setHash( String hash ) {
        this.hash = hash;
    }

    @Override
    public List<String> getNpis() {
        return super.getNpis();
    }

    /**
     * This class keeps no provider name or effective date of its own, so both getters return null
     * for every instance.
     */
    @Override
    public String getProviderName() {
        return null;
    }

    @Override
    public String getEffectiveDate() {
        return null;
    }
}
