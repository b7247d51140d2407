/*
 * Wraps a single hash string so it can be matched against a Condition by that hash.
 */
package com.valdanix.ibb.models;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HashCondition {

    @Expose
    private String hash;

    public HashCondition(String hash) {
        this.hash = hash;
    }

    /**
     * Treats the argument as a Condition and compares this hash with its getHash(); two null
     * hashes count as equal.
     */
    public boolean equals(Object o) {
        return new EqualsBuilder()
            .append(hash, ((Condition) o).getHash())
            .isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder()
            .append(hash)
            .toHashCode();
    }
}
