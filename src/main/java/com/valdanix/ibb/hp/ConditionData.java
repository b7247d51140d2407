/*
 * Plain holder for two public string arrays, keys and cond_1, without behaviour.
 */
package com.valdanix.ibb.hp;

public class ConditionData {
    public String[] keys;
    public String[] cond_1;
}
