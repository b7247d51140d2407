/*
 * Inserts a dot after the third character of codes longer than three characters that contain no
 * dot yet; both methods behave identically.
 */
package com.valdanix.ibb.api;

public class MedlineUtils {

    /**
     * A null code throws. Example: "25000" becomes "250.00", while "250" and "250.0" are returned
     * unchanged.
     */
    public String formatIc9(String code) {
        int len = code.length();
        if (code.indexOf(".") != -1) return code;

        if (len == 3) return code;
        if (len > 3) return new StringBuffer(code).insert(3, ".").toString();

        return code;
    }

    public String formatIc10(String code) {
        int len = code.length();
        if (code.indexOf(".") != -1) return code;

        if (len == 3) return code;
        if (len > 3) return new StringBuffer(code).insert(3, ".").toString();

        return code;
    }
}
