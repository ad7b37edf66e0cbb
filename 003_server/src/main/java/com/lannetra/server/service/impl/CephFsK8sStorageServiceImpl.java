/*
 * Provides CephFS storage on top of the base PVC handling. It reports cluster capacity in whole
 * GiB from Ceph metrics in Prometheus. To mount a volume into a pod, it first makes sure a secret
 * named csi-cephfs-secret exists in the pod's namespace, copying it from the ceph-csi namespace or
 * falling back to configured credentials. It then builds a cephfs volume from the monitor list and
 * from the subvolumePath attribute of the PV bound to the storage's PVC. The mount hooks expect a
 * VolumeMountDto carrying a K8sFactory, target namespace and storage guid.
 */
package com.lannetra.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.config.CephProperties;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.service.StorageType;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1CephFSVolumeSource;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1LocalObjectReference;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CephFsK8sStorageServiceImpl extends AbstractK8sStorageService {

    /**
     * Holds fallback Ceph monitors and credentials, used when the ceph-csi ConfigMap or Secret
     * cannot be read; Spring passes it through the Lombok-generated constructor.
     */
    final CephProperties cephProperties;

    private static final Logger LOGGER = LoggerFactory.getLogger(CephFsK8sStorageServiceImpl.class);

    @Override
    public StorageType storageType() {
        return StorageType.CEPHFS;
    }

    @Override
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        // max(ceph_pool_max_avail) is the largest free byte count among pools. Integer division by
        // 1024^3 truncates to whole GiB, so 5368709120 bytes gives 5 and anything under 1 GiB
        // gives 0. A missing result also returns 0.
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=max(ceph_pool_max_avail)");
        if (null != result && result.size() > 0) {
            String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);
            if (null != p_value) {
                return Long.parseLong(p_value) / (1024L * 1024L * 1024L);
            }
        }
        return 0L;
    }

    @Override
    public Long getSysCapacityTotal(K8sFactory k8sFactory) throws ApiException {
        // Sums total bytes across all reported series and converts them with the same truncating
        // division as above. For example, 3 TiB, or 3298534883328 bytes, gives 3072.
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=sum(ceph_cluster_total_bytes)");
        if (null != result && result.size() > 0) {
            String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);
            if (null != p_value) {
                return Long.parseLong(p_value) / (1024L * 1024L * 1024L);
            }
        }
        return 0L;
    }

    @Override
    public void volumeMountPrepare(
            List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        // The host-path mount from the base class is added first. The secret must exist before the
        // volume is added because the cephfs volume refers to it by name in the pod's namespace.
        // getPv can still throw after the secret has been created.
        super.volumeMountPrepare(volumes, volumeMounts, dto);
        CoreV1Api coreV1Api = dto.getK8sFactory().coreV1Api;
        createSecret(dto, coreV1Api);
        volumes.add(new V1Volume()
                .name(dto.getStorageGuid())
                .cephfs(new V1CephFSVolumeSource()
                        .monitors(monitors(coreV1Api))
                        .path(getPv(dto).getSpec()
                                .getCsi().getVolumeAttributes().get("subvolumePath"))
                        .user("admin")
                        .secretRef(new V1LocalObjectReference().name("csi-cephfs-secret"))));
        volumeMounts.add(new V1VolumeMount()
                .name(dto.getStorageGuid()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

    private List<String> monitors(CoreV1Api coreV1Api) {
        List<String> monitors;
        try {
            // Reads config.json from the ceph-csi ConfigMap as a JSON array and takes the
            // "monitors" list of its first entry. Only an ApiException falls back to the
            // configured monitors; parse errors or a missing key propagate.
            V1ConfigMap configMap = coreV1Api.readNamespacedConfigMap("ceph-csi-config", "ceph-csi", null);
            String config = configMap.getData().get("config.json");
            String[] array = JSON.parseArray(config).getJSONObject(0).getJSONArray("monitors")
                    .toArray(new String[0]);
            monitors = Arrays.asList(array);
        } catch (ApiException e) {
            LOGGER.warn(e.getResponseBody());
            monitors = cephProperties.getMonitors();
        }
        return monitors;
    }

    private void createSecret(VolumeMountDto dto, CoreV1Api coreV1Api) throws ApiException {
        // 构建K8s Secret
        V1Secret secret;
        // 从Namespace读取已有Secret
        try {
            // A read that fails with NotFound in the response body means the secret must be
            // created; any other API error is rethrown.
            secret = coreV1Api.readNamespacedSecret("csi-cephfs-secret", dto.getNamespace(), null);
        } catch (ApiException e) {
            if (!e.getResponseBody().contains("NotFound")) {
                throw e;
            }
            secret = null;
        }
        if (secret == null) {
            secret = new V1Secret().metadata(
                    new V1ObjectMeta().name("csi-cephfs-secret").namespace(dto.getNamespace()));
            // 从ceph-csi读取Secret信息
            try {
                V1Secret cephCsiSecret = coreV1Api.readNamespacedSecret(
                        "csi-cephfs-secret", "ceph-csi", null);
                // Copies the already encoded data map from the ceph-csi namespace unchanged.
                secret.data(cephCsiSecret.getData());
            } catch (ApiException e) {
                LOGGER.warn(e.getResponseBody());
                // Fallback for any read failure: stringData holds plain values, which the API
                // server encodes into data on creation.
                Map<String, String> stringData = new HashMap<>(6);
                stringData.put("userID", cephProperties.getUserId());
                stringData.put("userKey", cephProperties.getUserKey());
                stringData.put("adminID", cephProperties.getAdminId());
                stringData.put("adminKey", cephProperties.getAdminKey());
                secret.stringData(stringData);
            }
            // 在Namespace创建Secret
            coreV1Api.createNamespacedSecret(dto.getNamespace(), secret, null, null, null, null);
        }
    }

    @Override
    public void annotationVolumeMount(
            List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        // Unlike volumeMountPrepare, this always uses the configured monitors, names the volume
        // after dto.getVolumeName(), and neither creates the secret nor adds a host-path mount.
        // The secret must therefore already exist in the namespace.
        volumes.add(new V1Volume()
                .name(dto.getVolumeName())
                .cephfs(new
                        V1CephFSVolumeSource()
                        .monitors(cephProperties.getMonitors())
                        .path(getPv(dto).getSpec()
                                .getCsi().getVolumeAttributes().get("subvolumePath"))
                        .user("admin")
                        .secretRef(new V1LocalObjectReference().name("csi-cephfs-secret"))));
        volumeMounts.add(new V1VolumeMount()
                .name(dto.getVolumeName()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

    @Override
    public V1PersistentVolume volumeMountEnv(VolumeMountDto dto) throws Exception {
        // Only makes sure the secret exists in the target namespace; no PersistentVolume is built,
        // so callers always receive null.
        createSecret(dto, dto.getK8sFactory().coreV1Api);
        return null;
    }

}
