/*
 * Holds process-wide static state and string constants: integer codes 0 to 4, a SharedPreferences
 * handle, one shared Base64 instance, preference and intent key names, and service URLs. No String
 * field is final, so any code can reassign one and every later reader sees the change.
 */
package com.valdanix.ibb;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HMContext {
  /**
   * The five codes are distinct and consecutive from 0, so they can index a five-entry array.
   */
  public static final int VA = 0;
  public static final int MEDICARE = 1;
  public static final int TRICARE = 2;
  public static final int AETNA = 3;
  public static final int RELAY = 4;
	
  /**
   * Null until some code assigns it, so that assignment must happen before any read.
   */
  public static SharedPreferences data;
  
  public static Base64 base64 = new Base64();
  
  public static String VA_ST = "va";
  public static String TRICARE_ST = "tricare";
  
  public static String USERNAME = "username";
  public static String PASSWORD = "password";
  
  public static String DIAG_NAME = "Diag Name";
  public static String DIAG_CODE = "Diag Code";
  public static String SCRAPE_DATE = "scrape_date";
  
  /**
   * Starts null; readers must handle the unset case.
   */
  public static ArrayList<HashMap<String, Object>> files = null;
  public static Map<String, Map<String, Object>> checklist;
  
  public static String NPI_ADDRESS_URL = "http://npi-service.example/rpc";
  public static String NPI_URL = "http://npi-service.example/rpc";
  
  //Profile
  public static String PROFILE = "profile";
  public static String USER = "user";
  
  public static String USERS = "users";
  public static String USER_COUNT = "user_count";
  public static String OLD_SALT = "old_salt";
  
  public static String PORTAL = "portal";
  public static String PORTAL_RESOURCE_URL = "resource_url";
  public static String PORTAL_RESOURCE_TITLE = "resource_title";
  
  public static String TRUE = "true";
  public static String FALSE = "false";
  
  public static String FILE_NAME="file_name";
  public static String DOCTOR_VERSION = "doctor_version";
  
  /**
   * The key begins with a space. DocInfoActivity reads its extra through this constant, so senders
   * must use the constant rather than retype the text.
   */
  public static String DOC_INFO=" doc_info";
  
  public static String VALDANIX_DEF = "DEFAULT_SECRET_PLACEHOLDER";
  
}
