package com.valdanix.ibb.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    /**
     * Wraps the code and message in a new IabResult, so getResult() is never null from this
     * constructor.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult resultParam) {
        this(resultParam, null);
    }

    public IabException(int resultParam, String message, Exception cause) {
        this(new IabResult(resultParam, message), cause);
    }

    /**
     * The exception message is taken from the result, so resultParam must not be null.
     */
    public IabException(IabResult resultParam, Exception cause) {
        super(resultParam.getMessage(), cause);
        mResult = resultParam;
    }

    public IabResult mResult;

    public IabResult getResult() {
        return mResult;
    }
}
