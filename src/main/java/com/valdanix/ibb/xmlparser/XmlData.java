package com.valdanix.ibb.xmlparser;

import java.util.HashMap;
import java.util.Map;

/**
 * Raw values read from a downloaded TRICARE or VA XML record, kept beside the parsed data:
 * medications maps a medication key to its named cell values.
 */
public class XmlData {

    /**
     * Starts as an empty map, so entries can be added without a null check.
     */
    public Map<String, Map<String, String>> medications = new HashMap<>();

}
