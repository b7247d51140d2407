/*
 * Pairs a condition code with a standard string as a value key, with equals and hashCode built
 * from both parts so it can index maps and sets.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ConditionKey {

    @Expose
    private String code;

    @Expose
    private String std;

    public ConditionKey(String code, String std) {
        this.code = code;
        this.std = std;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ConditionKey)) {
            return false;
        }
        ConditionKey key = (ConditionKey) o;
        // EqualsBuilder treats two null parts as equal, so two keys with null codes and the same
        // std match.
        return new EqualsBuilder().append(this.code, key.code).append(this.std, key.std).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder().append(this.code).append(this.std).toHashCode();
    }

    public String getCode() {
        return this.code;
    }

    public String getStd() {
        return this.std;
    }

    /**
     * Changing either part after the key is stored in a hash map or set changes its hash and
     * leaves it unreachable there.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public void setStd(String std) {
        this.std = std;
    }
}
