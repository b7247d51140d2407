/*
 * Extension read by Gson: a URL with identifier, money, coding or quantity values, each left null
 * when its key is absent.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Extension {

    @Expose
    public ValueIdentifier valueIdentifier;
    @Expose
    public ValueMoney valueMoney;
    @Expose
    public ValueCoding valueCoding;
    @Expose
    public String url;
    @Expose
    public ValueQuantity valueQuantity;

}
