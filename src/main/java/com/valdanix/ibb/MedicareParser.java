/*
 * Turns a decrypted plain-text export into nested maps keyed by section title. The static mDoc
 * table tells, for each known section, which field starts a repeating group, which starts a
 * sub-group inside it, and which repeats as a plain list. An empty string means that level is
 * absent. parse treats text between paired dashed lines as headers and other "name: value" lines
 * as data, placing each into the newest section, group or sub-group map.
 */
package com.valdanix.ibb;

import android.util.Log;

import com.valdanix.ibb.api.Api;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MedicareParser {
	
	/**
	 * Filled once at class load and only read by parse. Header text must match these titles
	 * exactly after trimming.
	 */
	static HashMap<String, Map<String, String>> mDoc = new HashMap<String,Map<String,String>>();
	static{
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put("Title", "Demographic");
		hm.put("GroupStart", "");
		hm.put("SubGroupStart", "");
		hm.put("SubGroupArray", "");
		HashMap<String,String> hm0 = new HashMap<String,String>();
		hm0.put("Title", "Emergency Contact");
		hm0.put("GroupStart", "Contact Name");
		hm0.put("SubGroupStart", "");
		hm0.put("SubGroupArray", "");
		HashMap<String,String> hm1 = new HashMap<String,String>();
		hm1.put("Title", "Self Reported Medical Conditions");
		hm1.put("GroupStart", "Condition Name");
		hm1.put("SubGroupStart", "");
		hm1.put("SubGroupArray", "");
		HashMap<String,String> hm2 = new HashMap<String,String>();
		hm2.put("Title", "Self Reported Allergies");
		hm2.put("GroupStart", "Allergy Name");
		hm2.put("SubGroupStart", "");
		hm2.put("SubGroupArray", "");
		HashMap<String,String> hm3 = new HashMap<String,String>();
		hm3.put("Title", "Self Reported Implantable Device");
		hm3.put("GroupStart", "Device Name");
		hm3.put("SubGroupStart", "");
		hm3.put("SubGroupArray", "");
		HashMap<String,String> hm4 = new HashMap<String,String>();
		hm4.put("Title", "Self Reported Immunizations");
		hm4.put("GroupStart", "Immunization Name");
		hm4.put("SubGroupStart", "");
		hm4.put("SubGroupArray", "");
		HashMap<String,String> hm5 = new HashMap<String,String>();
		hm5.put("Title", "Self Reported Labs and Tests");
		hm5.put("GroupStart", "Test/Lab Type");
		hm5.put("SubGroupStart", "");
		hm5.put("SubGroupArray", "");
		HashMap<String,String> hm6 = new HashMap<String,String>();
		hm6.put("Title", "Self Reported Vital Statistics");
		hm6.put("GroupStart", "Immunization Name");
		hm6.put("SubGroupStart", "");
		hm6.put("SubGroupArray", "");
		HashMap<String,String> hm7 = new HashMap<String,String>();
		hm7.put("Title", "Family Medical History");
		hm7.put("GroupStart", "Family Member");
		hm7.put("SubGroupStart", "Type");
		hm7.put("SubGroupArray", "Description");
		HashMap<String,String> hm8 = new HashMap<String,String>();
		hm8.put("Title", "Drugs");
		hm8.put("GroupStart", "Drug Name");
		hm8.put("SubGroupStart", "");
		hm8.put("SubGroupArray", "");
		HashMap<String,String> hm9 = new HashMap<String,String>();
		hm9.put("Title", "Preventive Services");
		hm9.put("GroupStart", "Description");
		hm9.put("SubGroupStart", "");
		hm9.put("SubGroupArray", "");
		HashMap<String,String> hm10 = new HashMap<String,String>();
		hm10.put("Title", "Providers");
		hm10.put("GroupStart", "Provider Name");
		hm10.put("SubGroupStart", "");
		hm10.put("SubGroupArray", "");
		HashMap<String,String> hm11 = new HashMap<String,String>();
		hm11.put("Title", "Pharmacies");
		hm11.put("GroupStart", "Pharmacy Name");
		hm11.put("SubGroupStart", "");
		hm11.put("SubGroupArray", "");
		HashMap<String,String> hm13 = new HashMap<String,String>();
		hm13.put("Title", "Plans");
		hm13.put("GroupStart", "Contract ID/Plan ID");
		hm13.put("SubGroupStart", "");
		hm13.put("SubGroupArray", "");
		HashMap<String,String> hm14 = new HashMap<String,String>();
		hm14.put("Title", "Employer Subsidy");
		hm14.put("GroupStart", "");
		hm14.put("SubGroupStart", "");
		hm14.put("SubGroupArray", "");
		HashMap<String,String> hm15 = new HashMap<String,String>();
		hm15.put("Title", "Primary Insurance");
		hm15.put("GroupStart", "MSP Type");
		hm15.put("SubGroupStart", "");
		hm15.put("SubGroupArray", "");
		HashMap<String,String> hm16 = new HashMap<String,String>();
		hm16.put("Title", "Other Insurance");
		hm16.put("GroupStart", "MSP Type");
		hm16.put("SubGroupStart", "");
		hm16.put("SubGroupArray", "");
		HashMap<String,String> hm17 = new HashMap<String,String>();
		hm17.put("Title", "Claim Summary");
		hm17.put("GroupStart", "Claim Number");
		hm17.put("SubGroupStart", "Line number");
		hm17.put("SubGroupArray", "");
		
		mDoc.put("Demographic", hm);
		mDoc.put("Emergency Contact", hm0);
		mDoc.put("Self Reported Medical Conditions", hm1);
		mDoc.put("Self Reported Allergies", hm2);
		mDoc.put("Self Reported Implantable Device", hm3);
		mDoc.put("Self Reported Immunizations", hm4);
		mDoc.put("Self Reported Labs and Tests", hm5);
		mDoc.put("Self Reported Vital Statistics", hm6);
		mDoc.put("Family Medical History", hm7);
		mDoc.put("Drugs", hm8);
		mDoc.put("Preventive Services", hm9);
		mDoc.put("Providers", hm10);
		mDoc.put("Pharmacies", hm11);
		mDoc.put("Self Reported Immunizations", hm4);
		mDoc.put("Plans", hm13);
		mDoc.put("Employer Subsidy", hm14);
		mDoc.put("Primary Insurance", hm15);
		mDoc.put("Other Insurance", hm16);
		mDoc.put("Claim Summary", hm17);
	}
	
	public Map<String, Map<String, Object>> parse(Api api) {
		
		Map<String, Map<String,Object>> claims = new HashMap<String, Map<String,Object>>();
		
		try {
			// Reads the file from a folder named by the user id under the api's files dir,
			// decrypted with the api's AES encrypter.
			byte[] data = DataStore.getRawData(api.getAesEncrypter(), new File(api.getFilesDir(), api.getUserid() + "/medicare.txt"));
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			BufferedReader bfr = new BufferedReader(new InputStreamReader(bais));
			
			boolean groupStart = false;
			String title = null;
			ArrayList<Object> groups = null;
			ArrayList<Object> sgArray = null;
			ArrayList<Object> sgGroups = null;
			// map that receives the following key/value lines: section, group or sub-group
			Map<String, Object> sgMap =null;
			
			String temp = null;
			while ((temp = bfr.readLine()) != null) {
				// Dashed lines pair around a header: the first turns header mode on and the second
				// turns it off. Any line starting with seven dashes toggles the mode.
				if (temp.startsWith("-------")) {
					groupStart = !groupStart;
				} else {
					String key = null;
					if (groupStart) {
						key = temp.trim();
					} else {
						key = null;
					}
					
					Log.w("title", "title:" + key);
					if (key != null && ! "".equals(key)) {
						String[] values = parsedValue(key);
						// Such headers are dropped, leaving the current section and maps as they
						// were.
						if (values != null && "Claim Lines for Claim Number".equals(values[0])) {
							continue;
						}
						// A known title starts a fresh section map in the result, replacing any
						// earlier one with that title. An unknown header leaves title unchanged,
						// so later lines still follow the previous section's fields.
						if (mDoc.containsKey(key)) {
							title = key;
							sgMap = new HashMap<String, Object>();
							claims.put(title, sgMap);							
							if (! "".equals(mDoc.get(title).get("GroupStart"))) {
								groups = new ArrayList<Object>(); 
								sgMap.put(mDoc.get(title).get("GroupStart"), groups);
							} else {
								// Without a group field, all lines stay in the section map. For
								// example, Demographic's "Name: X" becomes an entry of its section
								// map.
								groups = null;
								sgArray = null;
								sgGroups = null;
							}
						} else {
							// An unknown header sends the following lines to a map that is not stored.
							sgMap = new HashMap<String, Object>();
						}
					} else {
						if (title == null) continue;
						// The line is split at the first colon only, so "Time: 10:30" keeps
						// "10:30" as its value.
						String[] values = parsedValue(temp);
						if (values != null && ! "".equals(values[0])) {
							
							// Names compare exactly and untrimmed. "Family Member: Mother" appends
							// {Family Member=Mother, Mother=[...]} to the section's list, and the
							// list under Mother receives the sub-groups.
							if (values[0].equals(mDoc.get(title).get("GroupStart"))) {
								sgMap = new HashMap<String, Object>();
								sgMap.put(values[0].trim(), values[1].trim());
								groups.add(sgMap);
								if (! "".equals(mDoc.get(title).get("SubGroupStart"))) {
									sgGroups = new ArrayList<Object>(); 
									sgMap.put(values[1].trim(), sgGroups);
								}
							} else if (values[0].equals(mDoc.get(title).get("SubGroupStart")) ){
								// A sub-group line must follow a group line of the same section.
								// For example, "Type: Heart" adds {Type=Heart, Heart=[...]} to
								// Mother's list.
								sgMap = new HashMap<String, Object>();
								// A line like "Type:" has an empty second part, so an empty
								// value is stored.
								if (1 > values.length - 1) {
									sgMap.put(values[0].trim(), "");
								} else {
									sgMap.put(values[0].trim(), values[1].trim());
								}								
								sgGroups.add(sgMap);
								if (! "".equals(mDoc.get(title).get("SubGroupArray"))) {
									sgArray = new ArrayList<Object>(); 
									sgMap.put(values[1].trim(), sgArray);
								}
							} else if (values[0].equals(mDoc.get(title).get("SubGroupArray")) ){
								// Only the trimmed value is kept. A later "Description: x" adds x
								// to Heart's list.
								sgArray.add(values[1].trim());
							} else {
									// Other fields go into the map opened last, so after "Line
									// number: 1" a claim's fields land in that line's map. A
									// repeated name overwrites its earlier value.
									if (1 > values.length - 1) {
										sgMap.put(values[0].trim(), "");
									} else {
										sgMap.put(values[0].trim(), values[1].trim());
									}								
								}
								
							}
						
						} 
				}
			}
			}  catch (Exception e) {
				// Errors are printed and swallowed, and the caller gets whatever was parsed before
				// the failure.
				e.printStackTrace();
			}
		return claims;
	}

	/**
	 * Removes every hyphen, not just the border, so "----- Self-Reported -----" gives
	 * "SelfReported". Returns null for lines not starting with five dashes.
	 */
	String getTitle(String key) {
		return (key.startsWith("-----")) ? key.replace("-", "").trim() : null;
	}
	
	/**
	 * Splits at the first colon only. A line with no colon, or with a colon as its first
	 * character, gives null and is skipped. Otherwise the limit of 2 always yields two parts, so
	 * "Type:" gives "Type" and "".
	 */
	String[] parsedValue(String temp) {
		return (temp.indexOf(':') > 0) ? temp.split("\\:", 2) : null;
	}
	
	void debug(String title, String debug) {		
		println(Log.WARN, title, debug);
	}
	
	/**
	 * Logs in pieces. While the running count returned by Log.println is below the message length,
	 * it logs the rest of the message starting one character past that count.
	 */
	private void println(int priority, String tag, String msg) {
		int length = msg.length();
	
		int wrote = Log.println(priority, tag, msg);
		while (length > wrote) {
			wrote += Log.println(priority, tag, msg.substring(wrote + 1));
		}
	}
	
}
