// Stand-in for the object-storage client library (com.baidubce): a client-side failure.
package com.baidubce;

public class BceClientException extends RuntimeException {
    public BceClientException(String message) {
        super(message);
    }
}
