/*
 * Builds a fixed in-memory catalogue of immunization choices, one ImmunizationPickListItem per
 * vaccine, each made from four strings with a numeric string first. The constructor fills the
 * whole list and the getter hands it out; nothing else in this class reads or changes it.
 */
package com.valdanix.ibb.models;

import java.util.ArrayList;

public class ImmunizationPickListManager {

    /**
     * Each manager fills its own list, so two managers hold separate lists with equal content.
     */
    private ArrayList<ImmunizationPickListItem> immunizationPickList = new ArrayList<>();

    public ImmunizationPickListManager() {
        // Entries are added roughly in alphabetical order of their second argument, and callers
        // that show the list in order get this sequence unchanged. The constructor adds twenty-one
        // entries in total; a new vaccine needs one more add call that passes its four strings in
        // the same argument order.
        immunizationPickList.add(new ImmunizationPickListItem("26" , "Cholera", "cholera vaccine", "Cholera"));
        immunizationPickList.add(new ImmunizationPickListItem("52" , "Hepatitis A, adult", "hepatitis A vaccine, adult dosage", "HepA"));

        immunizationPickList.add(new ImmunizationPickListItem("43" , "Hepatitis B, adult", "hepatitis B vaccine, adult dosage","HepB"));

        immunizationPickList.add(new ImmunizationPickListItem("17" , "Hib", "Haemophilus influenzae type b vaccine, conjugate unspecified formulation", "Hib"));

        immunizationPickList.add(new ImmunizationPickListItem("137" , "HPV", "HPV, unspecified formulation", "HPV"));
        immunizationPickList.add(new ImmunizationPickListItem("88" , "Influenza (Flu vaccine)", "influenza virus vaccine, unspecified formulation", "Influenza"));

        immunizationPickList.add(new ImmunizationPickListItem("129" , "Japanese Encephalitis", "Japanese Encephalitis vaccine, unspecified formulation", "Japanese encephalitis vaccine"));

        immunizationPickList.add(new ImmunizationPickListItem("162" , "Meningococcal B (MenB)", "meningococcal B vaccine, fully recombinant", "MenB"));
        immunizationPickList.add(new ImmunizationPickListItem("108" , "Meningococcal (MenACWY)", "meningococcal vaccine, unspecified formulation", "MenACWY"));

        immunizationPickList.add(new ImmunizationPickListItem("3" , "MMR", "measles, mumps and rubella virus vaccine", "MMR"));

        immunizationPickList.add(new ImmunizationPickListItem("133" , "Pneumococcal PCV 13", "pneumococcal conjugate vaccine, 13 valent", "PCV13"));

        immunizationPickList.add(new ImmunizationPickListItem("33" , "Pneumococcal PPV23", "pneumococcal polysaccharide vaccine, 23 valent", "PPSV23"));
        immunizationPickList.add(new ImmunizationPickListItem("10" , "Polio", "poliovirus vaccine, inactivated", "Polio vaccine"));

        immunizationPickList.add(new ImmunizationPickListItem("90" , "Rabies", "rabies vaccine, unspecified formulation", "Rabies vaccine "));

        immunizationPickList.add(new ImmunizationPickListItem("115" , "Tdap", "tetanus toxoid, reduced diphtheria toxoid, and acellular pertussis vaccine, adsorbed", "Tdap"));

        immunizationPickList.add(new ImmunizationPickListItem("139" , "Td (adult) ", "Td(adult) unspecified formulation", "Td"));
        immunizationPickList.add(new ImmunizationPickListItem("91" , "Typhoid fever", "typhoid vaccine, unspecified formulation", "Typhoid vaccine "));

        immunizationPickList.add(new ImmunizationPickListItem("21" , "Varicella", "varicella virus vaccine", "VAR"));

        immunizationPickList.add(new ImmunizationPickListItem("37" , "Yellow fever", "yellow fever vaccine", "Yellow fever"));

        immunizationPickList.add(new ImmunizationPickListItem("187" , "Zoster (Shingrix®)", "zoster vaccine recombinant", "RZV"));
        immunizationPickList.add(new ImmunizationPickListItem("121" , "Zoster (Zostavax®)", "zoster vaccine, live", "ZVL"));
    }

    /**
     * Returns the live list rather than a copy. Any add, remove or sort by a caller changes what
     * later callers of this same manager see.
     */
    public ArrayList<ImmunizationPickListItem> getImmunizationPickList() {
        return immunizationPickList;
    }
}
