// Stand-in for the object-storage client library (com.baidubce): the client's settings.
package com.baidubce.services.bos;

import com.baidubce.Protocol;
import com.baidubce.auth.DefaultBceCredentials;

public class BosClientConfiguration {

    Protocol protocol = Protocol.HTTPS;
    DefaultBceCredentials credentials;
    String endpoint;
    int connectionTimeoutInMillis;
    int socketTimeoutInMillis;

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public void setCredentials(DefaultBceCredentials credentials) {
        this.credentials = credentials;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setConnectionTimeoutInMillis(int timeout) {
        connectionTimeoutInMillis = timeout;
    }

    public void setSocketTimeoutInMillis(int timeout) {
        socketTimeoutInMillis = timeout;
    }
}
