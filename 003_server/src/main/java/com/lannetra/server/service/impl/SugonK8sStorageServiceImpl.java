/*
 * Reports cluster capacity and builds NFS pod volumes for a storage backend whose connection
 * settings are kept in a fixed Kubernetes secret in kube-system. Both capacity methods read that
 * secret and build a Basic credential from its account and base64-encoded secret fields. They then
 * call the management server's /cluster/capacity endpoint through the single HTTPS client built at
 * startup, and convert the chosen byte count to whole GiB. The two mount methods add a volume and
 * a volume mount that share one name, with the NFS source pointing at the host stored in the
 * secret. Every call reads the secret again, so new values are picked up without rebuilding the
 * bean.
 */
package com.lannetra.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.service.StorageType;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1NFSVolumeSource;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.stereotype.Service;

@Service
public class SugonK8sStorageServiceImpl extends AbstractK8sStorageService {
    /**
     * Set by init after construction and then shared by both capacity methods; it stays null until
     * Spring runs the PostConstruct method.
     */
    private OkHttpClient httpClient;


    @Override
    public StorageType storageType() {
        return StorageType.SUGON;
    }

    /**
     * Runs once after Spring creates the bean, so httpClient is ready before any capacity method
     * can be called.
     */
    @PostConstruct
    private void init() throws Exception {
        // The management server's certificate is not verified
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};

        HostnameVerifier hostnameVerifier = (hostname, session) -> true;

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, new SecureRandom());

        httpClient = new OkHttpClient.Builder().sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]).hostnameVerifier(hostnameVerifier).build();

    }

    /**
     * Returns available capacity in whole GiB, or 0 when the HTTP status is not successful or
     * err_no is non-zero; I/O failures are rethrown as RuntimeException. Each division truncates,
     * so a cluster_avail_bytes of 5368709119 gives 5242879, then 5119, then 4, not 5.
     */
    @Override
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        Map<String, byte[]> stringByteMap = getConfigs(k8sFactory);
        // The stored secret field is itself base64, so it is decoded before account:secret is
        // formed, and that pair is base64-encoded again for the Basic header. new String uses the
        // platform default charset.
        String authentication = Base64.getEncoder().encodeToString(String.format("%s:%s", new String(stringByteMap.get("account")), new String(Base64.getDecoder().decode(stringByteMap.get("secret")))).getBytes());
        // MngtServer and MngtPort supply host and port; if either key is missing, new String
        // receives null and throws NullPointerException.
        String baseUrl = String.format("https://%s:%s", new String(stringByteMap.get("MngtServer")), new String(stringByteMap.get("MngtPort")));
        String url = baseUrl + "/cluster/capacity";
        Request request = new Request.Builder().url(url).addHeader("Authorization", "Basic " + authentication).addHeader("Content-Type", "application/json").get().build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String string = response.body().string();
                JSONObject jsonObject = JSON.parseObject(string);
                // fastjson's getIntValue returns 0 when err_no is absent, so a body with no err_no
                // is treated as success.
                int err_no = jsonObject.getIntValue("err_no");
                if (err_no == 0) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    Long effective_capacity = result.getLong("cluster_avail_bytes") / 1024 / 1024 / 1024;
                    return effective_capacity;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return 0L;
    }

    /**
     * Uses the same request and error handling as getSysCapacityRemained, but reads
     * cluster_total_bytes, also truncated to whole GiB. A result of 0 means the call failed or the
     * server reported an error.
     */
    @Override
    public Long getSysCapacityTotal(K8sFactory k8sFactory) throws ApiException {
        Map<String, byte[]> stringByteMap = getConfigs(k8sFactory);
        String authentication = Base64.getEncoder().encodeToString(String.format("%s:%s", new String(stringByteMap.get("account")), new String(Base64.getDecoder().decode(stringByteMap.get("secret")))).getBytes());
        String baseUrl = String.format("https://%s:%s", new String(stringByteMap.get("MngtServer")), new String(stringByteMap.get("MngtPort")));
        String url = baseUrl + "/cluster/capacity";
        Request request = new Request.Builder().url(url).addHeader("Authorization", "Basic " + authentication).addHeader("Content-Type", "application/json").get().build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String string = response.body().string();
                JSONObject jsonObject = JSON.parseObject(string);
                int err_no = jsonObject.getIntValue("err_no");
                if (err_no == 0) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    Long effective_capacity = result.getLong("cluster_total_bytes") / 1024 / 1024 / 1024;
                    return effective_capacity;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return 0L;
    }


    /**
     * Lets the parent add its entries first, then appends an NFS volume named by the storage GUID
     * and a mount that references the same name, which is how the pod spec links them. Read-only
     * is set on both. The export path swaps every hyphen in the name from getVolumeName for an
     * underscore, so ab-cd-12 mounts /mnt/fs/ab_cd_12.
     */
    @Override
    public void volumeMountPrepare(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        super.volumeMountPrepare(volumes, volumeMounts, dto);
        volumes.add(new V1Volume()
                .name(dto.getStorageGuid())
                .nfs(new V1NFSVolumeSource()
                        .server(getServerAddr(dto))
                        .path("/mnt/fs/" + getVolumeName(dto).replace("-", "_"))
                        .readOnly(dto.getReadOnly())));
        volumeMounts.add(new V1VolumeMount()
                        .name(dto.getStorageGuid())
                        .mountPath(dto.getMountPath())
                        .subPath(dto.getSubPath())
                .readOnly(dto.getReadOnly()));
    }

    /**
     * Builds the same NFS volume and mount as volumeMountPrepare, but names both by
     * dto.getVolumeName and does not call the parent, so only these two entries are added.
     */
    @Override
    public void annotationVolumeMount(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        volumes.add(new V1Volume()
                .name(dto.getVolumeName())
                .nfs(new V1NFSVolumeSource()
                        .server(getServerAddr(dto))
                        .path("/mnt/fs/" + getVolumeName(dto).replace("-", "_"))
                        .readOnly(dto.getReadOnly())));
        volumeMounts.add(new V1VolumeMount()
                .name(dto.getVolumeName())
                .mountPath(dto.getMountPath())
                .subPath(dto.getSubPath())
                .readOnly(dto.getReadOnly()));
    }
    /**
     * Reads the secret again on each call; the BusinessVIPDomainName value becomes the NFS server
     * address.
     */
    private String getServerAddr(VolumeMountDto dto) throws ApiException {
        return new String(getConfigs(dto.getK8sFactory()).get("BusinessVIPDomainName"));
    }

    /**
     * Callers use the keys account, secret, MngtServer, MngtPort and BusinessVIPDomainName from
     * this map. An ApiException propagates if the secret cannot be read, for example when it does
     * not exist.
     */
    private Map<String,byte[]> getConfigs(K8sFactory k8sFactory) throws ApiException {
        V1Secret secret = k8sFactory.coreV1Api.readNamespacedSecret("sugon-backend", "kube-system",null);
        Map<String,byte[]> configs = secret.getData();
        return configs;
    }

}
