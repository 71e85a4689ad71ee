// Stand-in for the object-storage client library (com.baidubce): an error the service answered.
package com.baidubce;

public class BceServiceException extends RuntimeException {

    private final String mErrorCode;
    private final String mRequestId;
    private final int mStatusCode;

    public BceServiceException(String message, String errorCode, String requestId, int statusCode) {
        super(message);
        mErrorCode = errorCode;
        mRequestId = requestId;
        mStatusCode = statusCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /** "Client" for a 4xx status, "Service" otherwise. */
    public String getErrorType() {
        return mStatusCode >= 400 && mStatusCode < 500 ? "Client" : "Service";
    }
}
