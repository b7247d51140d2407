/*
 * Models one adjudication line read by Gson: its category, reason, amount and any extensions.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Adjudication {

    @Expose
    public Category category;
    @Expose
    public Reason reason;
    @Expose
    public Amount amount;
    @Expose
    public List<Extension> extension;
}
