package com.valdanix.ibb.api.models.hp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body; the fields map to the JSON keys code, grant_type and redirect_url.
 */
public class LoginRequest {
    
    /**
     * Nothing here is required or checked. Unset fields stay null, and Gson leaves them out unless
     * it serializes nulls.
     */
    @Expose
    private String code;
    @SerializedName("grant_type")
    @Expose
    private String grantType;
    @SerializedName("redirect_url")
    @Expose
    private String redirectUrl;

    /**
     * Return the authentication code.
     *
     * @return The authentication code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Return the grant type.
     *
     * @return The grant type.
     */
    public String getGrantType() {
        return grantType;
    }

    /**
     * Return the redirect URL.
     *
     * @return The redirect URL.
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * Set the code.
     *
     * @param code The code.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Set the grant type.
     *
     * @param grantType The grant type.
     */
    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    /**
     * Set the redirect URL.
     *
     * @param redirectUrl The redirect URL.
     */
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

}
