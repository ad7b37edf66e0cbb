/*
 * Implements the LeoFS storage backend: it reports capacity from Prometheus and mounts volumes as
 * node host paths under /datapool. The capacity queries divide by 1024³ inside PromQL, so the
 * results arrive already in GiB as decimals and are truncated to longs. Both mount methods build
 * the path from the volume name that getVolumeName resolves. They differ in that
 * volumeMountPrepare runs the parent preparation first and names the volume by storage guid, while
 * annotationVolumeMount uses dto.getVolumeName().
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

import org.springframework.stereotype.Service;

@Service
public class LeofsK8sStorageServiceImpl extends AbstractK8sStorageService {

    /**
     * Here the GiB conversion happens inside the PromQL expression, not in Java.
     */
    private static final String prom_query_available = "storage_capacity_bytes_available/(1024*1024*1024)";
    private static final String prom_query_total = "storage_capacity_bytes_total/(1024*1024*1024)";

    @Override
    public StorageType storageType() {
        return StorageType.LEOFS;
    }

    @Override
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=" + prom_query_available);
        if (null != result && result.size() > 0) {
            // The value string is read as a double and truncated by longValue: 12.7 GiB gives 12.
            // A null or empty result gives 0.
            return result.getJSONObject(0).getJSONArray("value").getDouble(1).longValue();
        }
        return 0L;
    }

    @Override
    public Long getSysCapacityTotal(K8sFactory k8sFactory) throws ApiException {
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=" + prom_query_total);
        if (null != result && result.size() > 0) {
            // This is the same truncation as the remaining-capacity method, applied to the total
            // query.
            return result.getJSONObject(0).getJSONArray("value").getDouble(1).longValue();
        }
        return 0L;
    }

    @Override
    public void volumeMountPrepare(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        super.volumeMountPrepare(volumes, volumeMounts, dto);
        // The host path is "/datapool/" followed by the resolved volume name. It is named by the
        // storage guid to match the mount added below.
        volumes.add(new V1Volume()
                .name(dto.getStorageGuid())
                .hostPath(new V1HostPathVolumeSource()
                        .path("/datapool/" + getVolumeName(dto))));
        volumeMounts.add(new V1VolumeMount().name(dto.getStorageGuid()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

    @Override
    public void annotationVolumeMount(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        // This builds the same path as volumeMountPrepare, without the parent preparation. The
        // volume name comes from the DTO.
        volumes.add(new V1Volume()
                .name(dto.getVolumeName())
                .hostPath(new V1HostPathVolumeSource()
                        .path("/datapool/" + getVolumeName(dto))));
        volumeMounts.add(new V1VolumeMount().name(dto.getVolumeName()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

}
