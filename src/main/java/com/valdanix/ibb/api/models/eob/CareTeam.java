/*
 * One care-team member read by Gson, with sequence number, provider, responsible flag, role,
 * qualification codes and extensions.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class CareTeam {

    @Expose
    public Integer sequence;
    @Expose
    public Provider provider;
    @Expose
    public Boolean responsible;
    @Expose
    public Role role;
    @Expose
    public Qualification qualification;
    @Expose
    public List<Extension> extension;
}
