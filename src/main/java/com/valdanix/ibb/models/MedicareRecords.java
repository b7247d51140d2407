/*
 * Bundles the categories of a Medicare record into one object: conditions, visits,
 * hospitalizations, medications, allergies, tests, equipment, immunizations, providers, procedures
 * and more. The object can move through JSON via its exposed fields and between Android components
 * as a Parcelable. The parcel constructor reads the fourteen lists in exactly the order
 * writeToParcel writes them, and that order differs from the field declaration order. Each getter
 * replaces a null list with a new empty one and stores it. Callers can therefore always add to the
 * returned list, and their changes stay in this object.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.HxProcedure;

import java.util.ArrayList;

public class MedicareRecords implements Parcelable {
    /**
     * Lists start empty, but Gson parsing, the setters or a parcel can leave any of them null,
     * which is why reads go through the getters.
     */
    @Expose
    private ArrayList<Condition> conditionsList = new ArrayList<>();
    @Expose
    private ArrayList<Hospitalization> hospitalizationList = new ArrayList<>();
    @Expose
    private ArrayList<OutpatientVisit> outpatientVisitsList = new ArrayList<>();
    @Expose
    private ArrayList<Medication> medicationsList = new ArrayList<>();
    @Expose
    private ArrayList<MedicareAllergy> allergiesList = new ArrayList<>();
    @Expose
    private ArrayList<MedicalEquipment> medicalEquipmentList = new ArrayList<>();
    @Expose
    private ArrayList<DiagnosticTest> diagnosticTestList = new ArrayList<>();
    @Expose
    private ArrayList<ImagingStudy> imagingStudyList = new ArrayList<>();
    @Expose
    private ArrayList<HomeHealthCare> homeHealthCareList = new ArrayList<>();
    /**
     * When Gson maps by field name, this spelling is the JSON key, so renaming the field can stop
     * existing data from loading into it.
     */
    @Expose
    private ArrayList<Immunization> imunizationsList = new ArrayList<>();
    @Expose
    private ArrayList<ErVisit> erVisits = new ArrayList<>();
    @Expose
    private ArrayList<Provider> providers = new ArrayList<>();
    @Expose
    private ArrayList<HxProcedure> procedures = new ArrayList<>();
    /**
     * Has no setter here; callers fill it through getHospitalizationProcedures.
     */
    @Expose
    private ArrayList<HospitalizationProcedures> hospitalizationsProcedureMatches = new ArrayList<>();

    public MedicareRecords() {
    }

    public MedicareRecords(Parcel in) {
        // readArrayList returns null when a null list was written and does not check elements
        // against the field's element type. The class loader only has to find the element classes,
        // so the interface-typed lists take theirs from a Medicare class. Reads must follow
        // writeToParcel exactly, imaging studies first and procedures last.
        imagingStudyList = in.readArrayList(ImagingStudy.class.getClassLoader());
        diagnosticTestList = in.readArrayList(DiagnosticTest.class.getClassLoader());
        medicalEquipmentList = in.readArrayList(MedicalEquipment.class.getClassLoader());
        homeHealthCareList = in.readArrayList(HomeHealthCare.class.getClassLoader());
        outpatientVisitsList = in.readArrayList(OutpatientVisit.class.getClassLoader());
        hospitalizationList = in.readArrayList(Hospitalization.class.getClassLoader());
        conditionsList = in.readArrayList(MedicareCondition.class.getClassLoader());
        hospitalizationsProcedureMatches = in.readArrayList(HospitalizationProcedures.class.getClassLoader());
        medicationsList = in.readArrayList(MedicareMedication.class.getClassLoader());
        allergiesList = in.readArrayList(MedicareAllergy.class.getClassLoader());
        imunizationsList = in.readArrayList(MedicareImmunization.class.getClassLoader());
        erVisits = in.readArrayList(ErVisit.class.getClassLoader());
        providers = in.readArrayList(Provider.class.getClassLoader());
        procedures = in.readArrayList(HxProcedure.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each element by its runtime type, so every element must be a type
        // Parcel can write, such as a Parcelable, or the call throws.
        dest.writeList(imagingStudyList);
        dest.writeList(diagnosticTestList);
        dest.writeList(medicalEquipmentList);
        dest.writeList(homeHealthCareList);
        dest.writeList(outpatientVisitsList);
        dest.writeList(hospitalizationList);
        dest.writeList(conditionsList);
        dest.writeList(hospitalizationsProcedureMatches);
        dest.writeList(medicationsList);
        dest.writeList(allergiesList);
        dest.writeList(imunizationsList);
        dest.writeList(erVisits);
        dest.writeList(providers);
        dest.writeList(procedures);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MedicareRecords createFromParcel(Parcel in) {
            return new MedicareRecords(in);
        }

        @Override
        public MedicareRecords[] newArray(int size) {
            return new MedicareRecords[size];
        }
    };

    /**
     * Stores the given list as is, including null; getOutpatientVisitsList later swaps a null for
     * an empty list.
     */
    public void setOutpatientVisitsList(ArrayList<OutpatientVisit> outpatientVisitsList) {
        this.outpatientVisitsList = outpatientVisitsList;
    }

    public ArrayList<HospitalizationProcedures> getHospitalizationProcedures() {
        if(hospitalizationsProcedureMatches == null){
            hospitalizationsProcedureMatches = new ArrayList<>();
        }
        return hospitalizationsProcedureMatches;
    }

    /**
     * For example, after setProviders(null) this returns a fresh empty list and keeps it, so a
     * second call returns that same list.
     */
    public ArrayList<Provider> getProviders() {
        if(providers == null){
            providers = new ArrayList<>();
        }
        return providers;
    }

    public ArrayList<HxProcedure> getProcedures() {
        if(procedures == null){
            procedures = new ArrayList<>();
        }
        return procedures;
    }

    public void setProviders(ArrayList<Provider> providers) {
        this.providers = providers;
    }

    public ArrayList<Condition> getConditions() {
        if(conditionsList == null){
            conditionsList = new ArrayList<>();
        }
        return conditionsList;
    }

    public ArrayList<ErVisit> getErVisits() {
        if(erVisits==null){
            erVisits = new ArrayList<>();
        }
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

    public ArrayList<Medication> getMedications() {
        if(medicationsList == null){
            medicationsList = new ArrayList<>();
        }
        return medicationsList;
    }

    public ArrayList<Immunization> getImmunizations() {
        if(imunizationsList == null){
            imunizationsList = new ArrayList<>();
        }
        return imunizationsList;
    }

    public ArrayList<DiagnosticTest> getDiagnosticTestList() {
        if(diagnosticTestList==null){
            diagnosticTestList = new ArrayList<>();
        }
        return diagnosticTestList;
    }

    public ArrayList<HomeHealthCare> getHomeHealthCareList() {
        if(homeHealthCareList==null){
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

    public ArrayList<MedicareAllergy> getAllergies() {
        if(allergiesList==null){
            allergiesList = new ArrayList<>();
        }
        return allergiesList;
    }
}
