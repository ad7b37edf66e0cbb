/*
 * Runs on a Spring async executor. It watches the persistent volume claims of one namespace until
 * a claim reports the requested storage capacity, then scales the "deploy-storage" deployment to
 * one replica with a JSON patch. The patch is a bean field built once and shared by all calls. API
 * and watch failures are logged and not rethrown, so the caller never sees them.
 */
package com.lannetra.server.service;

import com.google.gson.reflect.TypeToken;
import com.lannetra.server.factory.K8sFactory;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaim;
import io.kubernetes.client.util.Watch;

import java.io.IOException;

import okhttp3.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AsyncService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncService.class);

    /**
     * A JSON Patch that replaces /spec/replicas with 1; it holds no per-call data, so sharing it
     * across concurrent calls does not mix state.
     */
    V1Patch patch = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 1}]");

    @Async
    public void scaleTrack(K8sFactory k8sFactory, String namespace, Integer capacity) {
        try {
            // The 300 and true arguments are the timeout seconds and watch flag, so the stream
            // ends by itself after five minutes. When it does, the loop exits without a match and
            // the deployment is still patched.
            Call call = k8sFactory.coreV1Api.listNamespacedPersistentVolumeClaimCall(namespace, null, null,
                    null, null, null, null, null, null,
                    300, true, null);
            Watch<V1PersistentVolumeClaim> watch = Watch.createWatch(k8sFactory.client,
                    call, new TypeToken<Watch.Response<V1PersistentVolumeClaim>>() {
                    }.getType());
            try {
                // wait until the claim reports the requested capacity (in GiB)
                for (Watch.Response<V1PersistentVolumeClaim> res : watch) {
                    Quantity quantity = res.object.getStatus().getCapacity().get("storage");
                    // Converts bytes to whole GiB by three divisions by 1024, truncating; for
                    // example 10737418240 bytes gives 10 and matches a capacity of 10.
                    long storage = quantity.getNumber().longValue() / 1024 / 1024 / 1024;
                    // Any claim in the namespace reaching the size ends the wait, not only a
                    // particular one.
                    if (capacity.equals((int) storage)) {
                        break;
                    }
                }
            } finally {
                // Closing in finally releases the watch connection even when reading a response
                // throws.
                watch.close();
            }

            k8sFactory.appsV1Api.patchNamespacedDeployment("deploy-storage", namespace, patch, null, null, null, null, null);
        } catch (ApiException e) {
            LOGGER.error(e.getResponseBody());
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
    }


}
