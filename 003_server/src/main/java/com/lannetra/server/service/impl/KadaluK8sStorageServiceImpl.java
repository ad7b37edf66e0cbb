/*
 * Implements the Kadalu storage backend: it reads capacity figures from Prometheus and mounts
 * Kadalu volumes into pods as host paths. Total and free capacity come from cluster-wide Kadalu
 * metrics and are converted to whole GiB. Per-volume usage is looked up by the volume name that
 * getVolumeName resolves from the storage guid. Both mount methods take the persistent volume's
 * CSI "path" attribute and map it under /mnt/kadalu on the node.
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
public class KadaluK8sStorageServiceImpl extends AbstractK8sStorageService {

    @Override
    public StorageType storageType() {
        return StorageType.KADALU;
    }

    @Override
    public String volumeUsed(String guid, K8sFactory k8sFactory) throws Exception {
        // A DTO holding only the guid and factory is enough for getVolumeName, which supplies the
        // exported_name label for the metric filter.
        VolumeMountDto dto = VolumeMountDto.builder().storageGuid(guid).k8sFactory(k8sFactory).build();
        {
            // The used byte count comes back as the raw string from the first series' [timestamp,
            // value] pair, with no unit conversion. An empty result returns null, not zero.
            JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=kadalu_pvc_used_capacity_bytes{exported_name=\"" + getVolumeName(dto) + "\"}");
            if (null != result && result.size() > 0) {
                return result.getJSONObject(0).getJSONArray("value").getString(1);
            }
            return null;
        }
    }

    @Override
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        // Reads the first series' value as a byte string and truncates it to GiB: 10737418240
        // bytes gives 10. A missing result gives 0.
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=kadalu_storage_free_capacity_bytes");
        if (null != result && result.size() > 0) {
            String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);
            if (null != p_value) {
                return Long.parseLong(p_value) / (1024 * 1024 * 1024L);
            }
        }
        return 0L;
    }

    @Override
    public Long getSysCapacityTotal(K8sFactory k8sFactory) throws ApiException {
        // This is the same conversion as the remaining-capacity method, but applied to the
        // total-capacity metric.
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=kadalu_storage_total_capacity_bytes");
        if (null != result && result.size() > 0) {
            String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);
            if (null != p_value) {
                return Long.parseLong(p_value) / (1024 * 1024 * 1024L);
            }
        }
        return 0L;
    }

    @Override
    public void volumeMountPrepare(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        // The parent preparation runs before this backend's volume and mount are added.
        super.volumeMountPrepare(volumes, volumeMounts, dto);
        // The host path is "/mnt/kadalu/" plus the CSI volume attribute "path", so an attribute
        // "a/b" becomes "/mnt/kadalu/a/b". The volume is named by the storage guid so the mount
        // below can refer to it.
        volumes.add(new V1Volume().name(dto.getStorageGuid()).hostPath(new V1HostPathVolumeSource().path("/mnt/kadalu/" + getPv(dto).getSpec().getCsi().getVolumeAttributes().get("path"))));
        volumeMounts.add(new V1VolumeMount().name(dto.getStorageGuid()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

    @Override
    public void annotationVolumeMount(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        // This builds the same host path as volumeMountPrepare but skips the parent preparation.
        // The volume is named from dto.getVolumeName() instead of the storage guid.
        volumes.add(new V1Volume().name(dto.getVolumeName()).hostPath(new V1HostPathVolumeSource().path("/mnt/kadalu/" + getPv(dto).getSpec().getCsi().getVolumeAttributes().get("path"))));
        volumeMounts.add(new V1VolumeMount().name(dto.getVolumeName()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

}
