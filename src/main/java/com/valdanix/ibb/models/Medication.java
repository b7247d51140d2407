/*
 * Declares the common medication contract: codes and names, provider and facility NPIs, dates,
 * user-set status strings, and copying between records, on top of the NPI list from Npi.
 */
package com.valdanix.ibb.models;

import com.google.gson.Gson;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

public interface Medication extends Npi
{
    Medication clone(Gson g);

    String getCode();

    String getDateEnded();

    String getEffectiveDate();

    String getFacilityNpi();

    String getHasSideEffects();

    String getHash();

    String getInError();

    String getInUse();

    String getInstructions();

    String getName();

    String getPrivateState();

    String getProviderName();

    String getProviderNpi();

    String getServicedDate();

    String getSideEffects();

    String getSource();

    Api.Standard getStandard();

    Api.ModelType getType();

    /**
     * In MedicareMedication this also copies serviced date, type and hash, which
     * dedupUpdateAnnotatedFields leaves alone.
     */
    void copyAnnotatedFieldsOnlyFrom(Medication medication);

    void dedupUpdateAnnotatedFields(Medication match);

    void setCode(String code);

    void setHasSideEffects(String hasSideEffects);

    void setInError(String inError);

    void setServicedDate(String effectiveDate);

    void setInUse(String inUse);

    void setPrivateState(String privateState);

    void setSideEffects(String sideEffects);

    void setStandard(Api.Standard standard);

    void setType(Api.ModelType type);
}
