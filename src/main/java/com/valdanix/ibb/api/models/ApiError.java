/*
 * Carries an error as an integer code plus a message, and can be passed between Android components
 * as a Parcelable. The class defines named negative codes, but its constructors accept any int.
 */
package com.valdanix.ibb.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ApiError implements Parcelable {
  /**
   * Every named code is negative and distinct; the values jump from -11 to -22, so a new code has
   * to be checked against both runs to avoid a clash.
   */
  public static final  int NETWORK_NOT_FOUND              = -1;
  public static final  int UNKNOWN                        = -2;
  public static final  int INCOMPLETE_DATA                = -3;
  public static final  int USER_MUST_REAUTHENTICATE       = -4;
  public static final  int CONNECTION_EXCEPTION           = -5;
  public static final  int BILLING_ERROR                  = -6;
  public static final  int PATIENT_NOT_FOUND              = -7;
  public static final  int OFFLINE                        = -8;
  public static final  int SHOW_TOAST                     = -9;
  public static final  int UPGRADE_REQUIRES_ONLINE        = -10;
  public static final  int TASK_CANCELLED                 = -11;
  public static final  int HX_SERVICE_EXCEPTION           = -22;
  public static final  int SCOPE_ERROR                    = -23;
  private static final String TAG                         = ApiError.class.getSimpleName();

  private int code;
  private String message;

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Logs at debug level each time this constructor runs; the Parcel and no-arg constructors do not
   * log.
   */
  public ApiError(int code, String message) {
    Log.d(TAG, "ApiError: constructor");
    this.message = message;
    this.code = code;
  }

  /**
   * Reads the message before the code, the same order writeToParcel writes them; changing one
   * order without the other swaps the fields.
   */
  public ApiError(Parcel in) {
    this.message = in.readString();
    this.code = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.message);
    dest.writeInt(this.code);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
    @Override
    public ApiError createFromParcel(Parcel source) {
      return new ApiError(source);
    }

    @Override
    public ApiError[] newArray(int size) {
      return new ApiError[size];
    }
  };

  /**
   * Leaves code at 0, which matches none of the named constants, and message null.
   */
  public ApiError() {}
}
