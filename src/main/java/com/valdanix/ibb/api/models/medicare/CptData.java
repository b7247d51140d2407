/*
 * Plain holder with public fields for a code, its sub-code and text.
 */
package com.valdanix.ibb.api.models.medicare;

public class CptData {
    public String code;
    public String subCode;
    public String textValue;

    public CptData() {
    }
}
