/*
 * Bundles one set of condition, medication, allergy, immunization, provider and procedure lists
 * for Gson and Android Parcels. The lists are typed by interface, but parcel reads use the class
 * loaders of EpicCondition, EpicMedication, EpicAllergyIntolerance, Provider, HxProcedure and
 * EpicImmunization to rebuild the stored elements. Each getter swaps a null list for a new empty
 * one and stores it, so callers can iterate or add without a null check.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.HxProcedure;
import com.valdanix.ibb.api.models.epic.EpicImmunization;

import java.util.ArrayList;

/**
 * Wrapper class around the main record lists.
 */
public class EpicDataRecords implements Parcelable {

  @Expose
  private ArrayList<Condition> conditionsList = new ArrayList<Condition>();

  @Expose
  private ArrayList<Medication> medicationsList = new ArrayList<Medication>();

  @Expose
  private ArrayList<Allergy> allergiesList = new ArrayList<Allergy>();

  @Expose
  private ArrayList<Immunization> imunizationsList = new ArrayList<Immunization>();

  @Expose
  private ArrayList<Provider> providers = new ArrayList<Provider>();

  @Expose
  private ArrayList<HxProcedure> procedures = new ArrayList<HxProcedure>();

  public EpicDataRecords() {
  }

  /**
   * Rebuilds all record lists, including immunizations, from the parcel.
   */
  public EpicDataRecords(Parcel in) {
    // Each readArrayList returns a new list that replaces the empty default. A list written as
    // null comes back null here, and the getters then turn it into an empty list.
    conditionsList = in.readArrayList(EpicCondition.class.getClassLoader());
    medicationsList = in.readArrayList(EpicMedication.class.getClassLoader());
    allergiesList = in.readArrayList(EpicAllergyIntolerance.class.getClassLoader());
    providers = in.readArrayList(Provider.class.getClassLoader());
    procedures = in.readArrayList(HxProcedure.class.getClassLoader());
    // Immunizations are read last, although declared fourth, because writeToParcel writes them
    // last; moving either call alone would hand each list the wrong data.
    imunizationsList = in.readArrayList(EpicImmunization.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order: conditions, medications, allergies, providers, procedures, immunizations.
    dest.writeList(conditionsList);
    dest.writeList(medicationsList);
    dest.writeList(allergiesList);
    dest.writeList(providers);
    dest.writeList(procedures);
    dest.writeList(imunizationsList);
  }

  public static final Creator CREATOR = new Creator() {
    @Override
    public EpicDataRecords createFromParcel(Parcel in) {
      return new EpicDataRecords(in);
    }

    @Override
    public EpicDataRecords[] newArray(int size) {
      return new EpicDataRecords[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public ArrayList<Provider> getProviders() {
    if (this.providers == null) {
      this.providers = new ArrayList<Provider>();
    }
    return this.providers;
  }

  public ArrayList<Condition> getConditions() {
    if (this.conditionsList == null) {
      this.conditionsList = new ArrayList<Condition>();
    }
    return this.conditionsList;
  }

  public ArrayList<HxProcedure> getProcedures() {
    if (this.procedures == null) {
      this.procedures = new ArrayList<HxProcedure>();
    }
    return this.procedures;
  }

  public ArrayList<Medication> getMedications() {
    if (this.medicationsList == null) {
      this.medicationsList = new ArrayList<Medication>();
    }
    return this.medicationsList;
  }

  public ArrayList<Immunization> getImmunizations() {
    if (this.imunizationsList == null) {
      this.imunizationsList = new ArrayList<Immunization>();
    }
    return this.imunizationsList;
  }

  public ArrayList<Allergy> getAllergies() {
    if (this.allergiesList == null) {
      this.allergiesList = new ArrayList<Allergy>();
    }
    return this.allergiesList;
  }

  /**
   * Only providers has a setter; the other lists are changed by mutating what their getters
   * return. A null passed here is replaced by an empty list on the next getProviders call.
   */
  public void setProviders(ArrayList<Provider> providers) {
    this.providers = providers;
  }
}
