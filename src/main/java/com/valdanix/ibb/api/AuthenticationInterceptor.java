/*
 * Class with a single private field holding an authentication token string.
 */
package com.valdanix.ibb.api;

public class AuthenticationInterceptor {
    private String authToken;
}
