// Stand-in for the object-storage client library (com.baidubce): an access key pair.
package com.baidubce.auth;

public class DefaultBceCredentials {

    private final String mAccessKeyId;
    private final String mSecretKey;

    public DefaultBceCredentials(String accessKeyId, String secretKey) {
        mAccessKeyId = accessKeyId;
        mSecretKey = secretKey;
    }
}
