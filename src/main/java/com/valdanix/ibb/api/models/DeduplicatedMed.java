/*
 * Minimal contract for a deduplicated medication item: a code string and its model type.
 */
package com.valdanix.ibb.api.models;

import com.valdanix.ibb.api.Api;

public interface DeduplicatedMed {
  public String getCode();
  public Api.ModelType getType();
}
