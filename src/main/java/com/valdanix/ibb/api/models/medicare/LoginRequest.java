/*
 * Gson-serialized request body carrying an authorization code, a grant type and a redirect URL,
 * each set and read through plain accessors.
 */
package com.valdanix.ibb.api.models.medicare;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    public String getCode() {
        return code;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Expose
    private String code;
    /**
     * Written under the JSON key grant_type, while code keeps its own field name.
     */
    @Expose
    @SerializedName("grant_type")
    private String grantType;
    /**
     * Both annotations apply to redirectUrl below the blank line, so it maps to redirect_url.
     */
    @Expose
    @SerializedName("redirect_url")

    private String redirectUrl;

}
