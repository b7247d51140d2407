/*
 * Plain Gson model of a FHIR MedicationOrder-style resource, whose @Expose fields hold the
 * resource type, id, dosage entries, patient, status, date written and a medication reference,
 * with no behavior of its own.
 */
package com.valdanix.ibb.api.models.va_lighthouse;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.fhirdstu2.Dosage;
import com.valdanix.ibb.api.models.fhirdstu2.Patient;
import com.valdanix.ibb.api.models.fhirdstu2.ResourceReference;

import java.util.List;

public class VaLighthouseMedicationOrder {
    @Expose
    public  String resourceType;

    @Expose
    public String id;

    @Expose
    public List<Dosage> dosage;

    @Expose
    public Patient patient;

    @Expose
    public String status;

    @Expose
    private String dateWritten;

    @Expose
    public ResourceReference medicationReference;
}
