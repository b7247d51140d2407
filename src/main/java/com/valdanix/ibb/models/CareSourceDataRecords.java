/*
 * Groups one care source's records into a separate list for each kind of record, from imaging
 * studies to matched hospitalization procedures, for transfer through Gson and an Android Parcel.
 * Every list starts empty. Each getter replaces a null list with a new empty one and stores it, so
 * callers always get the live list and can add to it. writeToParcel and the Parcel constructor
 * walk the fourteen lists in one fixed order that both must share.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.android.hxservices.public_models.common.AllergyIntolerance;
import com.valdanix.ibb.api.models.HxProcedure;

import java.util.ArrayList;

public class CareSourceDataRecords implements Parcelable {
    /**
     * Initialised empty so a freshly built instance never holds null. A Parcel holding a null
     * list, or a setter given null, can still leave a field null, and the getters repair that.
     */
    @Expose private ArrayList<ImagingStudy> imagingStudyList = new ArrayList<>();
    @Expose private ArrayList<DiagnosticTest> diagnosticTestList = new ArrayList<>();
    @Expose private ArrayList<MedicalEquipment> medicalEquipmentList = new ArrayList<>();
    @Expose private ArrayList<HomeHealthCare> homeHealthCareList = new ArrayList<>();
    @Expose private ArrayList<OutpatientVisit> outpatientVisitsList = new ArrayList<>();
    @Expose private ArrayList<Hospitalization> hospitalizationList = new ArrayList<>();
    @Expose private ArrayList<Condition> conditionsList = new ArrayList<>();
    @Expose private ArrayList<Medication> medicationsList = new ArrayList<>();
    @Expose private ArrayList<AllergyIntolerance> allergiesList = new ArrayList<>();
    @Expose private ArrayList<Immunization> imunizationsList = new ArrayList<>();
    @Expose private ArrayList<ErVisit> erVisits = new ArrayList<>();
    @Expose private ArrayList<Provider> providers = new ArrayList<>();
    @Expose private ArrayList<HxProcedure> procedures = new ArrayList<>();
    @Expose private ArrayList<HospitalizationProcedures> hospitalizationsProcedureMatches = new ArrayList<>();

    public CareSourceDataRecords() {
    }

    /**
     * Reads the lists in the same order writeToParcel writes them, with
     * hospitalizationsProcedureMatches right after conditionsList rather than in field order.
     * Reordering only one side shifts every later list into the wrong field.
     */
    public CareSourceDataRecords(Parcel in) {
        // A list written as null comes back as null here; the lazy getters later replace it with
        // an empty list.
        this.imagingStudyList = in.readArrayList(ImagingStudy.class.getClassLoader());
        this.diagnosticTestList = in.readArrayList(DiagnosticTest.class.getClassLoader());
        this.medicalEquipmentList = in.readArrayList(MedicalEquipment.class.getClassLoader());
        this.homeHealthCareList = in.readArrayList(HomeHealthCare.class.getClassLoader());
        this.outpatientVisitsList = in.readArrayList(OutpatientVisit.class.getClassLoader());
        this.hospitalizationList = in.readArrayList(Hospitalization.class.getClassLoader());
        this.conditionsList = in.readArrayList(HealthPartnersCondition.class.getClassLoader());
        this.hospitalizationsProcedureMatches = in.readArrayList(HospitalizationProcedures.class.getClassLoader());
        this.medicationsList = in.readArrayList(HealthPartnersMedication.class.getClassLoader());
        this.allergiesList = in.readArrayList(HealthPartnersAllergyIntolerance.class.getClassLoader());
        this.imunizationsList = in.readArrayList(HealthPartnersImmunization.class.getClassLoader());
        this.erVisits = in.readArrayList(ErVisit.class.getClassLoader());
        this.providers = in.readArrayList(Provider.class.getClassLoader());
        this.procedures = in.readArrayList(HxProcedure.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the read order of the Parcel constructor exactly. Each list's elements must be
     * values that Parcel.writeList can write, such as Parcelable models, or writing fails at
     * runtime.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.imagingStudyList);
        dest.writeList(this.diagnosticTestList);
        dest.writeList(this.medicalEquipmentList);
        dest.writeList(this.homeHealthCareList);
        dest.writeList(this.outpatientVisitsList);
        dest.writeList(this.hospitalizationList);
        dest.writeList(this.conditionsList);
        dest.writeList(this.hospitalizationsProcedureMatches);
        dest.writeList(this.medicationsList);
        dest.writeList(this.allergiesList);
        dest.writeList(this.imunizationsList);
        dest.writeList(this.erVisits);
        dest.writeList(this.providers);
        dest.writeList(this.procedures);
    }

    /**
     * Lets Android rebuild the record set from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<CareSourceDataRecords> CREATOR = new Parcelable.Creator<CareSourceDataRecords>() {

        @Override
        public CareSourceDataRecords createFromParcel(Parcel source) {
            return new CareSourceDataRecords(source);
        }

        @Override
        public CareSourceDataRecords[] newArray(int size) {
            return new CareSourceDataRecords[size];
        }
    };

    /**
     * Returns the stored list itself, not a copy, so anything the caller adds stays in this object
     * and is later written to a Parcel.
     */
    public ArrayList<HospitalizationProcedures> getHospitalizationProcedures() {
        if(hospitalizationsProcedureMatches == null){
            hospitalizationsProcedureMatches = new ArrayList<>();}
        return hospitalizationsProcedureMatches;
    }

    public ArrayList<Provider> getProviders() {
        if(providers == null){providers = new ArrayList<>();}
        return providers;
    }

    public ArrayList<HxProcedure> getProcedures() {
        if(procedures == null){procedures = new ArrayList<>();}
        return procedures;
    }

    /**
     * Conditions are held through the Condition interface, so the list can mix implementations
     * such as CareSourceCondition.
     */
    public ArrayList<Condition> getConditions() {
        if (conditionsList == null) { conditionsList = new ArrayList<>(); }
        return conditionsList;
    }

    public ArrayList<ErVisit> getErVisits() {
        if(erVisits == null){erVisits = new ArrayList<>();}
        return erVisits;
    }

    public ArrayList<OutpatientVisit> getOutpatientVisitsList() {
        if(outpatientVisitsList == null){
            outpatientVisitsList = new ArrayList<>();
        }
        return outpatientVisitsList;
    }

    public ArrayList<Hospitalization> getHospitalizationList() {
        if(hospitalizationList == null){
            hospitalizationList = new ArrayList<>();
        }
        return hospitalizationList;
    }

    public ArrayList<ImagingStudy> getImagingStudyList() {
        if(imagingStudyList == null){
            imagingStudyList = new ArrayList<>();
        }
        return imagingStudyList;
    }

    /**
     * Follows the same lazy pattern as the other getters: a null list, such as one read back as
     * null from a Parcel, is replaced and stored before it is returned.
     */
    public ArrayList<Medication> getMedications() {
        if (medicationsList == null) {
            medicationsList = new ArrayList<>();
        }
        return medicationsList;
    }

    public ArrayList<Immunization> getImmunizations() {
        if (imunizationsList == null) {
            imunizationsList = new ArrayList<>();
        }
        return imunizationsList;
    }

    public ArrayList<DiagnosticTest> getDiagnosticTestList() {
        if(diagnosticTestList == null){
            diagnosticTestList = new ArrayList<>();
        }
        return diagnosticTestList;
    }

    public ArrayList<HomeHealthCare> getHomeHealthCareList() {
        if(homeHealthCareList == null){
            homeHealthCareList = new ArrayList<>();
        }
        return homeHealthCareList;
    }

    public ArrayList<MedicalEquipment> getMedicalEquipmentList() {
        if(medicalEquipmentList == null){
            medicalEquipmentList = new ArrayList<>();
        }
        return medicalEquipmentList;
    }

    /**
     * Allergies use the AllergyIntolerance type from the hxservices public models rather than a
     * type from this package.
     */
    public ArrayList<AllergyIntolerance> getAllergies() {
        if (allergiesList == null) {
            allergiesList = new ArrayList<>();
        }
        return allergiesList;
    }

    /**
     * Stores the list it is given, not a copy. null is accepted, and getOutpatientVisitsList turns
     * it back into an empty list on the next read.
     */
    public void setOutpatientVisitsList(ArrayList<OutpatientVisit> outpatientVisitsList) {
        this.outpatientVisitsList = outpatientVisitsList;
    }

    /**
     * Stores providerList itself, so later changes made through the caller's reference show up
     * here; a null value is repaired by getProviders.
     */
    public void setProviders(ArrayList<Provider> providerList) {
        this.providers = providerList;
    }

}
