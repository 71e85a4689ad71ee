// Stand-in for the network library's (com.baidu.turbonet) request error.
package com.baidu.turbonet.net;

import java.io.IOException;

public class UrlRequestException extends IOException {

    private final int mInternalErrorCode;

    public UrlRequestException(String message, int internalErrorCode) {
        super(message);
        mInternalErrorCode = internalErrorCode;
    }

    public int getCronetInternalErrorCode() {
        return mInternalErrorCode;
    }
}
