/*
 * Central table of the string keys under which profile, contact, doctor, insurance and
 * medical-record fields are stored and looked up in maps. Every member is a public static,
 * non-final String, so each can be reassigned at run time. A map lookup matches the value string,
 * not the field name. Fields that share a value address the same entry, while fields with
 * near-identical names can carry different values. Changing a value means data stored under the
 * old string is no longer found.
 */
package com.valdanix.ibb;

public class Keys {
  /**
   * Profile keys: identifier, PIN, name, sanitized flag, QR and image, each addressed by its own
   * exact string.
   */
  public static String ProfileID = "ProfileID";
  public static String ProfilePIN = "ProfilePIN";
  public static String ProfileName = "ProfileName";
  public static String ProfileSanitized = "ProfileSanitized";
  public static String ProfileQR = "ProfileQR";
  public static String ProfileImage = "ProfileImage";

  public static String RecordUpdated = "RecordUpdated";
  public static String Private = "Private";
  
  public static String Contacts = "Contacts";  
  /**
   * DocInfoActivity reads a doctor map with these plain keys (FirstName, LastName, Email, and
   * below State, Phone, Street, City, Zip), not with the Dr-prefixed ones.
   */
  public static String FirstName = "FirstName";
  public static String LastName = "LastName";
  public static String Relationship = "Relationship";
  public static String Representative = "Representative";
  public static String EmergAlert = "EmergAlert";
  public static String Email = "Email";
  public static String Comments = "Comments";
  
  public static String State = "State";  
  
  public static String Phone = "Phone";  
  public static String Phone1 = "Phone1";
  public static String Phone2 = "Phone2";
  public static String Street = "Street";
  public static String City = "City";
  
  public static String Zip = "Zip";
  public static String Provider = "Provider";
  public static String Physician = "Physician";
  /**
   * The Emerg prefix keeps emergency-contact fields apart from the plain contact fields, so one
   * map can hold both sets without collision.
   */
  public static String EmergFirstName = "EmergFirstName";
  public static String EmergLastName = "EmergLastName";
  public static String EmergPhone1 = "EmergPhone1";
  public static String EmergPhone2= "EmergPhone2";
  public static String EmergEmail= "EmergEmail";
  public static String EmergRelationship= "EmergRelationship";
  
  public static String Self = "Self";
  
  /**
   * Doctor fields use their own Dr-prefixed strings. Data written under these keys is not picked
   * up by the doctor screen, which reads the plain keys.
   */
  public static String DrFirstName = "DrFirstName";
  public static String DrLastName = "DrLastName";
  public static String DrSpeciality = "DrSpeciality";
  public static String DrMedicalGroup = "DrMedicalGroup";
  public static String DrStreet = "DrStreet";
  public static String DrCity = "DrCity";
  public static String DrState = "DrState";
  public static String DrZip = "DrZip";
  public static String DrEmail = "DrEmail";
  public static String DrPhone = "DrPhone";
  public static String DrFax = "DrFax";
  
  //Addresses
  public static String Addresses = "DirectAddresses";
  /**
   * Addresses (value "DirectAddresses") and Direct (value "DirectAddress") differ by one letter
   * and are separate entries. The doctor screen reads a literal "Direct" key, which is neither.
   */
  public static String SelfEntered = "SelfEntered";
  //Additional fields
  public static String Direct = "DirectAddress";
  public static String InError = "InError";

  
  // User Data
  public static String USER_INFO = "UserInfo";  
  /**
   * These values are used verbatim, so PHARMACY_SERVICE_PROVIDER's key includes its spaces and
   * slash.
   */
  public static String PROVIDERS = "Providers";
  public static String NPI_CODES = "NpiCodes";
  public static String PHARMACY_SERVICE_PROVIDER = "Pharmacy / Service Provider";
  public static String NPI_CLASSIFICATION_PROVIDER_TYPE = "NPI_CLASSIFICATION";
  public static String NPI_LEGAL_CREDENTIALS = "NPI_LEGAL_CREDENTIALS";
  public static String NPI_PHONE_NUMBER = "NPI_PHONE_NUMBER";
  
  /**
   * CARE_TEAM_IDENTIFIER's value "Prescriber Identifier" and PRESCRIBER_IDENTIFER's value
   * "Prescriber Identifer" differ by a letter, so they never match each other's entries.
   */
  public static String CARE_TEAM_FIRST_NAME = "CARE_TEAM_FIRST_NAME";
  public static String CARE_TEAM_LAST_NAME = "CARE_TEAM_LAST_NAME";
  public static String CARE_TEAM_NPI_IDENTIFIER = "CARE_TEAM_NPI_IDENTIFIER";
  public static String CARE_TEAM_PHONE_NUMBER = "CARE_TEAM_PHONE_NUMBER";
  public static String CARE_TEAM_IDENTIFIER = "Prescriber Identifier";
  
  /**
   * FACILITY_NAME and PharmacyName both hold "Pharmacy Name", so writing through one overwrites
   * what was stored through the other.
   */
  public static String FACILITY_NAME = "Pharmacy Name";
  public static String FACILITY_NPI_IDENTIFIER = "FACILITY_NPI_IDENTIFIER";
  public static String FACILITY_PHONE_NUMBER = "FACILITY_PHONE_NUMBER";
  public static String FACILITY_CITY = "FACILITY_CITY";
  public static String FACILITY_STATE = "FACILITY_STATE";
  public static String FACILITY_POSTAL_CODE = "FACILITY_POSTAL_CODE";
  public static String FACILITY_FIRST_LOCATION_ADDRESS = "FACILITY_FIRST_LOCATION_ADDRESS";
  public static String FACILITY_SECOND_LOCATION_ADDRESS = "FACILITY_SECOND_LOCATION_ADDRESS";

  /**
   * The stored keys are the short values "CPT", "CPT_SUBTYPE" and "CPT_VALUE", not the longer
   * field names.
   */
  public static String CPT_OR_HCPCS = "CPT";
  public static String CPT_OR_HCPCS_SUBTYPE = "CPT_SUBTYPE";
  public static String CPT_OR_HCPCS_VALUE = "CPT_VALUE";
  public static String DOB = "DOB";

  /**
   * Same strings as HMContext.DIAG_NAME and DIAG_CODE, so either pair reads the same entries.
   */
  public static String DiagName = "Diag Name";
  public static String DiagCode = "Diag Code";
    
  /**
   * Conditions ("UserConditions") differs from CONDITIONS ("Conditions"), as do Allergies from
   * ALLERGIES and Immunizations from IMMUNIZATIONS. Medications and MEDICATIONS share
   * "Medications" and address one entry.
   */
  public static String Conditions = "UserConditions";
  public static String DrugNameAppDisplay = "DrugNameAppDisplay";
  public static String CVXCode = "CVX Code";
  public static String DrugName = "Drug Name";
  public static String DrugCode = "Drug Code";
  public static String PrescriberName = "Prescriber Name";
  public static String PharmacyName = "Pharmacy Name";
  public static String RxNorm = "RxNorm";
  public static String SnomedCode = "Snomed Code";  
  
  /**
   * Keys may contain spaces and an apostrophe, e.g. "Days' Supply", and must match character for
   * character.
   */
  public static String FILL_NUMBER = "Fill Number";
  public static String DAYS_SUPPLY = "Days' Supply";
  public static String DIAGNOSIS_ICD_CODE = "DIAGNOSIS_ICD_CODE";

  public static String PRESCRIBER_IDENTIFER = "Prescriber Identifer";
  public static String ALLERGIES = "Allergies";
  
  public static String AllergyCode = "AllergyCode";
  public static String AllergyType = "Allergy Type";
  public static String AllergyName = "Allergy Name";
  
  public static String Details = "Details";
  
  public static String Medications = "Medications";
  
  public static String Allergies = "UserAllergies";
  
  public static String Immunizations = "UserImmunizations";
  
  /**
   * ImmunizationDate and DateAdministered hold the same string, so they read and write the same
   * entry.
   */
  public static String ImmunizationName = "Immunization Name";
  public static String DateAdministered = "Date Administered";
  public static String ImmunizationDate = "Date Administered";
  
  
  public static String CptCodes = "CptCodes";  
  public static String CptData = "CptData";
  
  //Medications
  public static String DrugInUse = "DrugInUse";
  /**
   * SideEffects stores under "MySideEffects", which differs from its field name.
   */
  public static String HaveSideEffects = "HaveSideEffects";
  public static String SideEffects = "MySideEffects";
    
  //Medical History
  public static String MedicalHistory = "MedicalHistory";
  public static String DeviceName = "DeviceName";
  public static String Devices = "Devices";
  public static String DiagType = "DiagType";
  //Insurance
  public static String Insurance = "Insurance";
  /**
   * The second set, suffixed 2, mirrors the first, so two coverages can sit in one map without
   * overwriting each other.
   */
  public static String InsPlan = "InsPlan";
  public static String InsGroupID = "InsGroupID";
  public static String InsGroupName = "InsGroupName";
  public static String InsID = "InsID";
  public static String Insured = "Insured";
  public static String InsRelationship = "InsRelationship";
  public static String Insurance2 = "Insurance2";
  public static String InsPlan2 = "InsPlan2";
  public static String InsGroupID2 = "InsGroupID2";
  public static String InsGroupName2 = "InsGroupName2";
  public static String InsID2 = "InsID2";
  public static String Insured2 = "Insured2";
  public static String InsRelationship2 = "InsRelationship2";
  
  /**
   * Lookups use the value, so NursingHomeRehabHospice matches entries keyed
   * "NursingHomeRebabHospice".
   */
  public static String ErAndUrgentCare = "ErAndUrgentCare";
  public static String HomeHealthCare = "HomeHealthCare";
  public static String NursingHomeRehabHospice = "NursingHomeRebabHospice";
  public static String Procedure = "Procedure";
  public static String ClaimServiceDate = "Claim Service Date";
  public static String MedicalEquipment = "MedicalEquipment";
  public static String CONDITIONS = "Conditions";
  public static String MEDICATIONS = "Medications";
  public static String OUTPATIENT_VISITS = "OutpatientVisit";
  public static String ServicePeriod = "ServicePeriod";
  /**
   * These values contain a dot as part of the key text. ServicePeriod is a separate entry.
   */
  public static String ServicedPeriodEnd = "ServicedPeriod.end";
  public static String ServicedPeriodStart = "ServicedPeriod.start";
  public static String TypeOfService = "TypeOfService";
  public static String ServiceLabel = "ServiceLabel";
  public static String IMMUNIZATIONS = "Immunizations";
    
  public static String AlertExpiration = "AlertExpiration";
  public static String Source = "Source";
  public static String SourceDisplay = "SourceDisplay";  
        
  public static String Condition = "Condition";
  public static String ConditionName = "ConditionName";
  public static String AdmittingDiagnosis = "AdmittingDiagnosis";
  public static String ProviderType = "ProviderType";
  
  /**
   * One Redacted key each for conditions, allergies, immunizations and medications.
   */
  public static String RedactedConditions = "RedactedConditions";
  public static String RedactedAllergies = "RedactedAllergies";
  public static String RedactedImmunizations = "RedactedImmunizations";
  public static String RedactedMeds = "RedactedMeds";
  /**
   * IMAGING_STUDIES ("ImagingStudy"), IMAGING_STUDIES_NEW and Imaging are three distinct entries.
   */
  public static String IMAGING_STUDIES = "ImagingStudy";
  public static String IMAGING_STUDIES_NEW = "ImagingStudiesNew";
  public static String Imaging = "Imaging";
  public static String DIAGNOSTIC_TESTS = "Diagnostic Tests";
  
  public static String AdmittingPhysician = "AdmittingPhysician";
  public static String BillablePeriod = "BillablePeriod";
  public static String Carrier = "Carrier";
  public static String Carrier2 = "Carrier2";
  /**
   * These spaced values differ from BillablePeriod, so start and end are separate entries.
   */
  public static String BillablePeriodEnd = "Billable Period End";
  public static String BillablePeriodStart = "Billable Period Start";
  public static String CLAIM_NUMBER = "Claim Number";
  public static String COVERAGE = "Coverage";
  public static String ConditionPresent = "ConditionPresent";
  public static String PlaceOfService = "PlaceOfService";
  public static String PrincipalDiagnosis = "PrincipalDiagnosis";
  /**
   * EndDate and StartDate store "Service End Date" and "Service Start Date", distinct from
   * ServiceDate's "ServiceDate".
   */
  public static String EndDate = "Service End Date";
  public static String EpisodeDate = "Last Episode Date";
  public static String PreventiveServices = "PreventiveServices";

  /**
   * "PreventativeServices" and PreventiveServices' "PreventiveServices" are separate entries.
   */
  public static String PREVENTATIVE_SERVICES = "PreventativeServices";
  public static String HOSPITALIZATION = "Hospitalization";
  /**
   * Hspitalizations stores "Hospitalizations", distinct from HOSPITALIZATION's "Hospitalization".
   */
  public static String Hspitalizations = "Hospitalizations";
  public static String Reaction = "Reaction";
  public static String ServiceDate = "ServiceDate";
  public static String StartDate = "Service Start Date";
    
}
