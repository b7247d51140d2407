/*
 * Wraps a single hash string so it can be matched against a Medication by that hash.
 */
package com.valdanix.ibb.models;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HashMedication {

    @Expose
    private String hash;

    public HashMedication(String hash) {
        this.hash = hash;
    }

    /**
     * Treats the argument as a Medication and compares this hash with its getHash(); two null
     * hashes count as equal.
     */
    public boolean equals(Object o) {
        return new EqualsBuilder()
            .append(hash, ((Medication) o).getHash())
            .isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder()
            .append(hash)
            .toHashCode();
    }
}
