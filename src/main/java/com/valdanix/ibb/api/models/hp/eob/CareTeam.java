/*
 * Care team member: provider, role, qualification, extensions and sequence number.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class CareTeam {

    @Expose
    public List<Extension> extension;
    @Expose
    public Provider provider;
    @Expose
    public Qualification qualification;
    /**
     * Boxed Boolean, so a missing flag reads as null, not false.
     */
    @Expose
    public Boolean responsible;
    @Expose
    public Role role;
    @Expose
    public Integer sequence;
    
}
