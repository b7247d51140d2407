/*
 * Holds two public string arrays, cond_1 and keys, with no behaviour of its own.
 */
package com.valdanix.ibb.medicare;

public class ConditionData {


    public String[] cond_1;
    public String[] keys;
}
