/*
 * Exposes a list of strings through getNpis.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import java.util.List;

public interface Npi {

	List<String> getNpis();
}
