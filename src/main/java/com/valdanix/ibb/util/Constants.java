/*
 * Gathers the app's shared constants in one place: names of stored entries, file names of
 * per-source encrypted record stores, English labels and placeholder text for summary cards, small
 * integer type codes, timeouts and a few enums for filters. Most fields are string or int literals
 * and so compile-time constants. The six SOURCE_* fields built from Api.ModelType are set when the
 * class initializes, so they cannot be switch case labels, and reading one loads that enum.
 * DateFactory in this package returns BEGINNING_OF_TIME as its fallback date. Changing a value
 * changes the name that code looks up, while renaming only the field does not.
 */
package com.valdanix.ibb.util;

import com.valdanix.ibb.api.Api;

/**
 * Only static fields and nested enums; the implicit public constructor remains, so instances can
 * be made but carry no state.
 */
public class Constants {

    /** store user id */
    public static final String KEY_USERID = "userid";
    /** default sort type for records */
    public static final String KEY_GLOBAL_FILTER = "key_global_filter";

    /** name of mocked HC file path will be stored under this key */
    public static final String KEY_LAST_MOCK_FILE_IMPORTED = "xmlLastMockFileImported";
    /**
     * Its value differs from the key above, so the last imported mock file and the list of parsed
     * mock files are kept as two separate entries.
     */
    public static final String KEY_PARSED_MOCK_FILE_LIST = "mockXmlFileImported";

    /** boolean to set if onboarding complete */
    public static final String KEY_ONBOARDING_COMPLETE = "key_onboarding_complete";
    /**
     * A separate flag from KEY_ONBOARDING_COMPLETE, so the help part of onboarding can be marked
     * done on its own.
     */
    public static final String KEY_ONBOARDING_HELP_COMPLETE = "key_onboarding_help_complete";

    /** Source names */
    public static final String SOURCE_SELF_ENTERED = "SelfEntered";

    /** last download dates and record counts per source */
    public static final String KEY_HUMANA_LAST_DOWNLOADED_DATE = "key_humana_last_downloaded_date";
    /**
     * Each source gets a pair of names, one for its last download date and one for its record
     * count; the lighthouse variant has its own pair apart from plain VA.
     */
    public static final String KEY_VA_LAST_DOWNLOADED_DATE = "key_va_last_downloaded_date";
    public static final String KEY_VA_LIGHTHOUSE_LAST_DOWNLOADED_DATE = "key_va_lighthouse_last_downloaded_date";
    public static final String KEY_HUMANA_RECORD_COUNT = "humana_count";
    public static final String KEY_VA_RECORD_COUNT = "va_record_count";
    public static final String KEY_VA_LIGHTHOUSE_RECORD_COUNT = "va_lighthouse_count";
    public static final String KEY_TRICARE_LAST_DOWNLOADED_DATE ="key_tricare_last_downloaded_date";
    public static final String KEY_TRICARE_RECORD_COUNT = "tricare_record_count";
    public static final String KEY_MEDICARE_LAST_DOWNLOADED_DATE = "key_medicare_last_downloaded_date";
    public static final String KEY_MEDICARE_RECORD_COUNT = "medicare_record_count";
    /**
     * Unlike the date and count pairs, this one exists for a single source and names its first-use
     * creation date.
     */
    public static final String KEY_MEDICARE_FIRST_TIME_USE_CREATE_DATE = "key_medicare_first_time_use_create_date";

    public static final String VALDANIX_UUID = "valdanix_guid";

    /**
     * Only the name of an entry; no key material is held in this class.
     */
    public static final String ENCRYPTION_KEY = "encryption_key";

    /** alerts */
    public static final String KEY_EXCEPTION_MESSAGE = "key_exception_message";
    public static final String KEY_TEST = "test";
    public static final String KEY_LOGS = "key_logs";

    public static final String KEY_PREFERENCES = "keys_preferences";

    public static final String KEY_ROW = "key_row";

    /**
     * android LIST_VIEW_MAX_LINES
     */
    public static final int LIST_VIEW_MAX_LINES = 3;

    /**
     * KEY_DATA through KEY_DATA6 give six numbered names for passing up to six values side by
     * side; each string is distinct, so none overwrites another.
     */
    public static final String KEY_DATA_TYPE = "key_data_type";
    public static final String KEY_DATA = "key_data";
    public static final String KEY_DATA2 = "key_data2";
    public static final String KEY_DATA3 = "key_data3";
    public static final String KEY_DATA4 = "key_data4";
    public static final String KEY_DATA5 = "key_data5";
    public static final String KEY_DATA6 = "key_data6";
    public static final String KEY_TRACE = "key_trace";
    public static final String KEY_TRACE_STATUS = "key_trace_status";
    public static final String KEY_LIST_POSITION = "key_list_position";

    /**
     * Encrypted Data Storage
     */
    public static final String FILE_ENCRYPED_HEALTH_DATA = "health_data.enc";
    /**
     * Each .enc name is one source's record file; writer and reader meet only through this exact
     * string.
     */
    public static final String FILE_EPIC_RECORDS = "epic_records.enc";
    public static final String FILE_SELF_ENTERED_RECORDS = "self_entered_records.enc";
    /**
     * Four stores have a second file ending in .enc2 next to their .enc file: self-entered here,
     * and three more just below.
     */
    public static final String FILE_SELF_ENTERED_RECORDS_C = "self_entered_records.enc2";
    public static final String FILE_CARE_SOURCE_RECORDS = "care_source_records.enc";
    public static final String FILE_HUMANA_RECORDS = "humana_records.enc";
    public static final String FILE_VA_LIGHTHOUSE_RECORDS = "va_lighthouse_records.enc";
    public static final String FILE_MEDICARE_RECORDS = "medicare_records.enc";
    public static final String FILE_VA_RECORDS = "va_records.enc";
    public static final String FILE_TRICARE_RECORDS = "tricare_records.enc";
    public static final String FILE_MEDICARE_RECORDS_C = "medicare_records.enc2";
    public static final String FILE_TRICARE_RECORDS_C = "tricare_records.enc2";
    public static final String FILE_VA_RECORDS_C = "va_records.enc2";
    /**
     * Plain and encrypted forms come in pairs for deduplicated medications and for deduplicated
     * conditions, each under its own name.
     */
    public static final String KEY_DEDUPLICATED_MEDICATIONS = "deduplicated_medications";
    public static final String KEY_ENCRYPTED_DEDUPLICATED_MEDICATIONS = "encrypted_deduplicated_medications";
    public static final String KEY_DEDUPLICATED_CONDITIONS ="deduplicated_conditions";
    public static final String KEY_ENCRYPTED_DEDUPLICATED_CONDITIONS ="encrypted_deduplicated_conditions";

    /**
     * Observation store names start with key_ and have no .enc suffix, unlike the record file
     * names above.
     */
    public static final String FILE_EPIC_OBSERVATIONS = "key_epic_observations";
    public static final String FILE_HEALTH_PARTNERS_RECORDS = "health_partners_records.enc";
    public static final String KEY_HEALTH_PARTNERS_RECORD_COUNT = "health_partners_record_count";
    public static final String FILE_HEALTH_PARTNERS_OBSERVATIONS = "key_epic_observations";
    public static final String FILE_CARE_SOURCE_OBSERVATIONS = "key_care_source_observations";
    public static final String FILE_HUMANA_OBSERVATIONS = "key_humana_observations";
    public static final String FILE_VA_LIGHTHOUSE_OBSERVATIONS = "key_va_lighthouse_observations";
    public static final String FILE_UNITED_HEALTHCARE_RECORDS = "united_healthcare_records.enc";
    public static final String FILE_UNITED_HEALTHCARE_OBSERVATIONS = "key_humana_observations";

    /**
     * One authorization entry per source; these names also carry no .enc suffix.
     */
    public static final String KEY_EPIC_AUTH_INFO = "epic_auth_info";
    public static final String KEY_HP_AUTH_INFO = "hp_auth_info";
    public static final String KEY_CARESOURCE_AUTH_INFO = "caresource_auth_info";
    public static final String KEY_HUMANA_AUTH_INFO = "humana_auth_info";
    public static final String KEY_VA_AUTH_INFO = "va_auth_info";
    public static final String KEY_UNITEDHEALTHCARE_AUTH_INFO= "unitedhealthcare_auth_info";

    /**
     * Global Filter Keys
     */
    public static final int GLOBAL_FILTER_SIX_MONTHS = 6;
    /**
     * The month spans named by GlobalSortType below; its All choice has no month count here.
     */
    public static final int GLOBAL_FILTER_TWELVE_MONTHS = 12;
    /**
     * Declared order gives ordinals All=0, TwelveMonths=1, SixMonths=2, so reordering the
     * constants changes any ordinal() value.
     */
    public enum GlobalSortType {
        All,
        TwelveMonths,
    SixMonths
    }

    /**
     * Types for application using different ways for get data
     * improves readability
     */
    public static final Integer VALUE_QUANTITY_EMPTY = -1;
    /**
     * Declared as boxed Integer, not int, so they are not compile-time constants and cannot be
     * switch case labels; boxing -1 through 2 goes through Integer.valueOf, whose required cache
     * covers that range, so each value is one shared object.
     */
    public static final Integer VALUE_QUANTITY_INT = 0;
    public static final Integer VALUE_QUANTITY_DOUBLE = 1;
    public static final Integer VALUE_QUANTITY_STRING = 2;

    /**
     * Each RANGE_OBJECT_TYPE_* from EMPTY to STRING points at the very same Integer object as its
     * VALUE_QUANTITY_* partner, so both code sets agree for -1 through 2.
     */
    public static final Integer RANGE_OBJECT_TYPE_EMPTY = VALUE_QUANTITY_EMPTY;
    public static final Integer RANGE_OBJECT_TYPE_INT = VALUE_QUANTITY_INT;
    public static final Integer RANGE_OBJECT_TYPE_DOUBLE = VALUE_QUANTITY_DOUBLE;
    public static final Integer RANGE_OBJECT_TYPE_STRING = VALUE_QUANTITY_STRING;
    /**
     * TEXT adds code 3, which has no VALUE_QUANTITY_* partner, so range objects have one more type
     * than quantities.
     */
    public static final Integer RANGE_OBJECT_TYPE_TEXT = 3;

    /**
     * Both minimum lengths are 3 but are declared apart, so either can change without the other.
     */
    public static final int MIN_FILE_LEN = 3;
    public static final int MIN_PROFILE_LEN = 3;
    /**
     * Display text for a value that is not available.
     */
    public static final String NA = "N/A";

    /** summary name filename keys **/
    public static final String KEY_SUMMARY_LAST_UPDATE_DATE = "key_summary_last_update_date";
    /**
     * KEY_MY_LAST_DRUG_UPDATE ("my_last_drug_update") and KEY_LAST_DRUG_UPDATE further down
     * ("last_drug_update") are different strings, so they name separate entries.
     */
    public static final String KEY_MY_LAST_DRUG_UPDATE = "my_last_drug_update";
    public static final String KEY_MY_LAST_CONDITION_UPDATE = "my_last_condition_update";

    /**
     * Each value is the declared identifier of the matching Api.ModelType constant, since
     * Enum.name() returns exactly that, so comparing a source string with a model type's name()
     * matches.
     */
    public static final String SOURCE_HUMANA = Api.ModelType.HUMANA.name();
    public static final String SOURCE_MEDICARE = Api.ModelType.MEDICARE.name();
    public static final String SOURCE_HEALTH_PARTNERS = Api.ModelType.HEALTH_PARTNERS.name();
    public static final String SOURCE_VA_LIGHTHOUSE = Api.ModelType.VA_LIGHTHOUSE.name();
    public static final String SOURCE_VA = Api.ModelType.VA.name();
    public static final String SOURCE_TRICARE = Api.ModelType.TRICARE.name();
    /**
     * Same text as SOURCE_VA, because Api.ModelType.VA.name() is "VA", but written as a literal,
     * so this one is a compile-time constant.
     */
    public static final String VA = "VA";

    public static final String VA_RECOURCE_TYPE_CONDITION = "Condition";

    /**
     * Year-month-day form; DateFactory returns it when a model has none of its date entries, so
     * such a record gets this early date instead of null.
     */
    public static final String BEGINNING_OF_TIME = "1930-01-01";

    /** preference filter keys **/
    public static final String KEY_PREVENTATIVE_SERVICES_FILTER = "key_preventative_services_filter";
    /**
     * Each summary section has its own filter entry name, so one section's choice does not change
     * another's.
     */
    public static final String KEY_PROCEDURES_FILTER = "key_procedures_filter";
    public static final String KEY_OUTPATIENT_VISISTS_FILTER = "key_outpatient_visits_filter";
    public static final String KEY_MEDICATIONS_USAGE_FILTER = "key_medications_usage_filter";
    public static final String KEY_HOME_HEALTHCARE_FILTER = "key_home_healthcare_filter";
    public static final String KEY_MEDICAL_EQUIPMENT_FILTER = "key_medical_equipment_filter";
    public static final String KEY_ER_VISITS_FILTER = "key_er_visits_filter";
    public static final String KEY_ALLERGIES_USAGE_FILTER = "key_allergies_usage_filter";
    public static final String KEY_IMAGING_STUDIES_FILTER = "key_imaging_studies_filter";
    public static final String KEY_PROVIDERS_USAGE_FILTER = "key_providers_usage_filter";
    public static final String KEY_CONDITIONS_USAGE_FILTER = "key_conditions_usage_filter";
    public static final String KEY_DIAGNOSTIC_TESTS_DATE_FILTER = "key_diagnostics_tests_date_filter";
    public static final String KEY_IMMUNIZATIONS_FILTER = "key_immunizatinos_filter";
    /**
     * Filter has two choices, all records or date-filtered; UsageFilter has three: all, current
     * and past.
     */
    public enum Filter {All, DateFiltered};
    public enum UsageFilter {All, Current, Past};


    /** care services **/
    public static final String KEY_CARE_SERVICES_LIST = "services_list";
    /**
     * KEY_MY_CARE_SERVICES_LIST differs from KEY_CARE_SERVICES_LIST, and the singular
     * KEY_CARE_SERVICE from the plural KEY_CARE_SERVICES; each pair names two separate entries.
     */
    public static final String KEY_MY_CARE_SERVICES_LIST = "my_services_list";
    public static final String KEY_CARE_SERVICE = "care_service";
    public static final String KEY_CARE_SERVICES = "care_services";
    /**
     * Placeholder text shown when a lookup finds no services.
     */
    public static final String NO_SERVICES = "No services found";
    public static final String KEY_SKU_TYPE_CHOSEN = "key_sku_type_chosen";
    public static final String KEY_LAST_DRUG_UPDATE = "last_drug_update";

    /** npi provider lookup **/
    public static final String KEY_NPI_PROVIDER_JSON = "key_npi_providers_json";
    /**
     * Placeholder text shown when the provider lookup finds no match.
     */
    public static final String NO_PROVIDER = "No provider found";

    /**
     * The read limit, 80000, is more than twice the connect limit, 30000; both are plain ints with
     * no unit stated here.
     */
    public static final int CONNECTION_TIMEOUT = 30000;
    public static final int READ_TIMEOUT = 80000;

    public static final int RESULT_FAILED = 200;

    ///
    /// summary card names
    public static final String NAME = "Name";
    /**
     * The summary card labels here and below are user-visible English text, so editing one changes
     * what is shown, not any stored name.
     */
    public static final String SOURCE = "Source";
    public static final String LAST_NOTED = "Last Noted";
    public static final String DIAGNOSIS = "Diagnosis";
    public static final String PROVIDER = "Provider";
    public static final String SPECIALTY = "Specialty";
    public static final String VISIT_TYPE = "Visit Type";
    public static final String LAST_FILLED = "Last Filled";

    public static final String PROVIDERS = "Providers";

    public static final String OUTPATIENT_VISITS = "Outpatient & Telehealth";
    /**
     * Each NO_* string stands in for a missing field on a card, e.g. NO_DATE when a record gives
     * no date.
     */
    public static final String NO_NAME = "No name";
    public static final String NO_SOURCE = "No Source reported";
    public static final String NO_DATE = "No date given";
    public static final String NO_FACILITY = "No facility found";
    public static final String NO_DIAGNOSIS = "No diagnosis found";
    public static final String NO_PROCEDURE = "No procedure found";


    // Immunizatoins
    public static final String IMMUNIZATIONS = "Immunizations";
    public static final String VACCINE_TYPE = "Vaccine Type";
    public static final String DATE = "Date";

    // Er Visits
    public static final String ER_AND_URGENT_CARE = "ER & Urgent Care";
    public static final String HOSPITAL = "Hospital";
    public static final String FACILITY_NAME = "Faciliyt Name";
    public static final String DATE_ADMITTED = "Date Admitted";
    public static final String DATE_DISCHARGED = "Date Discharged";
    public static final String PRINCIPAL_DIAGNOSIS = "Principal Diagnosis";
    public static final String OTHER_DIAGNOSIS = "Other Diagnosis";

    // Diagnostic Tests
    public static final String DIAGNOSTIC_TESTS = "Diagnostic Tests";
    public static final String TEST_TYPE = "Test Type";

    //Allergies
    public static final String REACTION = "Reaction";
    /**
     * Placeholder for an allergy with no reaction reported.
     */
    public static final String NO_REACTION = "No reaction reported";
    public static final String ALLERGIES = "Allergies";
    public static final String DRUG_NAME = "Drug Name";
    public static final String SUBSTANCE_OR_DRUG = "Substance or Drug";

    //Medicatoins
    public static final String CURRENT_MEDICATIONS = "Current Medications";
    public static final String PHARMACY = "Pharmacy";
    
    // Conditions
    public static final String CURRENT_CONDITION = "Current Conditions";

    // Provider Details
    public static final String UNKNOWN_PROVIDER = "Unknown, Provider";
    /**
     * Labels for the provider detail card fields.
     */
    public static final String ADDRESS = "Address";
    public static final String TELEPHONE = "Telephone";
    public static final String PROVIDER_OR_LABORATORY = "Provider or Laboratory";

    // Home Health Supplies
    public static final String HOME_HEALTH_CARE = "Home Health & Hospice";

    //Hospitalization
    public static final String HOSPITALIZATION = "Hospital & Rehab";
    /**
     * Labels for hospital stay details and the supplier of equipment.
     */
    public static final String ADMITTING_PHYSICIAN = "Admitting Physician";
    public static final String SUPPLIER = "Supplier";

    // Pedroscope Tests
    public static final String STUDY_TYPE = "Study Type";
    /**
     * Placeholder for a record that lists no services or procedures.
     */
    public static final String NO_SERVICE_OR_PROCEDURE = "No services or procedures found";

    // Imaging Studies
    public static final String IMAGING_STUDIES = "Imaging Studies";
    public static final String PROCEDURES = "Procedures";

    // Hospital Services
    public static final String MEDICAL_EQUIPMENT = "Medical Equipment";
    /**
     * SERVICE and SERVICES are separate singular and plural labels.
     */
    public static final String SERVICE = "Service";
    public static final String SERVICES = "Services";
    public static final String PROCEDURE = "Procedure";

    /**
     * KEYS_LAST_UPDATED_LIST and the four KEYS_HAS_*_UNDERSTOOD_* names that follow each name
     * their own list entry, so acknowledging drug interactions, drug warnings, common conditions
     * or conditions with procedures is tracked separately.
     */
    public static final String KEYS_LAST_UPDATED_LIST = "key_last_updated_list";
    public static final String KEYS_HAS_INTERACTION_BEEN_UNDERSTOOD_DRUG_LIST = "key_has_interaction_been_understood_drug_list";
    public static final String KEYS_HAS_WARNING_BEEN_UNDERSTOOD_DRUG_LIST = "key_has_warning_been_understood_drug_list";
    public static final String KEYS_HAS_BEEN_UNDERSTOOD_COMMON_CONDITION_LIST = "key_has_been_understood_commond_condition_list";
    public static final String KEYS_HAS_BEEN_UNDERSTOOD_COMMON_CONDITIONS_PROCEDURES_LIST = "key_has_been_understood_common_conditions_procedures_list";
    public static final String KEY_FROM_UPDATE_RECORDS = "key_from_update_recored";

    public static final String DEVICE_NAME = "Device Name";
    public static final String SERVICES_PROCEDURES = "Services/Procedures";
    public static final String SERVICE_AND_PROCEDURE = "Services and procedures during hospital stay";

    /**
     * KEY_SELF_ENTERED_BP and KEY_SELF_ENTERED are entry names; SELF_ENTERED ("Self-entered") is
     * display text and differs from the source name SOURCE_SELF_ENTERED ("SelfEntered").
     */
    public static final String KEY_SELF_ENTERED_BP = "self_entered_bp";
    public static final String KEY_SELF_ENTERED = "self_entered";
    public static final String SELF_ENTERED = "Self-entered";
    public static final String KEY_OLDER_THAN_65 = "isOlderThan65";
    //Medicare Advantage
    public static final String KEY_MEDICARE_ADVANTAGE_ACKNOWLEDGED = "medicare_advantage_acknowledged";
    /**
     * A lower-case text value rather than an entry name, unlike the KEY_* fields around it.
     */
    public static final String MEDICARE_CANCELLED_STRING = "cancelled";
    public static final String KEY_MEDICARE_AUTH = "key_medicare_auth";
    /**
     * Names a single flag entry, apart from the per-profile entries.
     */
    public static final String KEY_HAS_ANY_PROFILES = "has_any_profiles";

    /**
     *  Panel Chart
     **/

    public static final String KEY_PANEL_STORAGE = "key_panel_storage";
    /**
     * One count name per panel kind, each a distinct string except where noted by the field names
     * themselves.
     */
    public static final String KEY_HEMATOLOGY_PANEL_COUNT = "key_hematology_panel_count";
    public static final String KEY_IRON_STORES_PANEL_COUNT = "key_iron_stores_panel_count";
    public static final String KEY_COAGULATION_PANEL_COUNT = "key_coagulation_panel_count";
    public static final String KEY_CONNECTIVE_TISSUE_SEROLOGY_COUNT = "key_connective_tisue_count";
    public static final String KEY_VITAL_SIGNS_COUNT = "key_vital_signs_count";
    public static final String KEY_INFECTIOUS_DISEASE_PANEL_COUNT = "key_infectious_disease_panel_count";
    public static final String KEY_ENDOCRINE_PANEL_COUNT = "key_endocrine_panel_count";
    public static final String KEY_METABOLIC_PANEL_COUNT = "key_metabolic_panel_count";
    public static final String KEY_MICROBIOLOGY_PANEL_COUNT = "key_microbiology_panel_count";
    public static final String KEY_LIPID_PANEL_COUNT = "key_lipid_panel_count";
    public static final String KEY_THYROID_FUNCTION_TESTS_COUNT = "key_throid_functions_tests_count";
    public static final String KEY_URINALYSIS_COUNT = "key_urinalysis_count";
    /**
     * These two upgrade markers sit among the panel count names but do not end in _count.
     */
    public static final String KEY_UPGRADE_DRUG_MAP_TO_LIST = "key_upgrade_drug_map_to_list";
    public static final String KEY_UPGRADE_FROM_DIRECT_ADDRESS = "key_upgrade_from_direct_address";
    public static final String KEY_NUTRITION_PANEL_COUNT = "key_nutrition_panle";
    public static final String KEY_CARDIOLOGY_PANEL_COUNT = "key_cardiology_panel_count";
    public static final String KEY_GENETICS_ANALYSIS_COUNT = "key_lipid_panel_count";

    /**
     * Plain and annotated CMS data lists get separate entries.
     */
    public static final String KEY_CMS_DATA_LIST = "key_cms_data_list";
    public static final String KEY_CMS_ANNOTATED_DATA_LIST = "key_cms_annotated_data_list";
    /**
     * KEY_ENCRYPTED_DRUGS_LIST here and KEY_ENCRYPTED_DRUGS below are different strings, so they
     * name two distinct entries.
     */
    public static final String KEY_ENCRYPTED_DRUGS_LIST = "key_encrypted_drugs_list";
    public static final String KEY_ENCRYPTED_CONDITIONS_PROCEDURES = "key_encrypted_conditions_procedures";
    /**
     * Names an entry separate from KEY_ENCRYPTED_CONDITIONS_PROCEDURES, so the upgrade flag is
     * stored apart from the data.
     */
    public static final String KEY_UPGRADED_TO_ENCRYPTED_CONDITIONS_PROCEDURES = "key_upgraded_to_encrypted_conditions_procedures";


    public static final String KEY_ENCRYPTED_PROFILE_IDS = "encrypted_profile_ids";
    /**
     * KEY_ENCRYPTED_DRUGS and KEY_DRUGS name distinct entries for the encrypted and plain forms.
     */
    public static final String KEY_ENCRYPTED_DRUGS = "key_encrypted_drugs";
    public static final String KEY_DRUGS = "key_drugs";
    public static final String KEY_DEDUPLICATION_FAILED = "key_deduplication_failed";
    public static final String KEY_COMMON_CONDITIONS = "key_common_conditions";
    /**
     * Names the list of conditions and procedures kept apart as failed, separate from
     * KEY_DEDUPLICATION_FAILED above.
     */
    public static final String KEY_FAILED_CONDITIONS_PROCEDURES_LIST = "key_failed_conditions_procedures_list";

    /** MedicareAdvantage */
    public static final String KEY_MEDICARE_UNPROCESSED_CLAIMS = "key_unprocessed_claims";
    public static final String KEY_MEDICARE_DATA_BREACH = "medciare_data_breach";

    public static final String KEY_HOSPITALIZATION = "key_hospitalization";

    public static final String KEY_BIOMARKERS_COUNT = "key_biomarkers_count";
    /** Handle Tests **/
    public static final String KEY_OTHER_COUNT = "key_other_count";
    /**
     * KEY_OTHER_COUNT and KEY_OTHER_RESULTS_COUNT are different strings, so the two counts are
     * kept apart.
     */
    public static final String KEY_OTHER_RESULTS_COUNT = "key_other_results_count";

    /** combine handling for labs Vitals **/
    public static final String KEY_DATA_VITAL_SIGNS = "key_data_vital_signs";
    /**
     * Vital signs and lab details each have one name for their data and a separate one for graph
     * data.
     */
    public static final String KEY_DATA_VITAL_SIGNS_GRAPH = "key_data_vital_signs_graph";
    public static final String KEY_DATA_LAB_DETAILS = "key_data_lab_details";
    public static final String KEY_IS_LABS_FIRST_TIME  = "key_is_labs_first_time";
    public static final String KEY_DATA_LAB_DETAILS_GRAPH = "key_data_lab_details_graph";
    public static final String KEY_DATA_ANALYTE_DETAILS = "key_data_analyte_details";
    /**
     * Three names track the virus alert: the preference, how many times it was shown, and when it
     * was clicked.
     */
    public static final String KEY_VIRUS_PREF = "key_virus_pref";
    public static final String KEY_VIRUS_ALERT_NUM_TIMES_SHOWN = "key_num_times_virus_alert_shown";
    public static final String KEY_VIRUS_ALERT_CLICKED_TIME = "key_virus_alert_clicked_time";

    /** Special Stores **/
    public static final String KEY_PATHOLOGY_RESULTS_COUNT = "key_pathology_results_count";
    /**
     * Names the entry for panel results, apart from the per-panel counts above.
     */
    public static final String KEY_DATA_PANEL_RESULTS = "key_data_panel_results";

    public static final String KEY_DATA_LAB_DATA = "key_data_lab_data";

    public static final String KEY_ENCRYPTION_KEY_CREATE_DATE = "key_has_encryption_key_with_date";


    /* Identifies whether or not users signup during the onboarding process */
    public static final String FROM_ONBOARDING = "from_onboarding";

    /* Filename for PDF created when user is downloading info */
    public static final String SUMMARY_PDF_FILE_NAME = "iBlueButton.pdf";

    /* Identifies whether VA settings have been stored */
    public static final String HAS_VA_SETTINGS = "has_va_settings";

    //VA Settings Keys
    public static final String KEY_VA_USERNAME = "key_va_username";
    /**
     * Entry names only; the VA username and password values are not held in this class.
     */
    public static final String KEY_VA_PASSWORD = "key_va_password";

    /**
     * Last imported file name for one source, written in camel case without a key_ prefix, like
     * KEY_LAST_MOCK_FILE_IMPORTED.
     */
    public static final String KEY_LAST_TRICARE_FILE_IMPORTED = "tricareXmlLastFileImported";

    public static final String KEY_SOURCE_ID_CARE_SERVICE_MAP = "key_source_id_care_service_map";
}
