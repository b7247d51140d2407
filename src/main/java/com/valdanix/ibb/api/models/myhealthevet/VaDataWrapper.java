/*
 * Aggregates one VA fetch: raw and annotated DataRecords, user info, a condition record list, an
 * error and parsed XML. Getters for records, user info and annotated records create and keep an
 * empty object on first call. getEobList returns the list stored by setElectronicRecords, or null
 * if none was set.
 */
package com.valdanix.ibb.api.models.myhealthevet;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.fhirdstu2.ConditionRecord;
import com.valdanix.ibb.models.VaUserInfo;
import com.valdanix.ibb.xmlparser.XmlData;

import java.util.List;

public class VaDataWrapper {

  @Expose
  private DataRecords records;

  @Expose
  private VaUserInfo userInfo;

  @Expose
  private DataRecords annotatedRecords;

  @Expose
  private List<ConditionRecord> mConditionRecord;

  public ApiError apiError;
  public XmlData xmlData;

  public DataRecords getRecords() {
    if (records == null) {
      records = new DataRecords();
    }
    return records;
  }

  public VaUserInfo getUserInfo() {
    if (userInfo == null) {
      userInfo = new VaUserInfo();
    }
    return userInfo;
  }

  public DataRecords getAnnotatedRecords() {
    if (annotatedRecords == null) {
      annotatedRecords = new DataRecords();
    }
    return annotatedRecords;
  }

  public List<ConditionRecord> getEobList() {
return mConditionRecord;
  }

  public void setAnnotatedRecords(DataRecords annotatedRecords) {
    this.annotatedRecords = annotatedRecords;
  }

  public void setElectronicRecords(List<ConditionRecord> conditionRecords) {
    mConditionRecord = conditionRecords;
  }

  public void setUserInfo(VaUserInfo userInfo) {
    this.userInfo = userInfo;
  }
}
