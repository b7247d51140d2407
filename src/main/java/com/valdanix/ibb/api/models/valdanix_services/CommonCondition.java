/*
 * Declares what a condition model offers: code, standard, warnings, found flag and display name,
 * with setters for code, name and standard.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionWarning;

import java.util.List;

public interface CommonCondition {
    public String getCode();
    Api.Standard getStandard();
    List<ConditionWarning> getWarnings();
    Boolean getFound();
    String getName();
    void setCode(String code);
    void setName(String name);
    void setStandard(Api.Standard standard);
}
