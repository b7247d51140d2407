/*
 * One adjudication result: an amount, its category, a reason and any extensions.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Adjudication {
    
    @Expose
    public Amount amount;
    @Expose
    public Category category;
    @Expose
    public List<Extension> extension;
    @Expose
    public Reason reason;
}
