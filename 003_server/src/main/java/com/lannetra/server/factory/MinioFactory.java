/*
 * Holds one MinIO client built from a server URL and an access and secret key pair; the client
 * stays replaceable.
 */
package com.lannetra.server.factory;

import io.minio.MinioClient;
import io.minio.errors.InvalidEndpointException;
import io.minio.errors.InvalidPortException;

public class MinioFactory {
    public MinioClient client;

    /**
     * The client constructor throws here if the endpoint or port is invalid.
     */
    public MinioFactory(String serverUrl, String accesskey, String secretkey) throws InvalidEndpointException, InvalidPortException {
        client = new MinioClient(serverUrl, accesskey, secretkey);

    }

    public MinioClient getClient() {
        return client;
    }

    public void setClient(MinioClient client) {
        this.client = client;
    }
}
