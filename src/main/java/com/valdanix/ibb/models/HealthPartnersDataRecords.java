/*
 * Groups the record lists of one data set by category, for passing through a Parcel or serializing
 * with Gson. Each list starts empty, and most getters replace a null list with a new empty one
 * before returning it. A setter, JSON input or a parcel read can leave a field null. Getters
 * return the live list, so callers fill or change the records through them. Only providers and
 * outpatient visits have setters. writeToParcel and the Parcel constructor must handle the lists
 * in the same fixed order, which differs from the order the fields are declared in.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.HxProcedure;

import java.util.ArrayList;

public class HealthPartnersDataRecords implements Parcelable {

	@Expose
	private ArrayList<ImagingStudy> imagingStudyList = new ArrayList<>();

	@Expose
	private ArrayList<DiagnosticTest> diagnosticTestList = new ArrayList<>();

	@Expose
	private ArrayList<MedicalEquipment> medicalEquipmentList = new ArrayList<>();

	@Expose
	private ArrayList<HomeHealthCare> homeHealthCareList = new ArrayList<>();

	@Expose
	private ArrayList<OutpatientVisit> outpatientVisitsList = new ArrayList<>();

	@Expose
	private ArrayList<Hospitalization> hospitalizationList = new ArrayList<>();

	@Expose
	private ArrayList<Condition> conditionsList = new ArrayList<>();

	@Expose
	private ArrayList<Medication> medicationsList = new ArrayList<>();

	@Expose
	private ArrayList<HealthPartnersAllergyIntolerance> allergiesList = new ArrayList<>();

	@Expose
	private ArrayList<Immunization> imunizationsList = new ArrayList<>();

	@Expose
	private ArrayList<ErVisit> erVisits = new ArrayList<>();

	@Expose
	private ArrayList<Provider> providers = new ArrayList<>();

	@Expose
	private ArrayList<HxProcedure> procedures = new ArrayList<>();

	@Expose
	private ArrayList<HospitalizationProcedures> hospitalizationsProcedureMatches = new ArrayList<>();

	public HealthPartnersDataRecords() {

	}

	/**
	 * Exposes hospitalizationsProcedureMatches under a shorter name; like the others, it repairs a
	 * null field before returning it.
	 */
	public ArrayList<HospitalizationProcedures> getHospitalizationProcedures() {
		if (null == hospitalizationsProcedureMatches) {
			hospitalizationsProcedureMatches = new ArrayList<>();
		}
		return hospitalizationsProcedureMatches;
	}

	public ArrayList<Provider> getProviders() {
		if (null == providers) {
			providers = new ArrayList<>();
		}
		return providers;
	}

	public ArrayList<HxProcedure> getProcedures() {
		if (null == procedures) {
			procedures = new ArrayList<>();
		}
		return procedures;
	}

	public ArrayList<Condition> getConditions() {

		if (conditionsList == null) {
			conditionsList = new ArrayList<>();
		}

		return conditionsList;
	}

	public ArrayList<ErVisit> getErVisits() {
		if (null == erVisits) {
			erVisits = new ArrayList<>();
		}
		return erVisits;
	}

	public ArrayList<OutpatientVisit> getOutpatientVisitsList() {

		if (outpatientVisitsList == null) {
			outpatientVisitsList = new ArrayList<>();
		}

		return outpatientVisitsList;
	}

	public ArrayList<Hospitalization> getHospitalizationList() {

		if (hospitalizationList == null) {
			hospitalizationList = new ArrayList<>();
		}

		return hospitalizationList;
	}

	/**
	 * The read order here must mirror writeToParcel exactly: conditions, then the procedure
	 * matches, then medications, which is not the declaration order.
	 */
	public HealthPartnersDataRecords(Parcel in) {
		// The class loader only helps locate element classes; each element's class is recorded in
		// the parcel by writeList.
		this.imagingStudyList = in.readArrayList(ImagingStudy.class.getClassLoader());
		this.diagnosticTestList = in.readArrayList(DiagnosticTest.class.getClassLoader());
		this.medicalEquipmentList = in.readArrayList(MedicalEquipment.class.getClassLoader());
		this.homeHealthCareList = in.readArrayList(HomeHealthCare.class.getClassLoader());
		this.outpatientVisitsList = in.readArrayList(OutpatientVisit.class.getClassLoader());
		this.hospitalizationList = in.readArrayList(Hospitalization.class.getClassLoader());
		// The condition list is typed on the interface but read with the loader of the concrete
		// HealthPartnersCondition class, and medications and immunizations likewise use their
		// HealthPartners classes.
		this.conditionsList = in.readArrayList(HealthPartnersCondition.class.getClassLoader());
		this.hospitalizationsProcedureMatches = in.readArrayList(HospitalizationProcedures.class.getClassLoader());
		this.medicationsList = in.readArrayList(HealthPartnersMedication.class.getClassLoader());
		this.allergiesList = in.readArrayList(HealthPartnersAllergyIntolerance.class.getClassLoader());
		this.imunizationsList = in.readArrayList(HealthPartnersImmunization.class.getClassLoader());
		this.erVisits = in.readArrayList(ErVisit.class.getClassLoader());
		this.providers = in.readArrayList(Provider.class.getClassLoader());
		this.procedures = in.readArrayList(HxProcedure.class.getClassLoader());
	}

	public ArrayList<ImagingStudy> getImagingStudyList() {
		if (null == imagingStudyList) {
			imagingStudyList = new ArrayList<>();
		}
		return imagingStudyList;
	}

	public ArrayList<Medication> getMedications() {
		if (null == medicationsList) {
			medicationsList = new ArrayList<>();
		}
		return medicationsList;
	}

	public ArrayList<Immunization> getImmunizations() {
		if (null == imunizationsList) {
			imunizationsList = new ArrayList<>();
		}
		return imunizationsList;
	}

	public ArrayList<DiagnosticTest> getDiagnosticTestList() {
		if (diagnosticTestList == null) {
			diagnosticTestList = new ArrayList<>();
		}
		return diagnosticTestList;
	}

	public ArrayList<HomeHealthCare> getHomeHealthCareList() {
		if (homeHealthCareList == null) {
			homeHealthCareList = new ArrayList<>();
		}
		return homeHealthCareList;
	}

	public ArrayList<MedicalEquipment> getMedicalEquipmentList() {
		if (medicalEquipmentList == null) {
			medicalEquipmentList = new ArrayList<>();
		}
		return medicalEquipmentList;
	}

	public ArrayList<HealthPartnersAllergyIntolerance> getAllergies() {
		if (null == allergiesList) {
			allergiesList = new ArrayList<>();
		}
		return allergiesList;
	}

	/**
	 * Stores the given reference as is; a null here is replaced with an empty list on the next
	 * getProviders call.
	 */
	public void setProviders(ArrayList<Provider> providers) {
		this.providers = providers;
	}

	public void setOutpatientVisitsList(ArrayList<OutpatientVisit> outpatientVisitsList) {
		this.outpatientVisitsList = outpatientVisitsList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the fields directly rather than through the getters, so a null list is written as
		// null and reads back as null until a getter replaces it. writeList sends each element
		// through writeValue, which throws at runtime for an element type the Parcel cannot
		// marshal.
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

	/**
	 * Android finds this field by name to rebuild the bundle from a Parcel.
	 */
	public static final Creator<HealthPartnersDataRecords> CREATOR = new Creator<HealthPartnersDataRecords>() {
		@Override
		public HealthPartnersDataRecords createFromParcel(Parcel in) {
			return new HealthPartnersDataRecords(in);
		}

		@Override
		public HealthPartnersDataRecords[] newArray(int size) {
			return new HealthPartnersDataRecords[size];
		}
	};
}
