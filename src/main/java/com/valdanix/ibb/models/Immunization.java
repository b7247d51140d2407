/*
 * Declares what an immunization record offers: name, codes with CVX and acode descriptions,
 * provider and facility NPIs (plus the Npi list it extends), a serviced period, private state,
 * error marker, side effects, reaction, source, hash, model type, code system and standard.
 * Callers can use these methods to copy annotations or clone a record without knowing its concrete
 * class.
 */
package com.valdanix.ibb.models;

import com.google.gson.Gson;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

public interface Immunization extends Npi
{
    /**
     * The argument is typed as the interface, so it may be a different concrete class from the
     * receiver.
     */
    void copyAnnotatedFieldsOnlyFrom( Immunization immunization );
    Immunization clone( Gson gson );
    ServicedPeriod getServicedPeriod();
    String getName();
    void setName( String name );
    String getACode();
    String getCode();
    void setCode( String code );
    void setAcode( String acode );
    void setCvxLongDescription( String cvxLongDescription );
    void setCvxShortDescription( String cvxShortDescription );
    void setAcodeLongDescription( String acodeLongDescription );
    void setAcodeVaccineName( String acodeVaccineName );

    String getFacilityNpi();
    String getProviderNpi();

    String getPrivateState();
    void setPrivateState( String privateState );

    void setInError( String inError );

    String getHasSideEffects();
    void setHasSideEffects( String hasEffects );

    String getReaction();
    void setReaction( String reaction );

    String getSource();
    String getHash();
    Api.ModelType getType();

    String getInError();
    String getCodeSystem();

    void setServicedPeriod( ServicedPeriod servicedPeriod );


    Api.Standard getStandard();

    void setStandard( Api.Standard standard );

}
