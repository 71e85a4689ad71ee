// Stand-in for the object-storage client library (com.baidubce): the storage service can't be
// had, so this client writes nothing remote and every upload fails as an unreachable service.
package com.baidubce.services.bos;

import com.baidubce.BceClientException;
import com.baidubce.services.bos.model.PutObjectResponse;

import java.io.File;

public class BosClient {

    private final BosClientConfiguration mConfig;

    public BosClient(BosClientConfiguration config) {
        mConfig = config;
    }

    public PutObjectResponse putObject(String bucketName, String key, File file) {
        throw new BceClientException("Unable to reach " + mConfig.protocol.name().toLowerCase() + "://"
                + mConfig.endpoint + "/" + bucketName + "/" + key + ": object storage is not available");
    }
}
