/*
 * Declares the contract for a condition record: code, standard, name and best display text,
 * billing period, facility and provider NPIs, warnings, and private, error and side-effect flags
 * held as strings. Implementations also copy annotated values from another condition, either in
 * full or in place for deduplication, and deep-copy themselves with a caller-supplied Gson.
 */
package com.valdanix.ibb.models;

import com.google.gson.Gson;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionWarning;
import com.valdanix.ibb.api.models.eob.BillablePeriod;

import java.util.ArrayList;

public interface Condition {
    void copyAnnotatedFieldsOnlyFrom(Condition otherCondition);

    // used in dedupping, this update in place, copying the fields that need to persist only
    void dedupUpdateAnnotatedFields(Condition otherCondition);

    Condition clone(Gson gson);

    String getBestText();

    BillablePeriod getBillablePeriod();

    String getCode();

    String getConditionPresent();

    String getFacilityNpi();

    String getHasSideEffects();

    String getHash();

    String getInError();

    String getName();

    String getPrivateState();

    String getProviderNpi();

    Boolean getSelfEntered();

    String getSource();

    Api.Standard getStandard();

    Api.ModelType getType();

    ArrayList<ConditionWarning> getWarnings();

    void setBillablePeriod(BillablePeriod billablePeriod);

    void setCode(String code);

    void setConditionPresent(String conditionPresent);

    void setHasSideEffects(String hasSideEffects);

    void setInError(String inError);

    void setName(String name);

    void setPrivateState(String privateState);

    void setStandard(Api.Standard standard);

    void setType(Api.ModelType type);

    void setWarnings(ArrayList<ConditionWarning> warnings);
}
