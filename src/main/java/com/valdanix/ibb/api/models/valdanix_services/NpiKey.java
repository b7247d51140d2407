/*
 * Wraps one code string as a value key whose equality and hash depend on that string alone, so it
 * can index hash-based maps and sets.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NpiKey {
    @Expose
    private String code;

    public NpiKey(String value) {
        code = value;
    }

    @Override
    public boolean equals(Object o) {
        // EqualsBuilder treats two null codes as equal, so keys built from null match each other.
        // Non-NpiKey objects are never equal.
        if (o instanceof NpiKey) {
            NpiKey key = (NpiKey) o;
            return new EqualsBuilder()
                    .append(this.code, key.code)
                    .isEquals();
        }
        return false;
    }

    /**
     * Derived from the same single field as equals, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(code)
                .toHashCode();
    }

}
