/*
 * Declares a single accessor returning medical data as named sections of string-keyed maps.
 */
package com.valdanix.ibb;

import java.util.Map;

public interface MedicalManager {

	Map<String, Map<String, Object>> getData();

}
