/*
 * Holds one Tricare response: parsed records, user info and an annotated set of records, plus
 * public xmlData and apiError slots. The getters for records, user info and annotated records each
 * create and store an empty object on first access, so they never return null and repeated calls
 * return the same instance.
 */
package com.valdanix.ibb.api.models.tricare;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.models.TricareUserInfo;
import com.valdanix.ibb.xmlparser.XmlData;

public class TricareDataWrapper {
    @Expose
    private DataRecords records;

    @Expose
    private TricareUserInfo userInfo;

    @Expose
    private DataRecords annotatedRecords;

    public XmlData xmlData;

    public ApiError apiError;

    public DataRecords getRecords() {
        if (records == null) {
            records = new DataRecords();
        }
        return records;
    }


    public TricareUserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new TricareUserInfo();
        }
        return userInfo;
    }

    public DataRecords getAnnotatedRecords() {
        if (annotatedRecords == null) {
            annotatedRecords = new DataRecords();
        }
        return annotatedRecords;
    }

    public void setAnnotatedRecords(DataRecords annotatedRecords) {
        this.annotatedRecords = annotatedRecords;
    }

    public void setUserInfo(final TricareUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
