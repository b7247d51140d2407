/*
 * Holds every kind of record fetched for one patient in a single object: the VA record sets, an
 * annotated copy of them, the patient profile, several FHIR DSTU2 record lists, an API error and
 * parsed XML. Each getter for a private field builds an empty instance on its first call and
 * stores it, so callers can add to the returned collection and the additions stay in the wrapper.
 * Setters replace the stored reference outright. Passing null to a setter is allowed: the next
 * getter call then creates a fresh empty value. No call order is required.
 */
package com.valdanix.ibb.api.models.va_lighthouse;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.fhirdstu2.AllergyIntoleranceRecord;
import com.valdanix.ibb.api.models.fhirdstu2.ConditionRecord;
import com.valdanix.ibb.api.models.fhirdstu2.DiagnosticReportBundle;
import com.valdanix.ibb.api.models.fhirdstu2.ImmunizationRecommendationRecord;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationOrderRestPagingData;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationStatementRestPagingData;
import com.valdanix.ibb.api.models.fhirdstu2.ObservationBundle;
import com.valdanix.ibb.api.models.fhirdstu2.PatientProfile;
import com.valdanix.ibb.xmlparser.XmlData;

import java.util.ArrayList;
import java.util.List;

/*
Single data wrapper used to pass VA records, FHIR records, patient info, and raw XML data.
Getters create empty values on first access instead of returning null.
*/
public class VaLighthouseDataWrapper{

    @Expose
    private VaLighthouseDataRecords records;

    @Expose
    private VaLighthouseDataRecords annotatedRecords;

    @Expose
    private PatientProfile patientProfile;

    private List<ImmunizationRecommendationRecord> immunizationRecommendationRecords;

    private List<AllergyIntoleranceRecord>  allergyIntoleranceRecords;
    private List<ObservationBundle> observationBundle;
    private List<DiagnosticReportBundle> diagnosticReportBundle;
    private List<MedicationStatementRestPagingData> medicationStatementRestPagingData;
    private List<MedicationOrderRestPagingData> medicationOrderRestPagingData;
    private List<ConditionRecord> conditionRecords;
    
    /**
     * Public and never filled in by a getter, so unlike the private fields it stays null until a
     * caller assigns it; readers must check for null.
     */
    public ApiError apiError;



    /**
     * Like apiError, this field is not created lazily and may be null.
     */
    public XmlData xmlData;

    /**
     * Returns the stored instance itself, not a copy, so changes made through it are seen by every
     * later caller.
     */
    public VaLighthouseDataRecords getRecords(){
        if(records == null){
            records = new VaLighthouseDataRecords();
        }
        return records; }

    public List<ConditionRecord> getConditionRecords() {
        if(conditionRecords == null){
            conditionRecords = new ArrayList<>();
        }
        return conditionRecords;
    }

    public List<MedicationStatementRestPagingData> getMedicationStatementRestPagingData() {
        if(medicationStatementRestPagingData == null){
            medicationStatementRestPagingData = new ArrayList<>();
        }
        return medicationStatementRestPagingData;
    }

    public List<MedicationOrderRestPagingData> getMedicationOrderRestPagingData() {
        if(medicationOrderRestPagingData == null){
            medicationOrderRestPagingData = new ArrayList<>();
        }
        return medicationOrderRestPagingData;
    }

    /**
     * Backs the patientProfile field, and setUserInfo is its setter. The placeholder profile
     * passes null for every constructor argument except one empty list, so code reading a fresh
     * profile must tolerate null values.
     */
    public PatientProfile getUserInfo(){
        if(patientProfile == null){
            patientProfile = new PatientProfile(null,null, new ArrayList<>(), null,null);
        }
        return patientProfile; }

    /**
     * Kept separate from records; nothing in this class keeps the two in step, so that is left to
     * the caller.
     */
    public VaLighthouseDataRecords getAnnotatedRecords() {
        if(annotatedRecords == null){
            annotatedRecords = new VaLighthouseDataRecords();
        }
        return annotatedRecords;
    }



    public List<ImmunizationRecommendationRecord> getImmunizationRecommendationRecords(){
        if(immunizationRecommendationRecords == null){
            immunizationRecommendationRecords = new ArrayList<>();
        }
        return immunizationRecommendationRecords;
    }
    public List<AllergyIntoleranceRecord> getAllergyIntoleranceRecords(){
        if(allergyIntoleranceRecords == null){
            allergyIntoleranceRecords = new ArrayList<>();
        }
        return allergyIntoleranceRecords;
    }

    public List<ObservationBundle> getObservationBundle(){
        if(observationBundle == null){
            observationBundle = new ArrayList<>();
        }
        return observationBundle;
    }
    public List<DiagnosticReportBundle> getDiagnosticReportBundle(){
        if(diagnosticReportBundle == null){
            diagnosticReportBundle = new ArrayList<>();
        }
        return diagnosticReportBundle;
    }
    /**
     * Setters store the caller's list itself, so later edits the caller makes to that list show up
     * here too.
     */
    public void setAllergyIntoleranceRecords(List<AllergyIntoleranceRecord> allergyIntoleranceRecords){
        this.allergyIntoleranceRecords = allergyIntoleranceRecords;
    }
    public void setAnnotatedRecords(VaLighthouseDataRecords annotatedRecords) {
        this.annotatedRecords = annotatedRecords;
    }
    public void setConditionRecords(List<ConditionRecord> conditionRecords) {
        this.conditionRecords = conditionRecords;
    }
    public void setDiagnosticReportBundle(List<DiagnosticReportBundle> diagnosticReportBundle) {
        this.diagnosticReportBundle = diagnosticReportBundle;
    }

    public void setImmunizationRecommendationRecords(List<ImmunizationRecommendationRecord> immunizationRecommendationRecords){
        this.immunizationRecommendationRecords = immunizationRecommendationRecords;
    }
    /**
     * Sets the field read by getMedicationOrderRestPagingData, even though the two names differ.
     */
    public void setMedicationOrderPagerData(List<MedicationOrderRestPagingData> medicationOrderRestPagingData) {
        this.medicationOrderRestPagingData = medicationOrderRestPagingData;
    }
    public void setMedicationStatementPagerData(List<MedicationStatementRestPagingData> medicationStatementRestPagingData) {
        this.medicationStatementRestPagingData = medicationStatementRestPagingData;
    }
    public void setObservationBundle(List<ObservationBundle> observationBundle){
        this.observationBundle = observationBundle;
    }
    public void setUserInfo(PatientProfile patientProfile) {
        this.patientProfile = patientProfile;
    }
}
