/*
 * Ties one provider NPI to the ER visit services billed under it and to that provider's diagnoses,
 * and moves them across Android Parcels. Identity rests on the NPI alone. In a set or map keyed by
 * ServiceProvider, all entries with the same NPI therefore collapse into one, whatever their
 * services or diagnoses.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ServiceProvider implements Parcelable {
    @Expose
    private String providerNpi;
    @Expose
    private List<ErVisitService> erVisitServices;
    @Expose
    private ServiceDiagnosis serviceDiagnosis;

    public ServiceProvider() {
    }

    public ServiceProvider( String providerNpi){
        this.providerNpi = providerNpi;
    }

    /**
     * Creates the list on first use so callers can append services without a null check.
     */
    public List<ErVisitService> getErVisitServices() {
        if ( erVisitServices == null ) {
            erVisitServices = new ArrayList<>();
        }
        return erVisitServices;
    }

    /**
     * Reads in the order writeToParcel writes: NPI, services list, diagnosis. The list is filled
     * into a fresh ArrayList, so it is never null after unparceling.
     */
    public ServiceProvider( Parcel in ) {
        providerNpi = in.readString();
        erVisitServices = new ArrayList<>();
        in.readList( erVisitServices, ErVisitService.class.getClassLoader() );
        serviceDiagnosis = in.readParcelable( ServiceDiagnosis.class.getClassLoader() );
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( providerNpi );
        dest.writeList( erVisitServices );
        dest.writeParcelable( serviceDiagnosis, flags );
    }

    /**
     * Only providerNpi is compared, and two providers with null NPIs are equal. hashCode uses the
     * same single field, so equal objects hash alike.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ServiceProvider)) {
            return false;
        }
        ServiceProvider o1 = (ServiceProvider) o;
        return new EqualsBuilder().append(providerNpi, o1.providerNpi).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(providerNpi)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ServiceProvider createFromParcel( Parcel parcel ) {
            return new ServiceProvider( parcel );
        }

        @Override
        public ServiceProvider[] newArray( int i ) {
            return new ServiceProvider[i];
        }
    };

    public String getProviderNpi() {
        return providerNpi;
    }

    public ServiceDiagnosis getServiceDiagnosis() {
        return serviceDiagnosis;
    }

    public void setErVisitServices( List<ErVisitService> erVisitServices ) {
        this.erVisitServices = erVisitServices;
    }

    public void setProviderNpi( String providerNpi ) {
        this.providerNpi = providerNpi;
    }

    public void setServiceDiagnosis( ServiceDiagnosis serviceDiagnosis ) {
        this.serviceDiagnosis = serviceDiagnosis;
    }
}
