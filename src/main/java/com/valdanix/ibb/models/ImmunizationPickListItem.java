/*
 * Plain holder for one immunization choice in a pick list: a CVX code, a description, a detailed
 * description and an adult-vaccine string. All four fields are marked for Gson and can be changed
 * after construction.
 */
package com.valdanix.ibb.models;

import com.google.gson.annotations.Expose;

public class ImmunizationPickListItem
{
    @Expose private String cvxCode;
    @Expose private String description;
    @Expose private String ccdVaccineForAdults;
    @Expose private String descriptionDetail;

    /**
     * Arguments arrive as code, description, detail and then the adult-vaccine value, an order
     * unlike the field declarations. Swapping the two trailing strings still compiles but stores
     * each in the wrong field.
     */
    public ImmunizationPickListItem(String cvxCode, String description, String descriptionDetail, String ccdVaccineForAdults )
    {
        this.ccdVaccineForAdults = ccdVaccineForAdults;
        this.cvxCode = cvxCode;
        this.description = description;
        this.descriptionDetail = descriptionDetail;
    }

    public String getCcdVaccineForAdults() {
        return ccdVaccineForAdults;
    }

    public String getCvxCode() {
        return cvxCode;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionDetail() {
        return descriptionDetail;
    }

    public void setCcdVaccineForAdults(String ccdVaccineForAdults) {
        this.ccdVaccineForAdults = ccdVaccineForAdults;
    }

    public void setCvxCode(String cvxCode) {
        this.cvxCode = cvxCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionDetail(String descriptionDetail) {
        this.descriptionDetail = descriptionDetail;
    }
}
