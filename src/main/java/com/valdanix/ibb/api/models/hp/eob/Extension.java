/*
 * Extension keyed by URL; its value sits in whichever value field the JSON supplies, and the
 * others stay null.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Extension {

    @Expose
    public String url;
    @Expose
    public ValueCoding valueCoding;
    @Expose
    public ValueIdentifier valueIdentifier;
    @Expose
    public ValueMoney valueMoney;
    @Expose
    public ValueQuantity valueQuantity;
}
