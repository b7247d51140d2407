/*
 * Represents one medication entry on top of BaseMedication, adding an RxNorm code, principal and
 * admitting flags, a billing period, quantity, days supply, facility type, a hash and a code
 * system. Identity rests on the hash alone: equals, hashCode and compareTo compare only that
 * field, so two entries with the same hash count as one. The Parcel constructor reads the
 * superclass part first and then these fields, in exactly the order writeToParcel writes them. The
 * copy and dedup methods take a fixed set of inherited annotated fields from another Medication.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HumanaMedication extends BaseMedication implements Medication, Parcelable, Npi, SortableServicedDate, Comparable<HumanaMedication>
{

    public static final Creator CREATOR = new Creator()
    {
        @Override
        public HumanaMedication createFromParcel( Parcel p )
        {
            return new HumanaMedication( p );
        }

        @Override
        public HumanaMedication[] newArray( int size )
        {
            return new HumanaMedication[size];
        }
    };

    /**
     * Adds no NPIs of its own; the whole list comes from BaseMedication.
     */
    @Override
    public List<String> getNpis()
    {
        return super.getNpis();
    }

    @Override
    public void writeToParcel( Parcel parcel, int i )
    {
        // The superclass part goes first so that the Parcel constructor can pass the same parcel
        // to super(p) before reading the fields below.
        super.writeToParcel(parcel, i);

        parcel.writeString(rxNormCode);
        // Booleans are written as single bytes, 1 or 0; a null field is written as 0.
        parcel.writeByte((byte) (Boolean.TRUE.equals(isPrincipal) ? 1 : 0));
        parcel.writeByte((byte) (Boolean.TRUE.equals(isAdmitting) ? 1 : 0));

        // writeValue tags each value with its type, so null quantity or daysSupply survive the
        // round trip. billablePeriod may also be null.
        parcel.writeParcelable(billablePeriod, i);
        parcel.writeValue(quantity);
        parcel.writeValue(daysSupply);
        parcel.writeString( facilityType );
        parcel.writeString(hash);
        parcel.writeString(codeSystem);
    }

    @Expose private String rxNormCode;
    /**
     * These default to false, but setters and JSON input can store null. getAdmitting and
     * getPrincipal map null back to false.
     */
    @Expose private Boolean isPrincipal = false;
    @Expose private Boolean isAdmitting = false;

    @Expose private BillablePeriod billablePeriod;
    @Expose private Double quantity;
    @Expose private Double daysSupply = 0.0D;
    @Expose private String facilityType;
    @Expose private String hash;
    @Expose private String codeSystem;

    /**
     * Only this constructor sets quantity to 0.0. An entry built from a Parcel takes whatever
     * value was written, null included.
     */
    public HumanaMedication()
    {
        super();
        quantity = 0.0D;
    }

    public HumanaMedication( Parcel p )
    {
        super( p );
        rxNormCode = p.readString();
        // Any byte other than 1 reads as false, which matches writeToParcel writing both false and
        // null as 0.
        isPrincipal = p.readByte() == 1;
        isAdmitting = p.readByte() == 1;

        billablePeriod = p.readParcelable( BillablePeriod.class.getClassLoader() );
        quantity = (Double) p.readValue( Double.class.getClassLoader() );
        daysSupply = (Double)p.readValue( Double.class.getClassLoader() );
        facilityType = p.readString();
        hash = p.readString();
        codeSystem = p.readString();

    }

    public Boolean getAdmitting()
    {
        return isAdmitting == null ? false : isAdmitting;
    }

    public Boolean getPrincipal()
    {
        return isPrincipal == null ? false : isPrincipal;
    }

    /**
     * Copies the annotated fields (inUse, privateState, hasSideEffects, inError,
     * servicedDate, type, sideEffects) from the given medication.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Medication newMedication ) {

       // Unlike dedupUpdateAnnotatedFields, this also takes the serviced date and the type. The
       // hash is left alone, so this entry's equality with other entries does not change.
       setInUse(newMedication.getInUse());
       setPrivateState( newMedication.getPrivateState() );
       setHasSideEffects( newMedication.getHasSideEffects() );
       setInError( newMedication.getInError() );
       setServicedDate(newMedication.getServicedDate());
       setType(newMedication.getType());
       setSideEffects( newMedication.getSideEffects() );
    }

    /**
     * Copies the same in-use flag, private state, side-effect fields and error marker as
     * copyAnnotatedFieldsOnlyFrom, but keeps this entry's own serviced date and type.
     */
    @Override
    public void dedupUpdateAnnotatedFields(Medication medication) {
        setInUse(medication.getInUse());
        setPrivateState(medication.getPrivateState());
        setHasSideEffects(medication.getHasSideEffects());
        setInError(medication.getInError());
        setSideEffects(medication.getSideEffects());
    }

    /**
     * Makes a deep copy by a JSON round trip through the supplied Gson, so only the fields that
     * this Gson instance serializes carry over.
     */
    @Override
    public HumanaMedication clone(Gson gson) {
        return gson.fromJson(gson.toJson(this), HumanaMedication.class);
    }

    /**
     * CompareToBuilder orders by hash, placing a null hash before any non-null one. Equal hashes
     * compare as 0, which agrees with equals.
     */
    @Override
    public int compareTo( HumanaMedication medication ) {
        return new CompareToBuilder().append(hash, medication.hash ).toComparison();
    }

    /**
     * Two medications whose hashes are both null are equal, because EqualsBuilder treats a null
     * pair as a match.
     */
    @Override
    public boolean equals( Object o ) {
        if (o instanceof HumanaMedication) {
            HumanaMedication claimMedication = (HumanaMedication) o;
            return new EqualsBuilder()
                    .append(hash, claimMedication.hash )
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(hash).toHashCode();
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

    public String getCodeSystem()
    {
        return codeSystem;
    }

    public Double getDaysSupply()
    {
        return daysSupply;
    }

    /**
     * This type carries no effective date or provider name, so both getters return null.
     */
    @Override
    public String getEffectiveDate() {
        return null;
    }

    public String getFacilityType()
    {
        return facilityType;
    }

    @Override
    public String getHash()
    {
        return hash;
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

    public void setCodeSystem( String codeSystem )
    {
        this.codeSystem = codeSystem;
    }

    public void setDaysSupply( Double daysSupply )
    {
        this.daysSupply = daysSupply;
    }

    public void setFacilityType( String facilityType )
    {
        this.facilityType = facilityType;
    }

    public void setHash( String hash )
    {
        this.hash = hash;
    }

    public void setPrincipal( Boolean principal )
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
