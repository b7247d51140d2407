/*
 * One vaccination protocol, with a dose number, a description and the authority Organization.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class VaccinationProtocol {
    @Expose
    public Integer doseRequest;
    @Expose
    public String description;
    @Expose
    public Organization authority;
}
