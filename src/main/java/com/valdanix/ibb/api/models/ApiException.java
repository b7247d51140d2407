/*
 * Wraps connection and HTTP failures in one checked exception that exposes a numeric status code,
 * a message and a lazily created list of ApiError values.
 */
package com.valdanix.ibb.api.models;

import com.bumptech.glide.load.HttpException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

//Wrapping everything in http or connection exceptions to have one class to handle.
public class ApiException extends Exception {

  public static final int UNKNOWN_ERROR = -1;
  public static final int RESPONSE_ERROR_STREAM_NULL = -2;
  public static final int FATAL_ERROR = -3;

  private List<String> messages;
  private String message;
  private int statusCode;
  public static String RESPONSE_ERROR_STREAM_NULL_MSG = "Error stream null";

  public ApiException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
    this.message = message;
  }

  /**
   * Copies code and message from the cause only for UnknownHostException (code UNKNOWN_ERROR) and
   * Glide's HttpException (its own status code); any other cause leaves them at 0 and null.
   */
  public ApiException(Throwable throwable) {
    super(throwable);

    if (throwable instanceof UnknownHostException) {
      UnknownHostException unknownHostException = (UnknownHostException) throwable;
      statusCode = UNKNOWN_ERROR;
      message = unknownHostException.getMessage();
    }

    if (throwable instanceof HttpException) {
      HttpException e = (HttpException) throwable;
      statusCode = e.getStatusCode();
      message = e.getMessage();
    }
  }

  public int getHttpStatusCode() {
    return this.statusCode;
  }

  public void setHttpStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * Returns this class's own field, not the superclass message, so a wrapping instance reports
   * only what the constructor copied.
   */
  public String getMessage() {
    return message;
  }

  public List<String> getMessages() {
    return messages;
  }

  private List<ApiError> mErrors;

  /**
   * Creates the list on first access, so it never returns null and callers can add errors straight
   * into it.
   */
  public List<ApiError> getErrors() {
    if (mErrors == null) {
      mErrors = new ArrayList<>();
    }

    return mErrors;
  }

}
