/*
 * Declares the contract for drug models: codes and identifiers, display names and details,
 * warnings, a found flag, a hash and the standard, with setters for the values callers may change.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.MedicationWarning;

import java.util.List;

public interface Drug {
    String getACode();
    String getApiType();
    String getCode();
    String getComparableCode();
    String getCvxShortDescription();
    String getDrugDetails();
    String getDrugName();
    List<MedicationWarning> getWarnings();
    Boolean getFound();
    String getHash();
    String getProprietaryName();
    Api.Standard getStandard();
    String getUsDrugName();
    void setApiType(String apiType);
    void setCode(String code);
    void setFound(Boolean found);
    void setHash(String hash);
    void setStandard(Api.Standard standard);
    void setUsDrugName(String usDrugName);
}
