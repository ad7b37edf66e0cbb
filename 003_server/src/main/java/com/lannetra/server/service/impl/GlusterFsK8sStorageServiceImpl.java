/*
 * Implements the GlusterFS storage backend: it reports cluster capacity from Prometheus and builds
 * pod volumes that point at GlusterFS paths. Both capacity methods run a max() over the heketi
 * device metrics and convert the byte count to whole GiB. volumeMountPrepare runs the parent
 * preparation first and then calls volumeMountEnv. That call reads the storage's persistent volume
 * and copies the GlusterFS endpoint IP into an "ep-<storageGuid>" Endpoints object in the target
 * namespace. The GlusterFS volume source then names that Endpoints object and takes its path from
 * the persistent volume.
 */
package com.lannetra.server.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.service.StorageType;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1EndpointAddress;
import io.kubernetes.client.openapi.models.V1EndpointSubset;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1GlusterfsVolumeSource;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlusterFsK8sStorageServiceImpl extends AbstractK8sStorageService {

    /**
     * PromQL instant queries. max() picks the largest per-device value, so a single sample comes
     * back.
     */
    private static final String prom_query_remained = "/api/v1/query?query=max(heketi_device_free_bytes)";
    private static final String prom_query_total = "/api/v1/query?query=max(heketi_device_size_bytes)";

    @Override
    public StorageType storageType() {
        return StorageType.GLUSTERFS;
    }

    @Override
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        // The Prometheus result is an array of series, and each "value" is a [timestamp, "number"]
        // pair, so index 1 holds the byte count as a string. Integer division truncates to GiB:
        // 5368709120 bytes gives 5, and 1.9 GiB gives 1. A null or empty result, or a missing
        // value, yields 0.
        JSONArray result = k8sFactory.parsePromResult(prom_query_remained);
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
        JSONArray result = k8sFactory.parsePromResult(prom_query_total);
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
        // The parent preparation runs before the volume and mount are added to the lists.
        super.volumeMountPrepare(volumes, volumeMounts, dto);

        // volumeMountEnv both creates the namespace-local Endpoints object and returns the
        // persistent volume, so its GlusterFS path is reused without a second lookup.
        V1PersistentVolume pv = volumeMountEnv(dto);

        // A GlusterFS volume source looks its endpoints up in the pod's own namespace, which is
        // why it refers to the "ep-<storageGuid>" copy made by volumeMountEnv. The volume is named
        // by the storage guid, and the mount below uses that name to link to it.
        volumes.add(new V1Volume()
                .name(dto.getStorageGuid())
                .glusterfs(new V1GlusterfsVolumeSource()
                        .endpoints("ep-" + dto.getStorageGuid())
                        .path(pv.getSpec().getGlusterfs().getPath())
                        .readOnly(dto.getReadOnly())
                )
        );
        volumeMounts.add(new V1VolumeMount().name(dto.getStorageGuid()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

    @Override
    public void annotationVolumeMount(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        // Unlike volumeMountPrepare, this method creates no Endpoints object. It assumes
        // "ep-<storageGuid>" already exists in the pod's namespace. The volume is named after
        // dto.getVolumeName(), and readOnly is set only on the GlusterFS source, not on the mount.
        volumes.add(new V1Volume()
                .name(dto.getVolumeName())
                .glusterfs(new V1GlusterfsVolumeSource()
                        .endpoints("ep-" + dto.getStorageGuid())
                        .path(getPv(dto).getSpec().getGlusterfs().getPath())
                        .readOnly(dto.getReadOnly())
                )
        );
        volumeMounts.add(new V1VolumeMount().name(dto.getVolumeName()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()));
    }

    @Override
    public V1PersistentVolume volumeMountEnv(VolumeMountDto dto) throws Exception {
        K8sFactory k8sFactory = dto.getK8sFactory();
        //create pod endpoint
        V1PersistentVolume pv = getPv(dto);
        // The Endpoints named in the persistent volume's GlusterFS spec are read from the
        // namespace equal to the storage guid.
        V1Endpoints ep = k8sFactory.coreV1Api.readNamespacedEndpoints(pv.getSpec().getGlusterfs().getEndpoints(), dto.getStorageGuid(), null);

        String s_ep = "ep-" + dto.getStorageGuid();
        // Only the first address of the first subset is copied into the new "ep-<storageGuid>"
        // Endpoints object in the pod's namespace.
        k8sFactory.createEndpoint(dto.getNamespace(), s_ep, ((V1EndpointAddress) ((V1EndpointSubset) ep.getSubsets().get(0)).getAddresses().get(0)).getIp(), 1);
        return pv;
    }


}
