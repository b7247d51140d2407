/*
 * Represents an immunization recorded as a medication entry on top of BaseMedication. It adds a
 * billing period, claim number, RxNorm code, NDC name, quantity, days supply, fill number,
 * principal and admitting flags, and a hash. The hash alone decides equals and hashCode, so
 * entries with the same hash collapse into one in hash-based collections. Parceling writes the
 * BaseMedication part first, then these fields in the order the Parcel constructor reads them.
 * copyAnnotatedFieldsOnlyFrom also takes the serviced date, type and hash from the other
 * Medication; dedupUpdateAnnotatedFields does not.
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

public class ImmunizationMedication extends BaseMedication implements Medication, Parcelable, SortableServicedDate, Npi
{

    public static final Creator CREATOR = new Creator()
    {
        @Override
        public ImmunizationMedication createFromParcel( Parcel p )
        {
            return new ImmunizationMedication(p);
        }
        @Override
        public ImmunizationMedication[] newArray( int size )
        {
            return new ImmunizationMedication[size];
        }
    };


    @Expose private BillablePeriod billablePeriod;
    @Expose private String claimNumber;
    @Expose private String rxNormCode;
    @Expose private String ndcName;
    /**
     * The three Double counters start at zero. The Parcel constructor sets them to whatever was
     * written, which may be null.
     */
    @Expose private Double quantity = new Double( 0 );
    @Expose private Double daysSupply = new Double( 0 );
    @Expose private Double fillNumber = new Double( 0 );
    /**
     * Protected rather than private. This is the only field that equals and hashCode look at.
     */
    @Expose protected String hash;
    @Expose private Boolean isPrincipal = false;
    @Expose private Boolean isAdmitting = false;

    public ImmunizationMedication(){}

    public ImmunizationMedication( Parcel p )
    {
        super( p );

        // The order here must match writeToParcel after the superclass part. Reordering either
        // side misreads every field after the change.
        claimNumber = p.readString();

        rxNormCode = p.readString();
        ndcName = p.readString();
        // Any byte other than 1 becomes false.
        isPrincipal = p.readByte() == 1;
        isAdmitting = p.readByte() == 1;
        billablePeriod = p.readParcelable( BillablePeriod.class.getClassLoader() );

        quantity = (Double) p.readValue( Double.class.getClassLoader() );
        daysSupply = (Double) p.readValue( Double.class.getClassLoader() );
        fillNumber = (Double) p.readValue( Double.class.getClassLoader() );
        hash = p.readString();
    }


    @Override
    public void writeToParcel( Parcel p, int i )
    {
        super.writeToParcel( p, i );

        p.writeString( claimNumber );

        p.writeString( rxNormCode );
        p.writeString( ndcName );

        // The Boolean fields are unboxed here, so they must be non-null when parceling. The field
        // defaults start them as false.
        p.writeByte( (byte) (isPrincipal ? 1 : 0) );
        p.writeByte( (byte) (isAdmitting ? 1 : 0) );
        p.writeParcelable( billablePeriod, i );
        // writeValue tags each Double, so a null value reads back as null.
        p.writeValue( quantity );
        p.writeValue( daysSupply );
        p.writeValue( fillNumber );
        p.writeString( hash );
    }

    public Boolean getAdmitting()
    {
        return isAdmitting == null ? false : isAdmitting;
    }

    public Boolean getPrincipal()
    {
        return isPrincipal == null ? false : isPrincipal;
    }

    @Override public void dedupUpdateAnnotatedFields( Medication medication )
    {
        setInUse(medication.getInUse());
        setPrivateState( medication.getPrivateState() );
        setHasSideEffects( medication.getHasSideEffects() );
        setInError( medication.getInError() );
        setSideEffects( medication.getSideEffects() );
    }

    /**
     * This also copies the hash, so afterwards this entry equals the source and hashes alike. An
     * entry already stored in a hash-based set would still sit under its old hash.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Medication newMedication ) {

        setInUse(newMedication.getInUse());
        setPrivateState( newMedication.getPrivateState() );
        setHasSideEffects( newMedication.getHasSideEffects() );
        setInError( newMedication.getInError() );
        setServicedDate(newMedication.getServicedDate());
        setType(newMedication.getType());
        setHash( newMedication.getHash() );
        setSideEffects( newMedication.getSideEffects() );
    }

    /**
     * Copies by a JSON round trip through the given Gson, so only what that instance serializes
     * survives.
     */
    @Override
    public ImmunizationMedication clone( Gson gson )
    {
        return gson.fromJson(gson.toJson(this), ImmunizationMedication.class);
    }

    /**
     * Two entries whose hashes are both null count as equal.
     */
    @Override
    public boolean equals( Object o )
    {
        if (o instanceof ImmunizationMedication) {
            ImmunizationMedication immunizationMedication = (ImmunizationMedication) o;
            return new EqualsBuilder()
                    .append(hash, immunizationMedication.hash)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(hash).toHashCode();
    }

    /**
     * NPIs come only from BaseMedication.
     */
    @Override public List<String> getNpis()
    {
        return super.getNpis();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public BillablePeriod getBillablePeriod()
    {
        return billablePeriod;
    }

    public String getClaimNumber()
    {
        return claimNumber;
    }

    public Double getDaysSupply()
    {
        return daysSupply;
    }

    /**
     * This type has no effective date or provider name, so both getters return null.
     */
    @Override
    public String getEffectiveDate() {
        return null;
    }

    public Double getFillNumber()
    {
        return fillNumber;
    }

    @Override
    public String getHash()
    {
        return hash;
    }

    public String getNdcName()
    {
        return ndcName;
    }

    @Override
    public String getProviderName() {
        return null;
    }

    public Double getQuantity()
    {
        return quantity;
    }

    public String getRxNormCode()
    {
        return rxNormCode;
    }

    public void setAdmitting( Boolean admitting )
    {
        isAdmitting = admitting;
    }

    public void setBillablePeriod( BillablePeriod billablePeriod )
    {
        this.billablePeriod = billablePeriod;
    }

    public void setClaimNumber( String claimNumber )
    {
        this.claimNumber = claimNumber;
    }

    public void setDaysSupply( Double daysSupply )
    {
        this.daysSupply = daysSupply;
    }

    public void setFillNumber( Double fillNumber )
    {
        this.fillNumber = fillNumber;
    }

    public void setHash( String hash )
    {
        this.hash = hash;
    }

    public void setNdcName( String ndcName )
    {
        this.ndcName = ndcName;
    }

    public void setPrincipal(Boolean principal)
    {
        isPrincipal = principal;
    }

    public void setQuantity( Double quantity )
    {
        this.quantity = quantity;
    }

    public void setRxNormCode( String rxNormCode )
    {
        this.rxNormCode = rxNormCode;
    }

}
