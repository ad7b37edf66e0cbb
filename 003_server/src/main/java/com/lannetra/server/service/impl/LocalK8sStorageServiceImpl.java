/*
 * Implements local-disk storage: it measures one node filesystem through Prometheus node metrics
 * and mounts the persistent volume's host path directly into pods. The filesystem's mount point
 * and node come from the injected properties local.mount.path and local.node.ip. These two values
 * form the label filter for both capacity queries. Both mount methods copy the host path from the
 * persistent volume that getPv returns.
 */
package com.lannetra.server.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.service.StorageType;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LocalK8sStorageServiceImpl extends AbstractK8sStorageService {

    @Override
    public StorageType storageType() {
        return StorageType.LOCAL;
    }

    /**
     * This mount point is placed into the mountpoint label filter of both capacity queries.
     */
    @Value("${local.mount.path}")
    private String localMountPath;

    /**
     * This value is matched against the kubernetes_node label, so it must equal that label's value
     * in the node metrics.
     */
    @Value("${local.node.ip}")
    private String localNodeIp;

    @Override
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        // The query uses the available bytes of the configured filesystem on the configured node.
        // The first series' value is parsed and truncated to whole GiB, so 2147483648 bytes gives
        // 2. A null or empty result gives 0.
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=node_filesystem_avail_bytes{mountpoint='" + localMountPath + "',kubernetes_node='" + localNodeIp + "'}");
        if (null != result && !result.isEmpty()) {
            String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);
            if (null != p_value) {
                return Long.parseLong(p_value) / (1024 * 1024 * 1024);
            }
        }
        return 0L;
    }

    @Override
    public Long getSysCapacityTotal(K8sFactory k8sFactory) throws ApiException {
        // This is the same filter and conversion, applied to the filesystem's total size.
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=node_filesystem_size_bytes{mountpoint='" + localMountPath + "',kubernetes_node='" + localNodeIp + "'}");
        if (null != result && !result.isEmpty()) {
            String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);
            if (null != p_value) {
                return Long.parseLong(p_value) / (1024 * 1024 * 1024);
            }
        }
        return 0L;
    }

    @Override
    public void volumeMountPrepare(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        // The parent preparation runs before this volume is added.
        super.volumeMountPrepare(volumes, volumeMounts, dto);
        // The pod volume reuses the persistent volume's hostPath path unchanged, so the pod
        // reaches the same node directory. The volume is named by the storage guid, which the
        // mount below references.
        volumes.add(new V1Volume().name(dto.getStorageGuid()).hostPath(new V1HostPathVolumeSource().path(getPv(dto).getSpec().getHostPath().getPath())));
        volumeMounts.add(new V1VolumeMount().name(dto.getStorageGuid()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

    @Override
    public void annotationVolumeMount(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        // This builds the same host-path volume without the parent preparation. It is named from
        // dto.getVolumeName().
        volumes.add(new V1Volume().name(dto.getVolumeName()).hostPath(new V1HostPathVolumeSource().path(getPv(dto).getSpec().getHostPath().getPath())));
        volumeMounts.add(new V1VolumeMount().name(dto.getVolumeName()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

}
