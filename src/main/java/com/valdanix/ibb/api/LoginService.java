/*
 * Declares an empty interface for a login service, with no methods.
 */
package com.valdanix.ibb.api;

public interface LoginService {

}
