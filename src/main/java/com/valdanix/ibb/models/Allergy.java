/*
 * Declares the allergy record contract: getters and setters for the coded substance, reaction,
 * period, provider and flag strings, plus the NPI list inherited from Npi. It also declares two
 * copy operations: clone, which takes a Gson instance, and copyAnnotatedFieldsOnlyFrom, which
 * takes another Allergy.
 */
package com.valdanix.ibb.models;

import com.google.gson.Gson;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

public interface Allergy extends Npi{
	String getPrivateState();

    BillablePeriod getBillablePeriod();

    String getConditionPresent();

    String getCode();

    Api.Standard getStandard();

    String getSustanceOrDrug();

    String getProviderNpi();

    String getReaction();

    Api.ModelType getType();

    String getSource();

    String getLastEpisode();

    String getInError();

    void setPrivateState(String privateState);

    void setLastEpisode(String lastEpisode);

    void setStandard(Api.Standard standard);

    void setCode(String code);

    void setConditionPresent(String conditionPresent);

    void setBillablePeriod(BillablePeriod billablePeriod);

    void setInError(String inError);

    Allergy clone(Gson gson);

    void copyAnnotatedFieldsOnlyFrom(Allergy allergy);
}
