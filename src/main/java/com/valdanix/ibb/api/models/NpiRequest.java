/*
 * Request body whose list of strings Gson writes under the NPI_ARRAY key.
 */
package com.valdanix.ibb.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NpiRequest {

  @Expose
  @SerializedName(value = "NPI_ARRAY")
  private List<String> npiList;

  public List<String> getNpiList() {
    return npiList;
  }

  public void setNpiList(List<String> npiList) {
    this.npiList = npiList;
  }
}
