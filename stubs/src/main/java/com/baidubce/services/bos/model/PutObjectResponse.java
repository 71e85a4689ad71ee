// Stand-in for the object-storage client library (com.baidubce): the answer to an upload.
package com.baidubce.services.bos.model;

public class PutObjectResponse {

    private final String mETag;
    private final String mServerCallbackReturnBody;
    private final HttpResponse mHttpResponse = new HttpResponse();

    public PutObjectResponse(int statusCode, String eTag, String serverCallbackReturnBody) {
        mHttpResponse.statusCode = statusCode;
        mETag = eTag;
        mServerCallbackReturnBody = serverCallbackReturnBody;
    }

    /** The HTTP status of the upload. */
    public static class HttpResponse {
        int statusCode;

        public int getStatusCode() {
            return statusCode;
        }
    }

    public String getETag() {
        return mETag;
    }

    public String getServerCallbackReturnBody() {
        return mServerCallbackReturnBody;
    }

    public HttpResponse getHttpResponse() {
        return mHttpResponse;
    }
}
