/*
 * Pairs a list of Drug results with an ApiError in one return value; both fields are public and
 * set at construction.
 */
package com.valdanix.ibb.api.models;

import com.valdanix.ibb.api.models.valdanix_services.Drug;

import java.util.List;

public class DrugListWrapper {
  public  List<Drug> drugs;
  public ApiError apiError;

  public DrugListWrapper(ApiError apiError, List<Drug> drugs) {
    this.drugs = drugs;
    this.apiError = apiError;
  }
}
