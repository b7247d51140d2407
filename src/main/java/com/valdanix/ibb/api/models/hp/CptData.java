/*
 * Plain public-field holder for a code, a sub-code and a text value.
 */
package com.valdanix.ibb.api.models.hp;

public class CptData {
    public String code;
    public String subCode;
    public String textValue;
}
