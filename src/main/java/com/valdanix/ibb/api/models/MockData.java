/*
 * Gson target for a bundled data set: a Medicare patient, user info, and a list of Bundle objects
 * read from the eob key.
 */
package com.valdanix.ibb.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.medicare.MedicarePatient;
import com.valdanix.ibb.api.models.medicare.MedicareUserInfo;

import java.util.List;

public class MockData {

  @Expose
  public MedicarePatient patient;
  @Expose
  @SerializedName("eob")
  public List<Bundle> bundle;
  @Expose
  public MedicareUserInfo user;
}
