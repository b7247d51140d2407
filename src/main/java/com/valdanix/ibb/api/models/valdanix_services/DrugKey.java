/*
 * Wraps a drug hash as a key whose equality and hash code depend only on that string, so drugs
 * with the same hash map to one entry.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DrugKey {
    @Expose
    private String hash;


    public DrugKey(String hash) {
        this.hash = hash;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DrugKey)) {
            return false;
        }
        DrugKey key = (DrugKey) o;
        return new EqualsBuilder().append(this.hash, key.hash).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder().append(this.hash).toHashCode();
    }

    public String getHash() {
        return this.hash;
    }

    /**
     * Setting a new hash on a key already held in a hash-based collection makes it unreachable
     * there.
     */
    public void setHash(String hash) {
        this.hash = hash;
    }
}
