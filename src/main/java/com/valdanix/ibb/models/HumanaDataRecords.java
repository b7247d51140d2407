/*
 * Holds one set of health records as six lists (conditions, medications, allergies, immunizations,
 * providers and procedures) and carries them between Android components as a Parcelable. The lists
 * are read back by position, so writeToParcel and the Parcel constructor must stay in step.
 * Getters never return null: each one replaces a missing list with a new empty list. They return
 * the live list, so any caller that adds to it changes this object.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.HxProcedure;
import com.valdanix.ibb.api.models.humana.HumanaImmunization;

import java.util.ArrayList;

public class HumanaDataRecords implements Parcelable
{

    /**
     * Objects built with the no-argument constructor start with every list empty. The Parcel
     * constructor and the setters can leave a field null, and the getters repair that on read.
     */
    @Expose private ArrayList<Condition> conditionsList = new ArrayList<>();
    @Expose private ArrayList<Medication> medicationsList = new ArrayList<>();
    @Expose private ArrayList<Allergy> allergiesList = new ArrayList<>();
    @Expose private ArrayList<Immunization> imunizationsList = new ArrayList<>();
    @Expose private ArrayList<Provider> providers = new ArrayList<Provider>();
    @Expose private ArrayList<HxProcedure> procedures = new ArrayList<>();

    /**
     * Rebuilds instances through the Parcel constructor. newArray only allocates the array and
     * leaves every slot null.
     */
    public static final Creator CREATOR = new Creator()
    {
        @Override
        public HumanaDataRecords createFromParcel( Parcel p )
        {
            HumanaDataRecords dataRecords = new HumanaDataRecords( p );
            return dataRecords;
        }

        @Override
        public HumanaDataRecords[] newArray( int size )
        {
            return new HumanaDataRecords[size];
        }
    };

    public HumanaDataRecords()
    {

    }

    /**
     * Lists are read in the order writeToParcel writes them: conditions, medications, allergies,
     * providers, procedures, immunizations. Changing the order on one side only misaligns every
     * later list.
     */
    public HumanaDataRecords( Parcel p )
    {

        // Each list is read with the class loader of a concrete element class so its parcelled
        // elements can be instantiated. A list that writeList wrote as null comes back null here.
        conditionsList = p.readArrayList( HumanaCondition.class.getClassLoader() );
        medicationsList = p.readArrayList( HumanaMedication.class.getClassLoader() );
        allergiesList = p.readArrayList( HumanaAllergyIntolerance.class.getClassLoader() );
        providers = p.readArrayList( Provider.class.getClassLoader() );
        procedures = p.readArrayList( HxProcedure.class.getClassLoader() );
        imunizationsList = p.readArrayList( HumanaImmunization.class.getClassLoader() );

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int i )
    {

        parcel.writeList( conditionsList );
        parcel.writeList( medicationsList );
        parcel.writeList( allergiesList );
        parcel.writeList( providers );
        parcel.writeList( procedures );
        parcel.writeList( imunizationsList );
    }

    /**
     * Once a null list has been replaced, this and the other getters keep returning that same list
     * object on later calls, not a copy.
     */
    public ArrayList<Provider> getProviders()
    {
        if( providers == null )
            providers = new ArrayList<>();

        return providers;
    }

    public ArrayList<Condition> getConditions()
    {
        if( conditionsList == null )
            conditionsList = new ArrayList<>();

        return conditionsList;
    }

    public ArrayList<HxProcedure> getProcedures()
    {
        if( procedures == null )
            procedures = new ArrayList<>();

        return procedures;
    }


    public ArrayList<Medication> getMedications()
    {
        if( medicationsList == null )
            medicationsList = new ArrayList<>();

        return medicationsList;
    }

    public ArrayList<Immunization> getImmunizations()
    {
        if( imunizationsList == null )
            imunizationsList = new ArrayList<>();

        return imunizationsList;
    }

    public ArrayList<Allergy> getAllergies()
    {
        if( allergiesList == null )
            allergiesList = new ArrayList<>(  );

        return allergiesList;
    }

    /**
     * Both setters store the given reference as is, null included. The matching getter later swaps
     * a null for an empty list.
     */
    public void setProcedures( ArrayList<HxProcedure> procedures )
    {
        this.procedures = procedures;
    }

    public void setProviders( ArrayList<Provider> providers )
    {
        this.providers = providers;
    }
}
