/*
 * Holds one condition record on top of BaseCondition, adding admitting and principal flags,
 * provider and facility NPIs and a self-entered flag, and moves it across Android Parcels and JSON
 * copies. Identity rests on hash alone, so equals and hashCode ignore every other field. After the
 * superclass part, the Parcel constructor must mirror writeToParcel field for field. Two merge
 * methods take user annotations from another Condition. Only copyAnnotatedFieldsOnlyFrom also
 * takes the billing period, type and hash.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TricareCondition extends BaseCondition implements Condition, Parcelable, SortableBillablePeriod {
    /**
     * Boxed with no default; getSelfEntered maps null to false.
     */
    @Expose
    private Boolean selfEntered;
    @Expose
    private String hash;
    @Expose
    private String codeSystem;
    @Expose
    private Boolean isAdmitting = Boolean.FALSE;
    @Expose
    private Boolean isPrincipal = Boolean.FALSE;
    @Expose
    private String providerNpi;
    @Expose
    private String facilityNpi;

    /**
     * Reads in writeToParcel's order: superclass part, codeSystem, the two flag bytes,
     * providerNpi, selfEntered, hash, facilityNpi, then providerNpi again. providerNpi occupies
     * two slots in both methods, and the later read is the value kept.
     */
    public TricareCondition( Parcel in ) {
        super( in );
        codeSystem = in.readString();
        isPrincipal = in.readByte() == 1;
        isAdmitting = in.readByte() == 1;
        providerNpi = in.readString();
        // Read with readValue, so a null selfEntered survives the round trip, unlike the two
        // flags, which come back as plain true or false.
        selfEntered = (Boolean)in.readValue( Boolean.class.getClassLoader() );
        hash = in.readString();
        facilityNpi = in.readString();
        providerNpi = in.readString();
    }

    public TricareCondition(){}

    /**
     * Sets only the identifying parts; every other field keeps its declared default, with both
     * flags false.
     */
    public TricareCondition( String hash, String code, BillablePeriod billablePeriod, Api.Standard standard, Api.ModelType type ){
        this.hash =  hash;
        this.code = code;
        this.billablePeriod = billablePeriod;
        this.standard = standard;
        this.type = type;
    }
    public static final Creator CREATOR = new Creator() {
        @Override
        public TricareCondition createFromParcel( Parcel in ) {
            return new TricareCondition( in );
        }

        @Override
        public TricareCondition[] newArray( int size ) {
            return new TricareCondition[size];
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
        dest.writeByte( (byte)( isPrincipal ? 1 : 0 ) );
        dest.writeByte( (byte)( isAdmitting ? 1 : 0 ) );
        dest.writeString(providerNpi);
        dest.writeValue(selfEntered);
        dest.writeString(hash);
        dest.writeString(facilityNpi);
        dest.writeString(providerNpi);
    }

    public Boolean getAdmitting() {
        return isAdmitting == null
                ? Boolean.FALSE
                : isAdmitting;
    }

    public Boolean getPrincipal() {
        return isPrincipal;
    }

    public void setPrincipal( Boolean principal ) {
        isPrincipal = principal;
    }

    public void setAdmitting( Boolean admitting ) {
        isAdmitting = admitting;
    }

    public String getCodeSystem() {
        return codeSystem;
    }

    public void setCodeSystem( String codeSystem ) {
        this.codeSystem = codeSystem;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public void setHash( String hash ) {
        this.hash = hash;
    }

    @Override
    public String getProviderNpi() {
        return providerNpi;
    }

    public void setProviderNpi( String providerNpi ) {
        this.providerNpi = providerNpi;
    }

    @Override
    public Boolean getSelfEntered() {
        return selfEntered == null
                ? Boolean.FALSE
                : selfEntered;
    }

    public void setSelfEntered( Boolean selfEntered ) {
        this.selfEntered = selfEntered;
    }

    @Override
    public String getFacilityNpi() {
        return facilityNpi;
    }

    public void setFacilityNpi( String facilityNpi ) {
        this.facilityNpi = facilityNpi;
    }

    /**
     * Returns name as the best text, with no fallback when it is null.
     */
    @Override
    public String getBestText() {
        return name;
    }

    @Override
    public boolean equals( Object o ) {
        if (! ( o instanceof TricareCondition )) {
            return false;
        }

        TricareCondition other = (TricareCondition)o;

        return new EqualsBuilder().append( this.hash, other.hash ).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append( this.hash ).toHashCode();
    }

    @Override
    public TricareCondition clone( Gson gson ) {
        return gson.fromJson( gson.toJson( this ), TricareCondition.class );
    }

    /**
     * Because the hash is copied along with the annotations, this record afterwards equals sc
     * whenever sc is a TricareCondition.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom( Condition sc ) {
        setConditionPresent( sc.getConditionPresent() );
        setPrivateState( sc.getPrivateState() );
        setInError( sc.getInError() );
        setBillablePeriod( sc.getBillablePeriod() );
        setType( sc.getType() );
        setHash( sc.getHash() );
    }

    /**
     * Takes only the annotations (condition-present, private state, side-effect flag, error flag).
     * Hash, billing period and type are left alone, so this record's identity does not change.
     */
    @Override
    public void dedupUpdateAnnotatedFields( Condition sc ) {
        setConditionPresent( sc.getConditionPresent() );
        setPrivateState( sc.getPrivateState() );
        setHasSideEffects( sc.getHasSideEffects() );
        setInError(sc.getInError());
    }
}
