/*
 * Plain holder of a code, a hash and a standard, with fields marked for Gson. It has no Parcelable
 * support and does not override equals or hashCode, so instances compare by reference.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.Api;

public class ServerDrug {
    @Expose
    public String code;
    @Expose
    private String hash;
    @Expose
    public Api.Standard standard;

    public ServerDrug() {

    }

    /**
     * Sets the hash only, leaving code and standard null.
     */
    public ServerDrug(String hash) {

        this.hash = hash;
    }

    /**
     * Sets all three fields.
     */
    public ServerDrug(String hash, String code, Api.Standard standard) {
        this.code = code;
        this.standard = standard;
        this.hash = hash;
    }

    public String getCode() {
        return code;
    }

    public String getHash() {
        return hash;
    }

    public Api.Standard getStandard() {
        return standard;
    }

    public void setCode(String code) {

        this.code = code;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setStandard(Api.Standard standard) {
        this.standard = standard;
    }
}
