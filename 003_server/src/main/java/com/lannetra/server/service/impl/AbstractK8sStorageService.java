/*
 * Backs Kubernetes storage with one PVC per storage guid, named "pvc-" plus the guid and placed in
 * a namespace named after the guid. It reads usage from Prometheus and grows volumes by patching
 * the PVC and then deleting the namespace's pods. When system config lists the pod's organisation,
 * it also adds a shared host-path mount. Subclasses supply storageType and override the capacity
 * and mount hooks. They call getPv, which watches the namespace until the PVC is bound and then
 * reads the matching PersistentVolume.
 */
package com.lannetra.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.google.gson.reflect.TypeToken;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.service.K8sStorageService;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaim;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.kubernetes.client.util.Watch;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public abstract class AbstractK8sStorageService implements K8sStorageService {

    /**
     * Spring fills this field by injection, so subclasses with their own constructors need not
     * pass it; only volumeMountPrepare reads it here.
     */
    @Autowired
    protected SystemConfigRepository systemConfigRepository;

    @Override
    public String accessMode() {
        return "ReadWriteMany";
    }

    /**
     * The PVC is always requested as ReadWriteMany, the same value accessMode() reports. The
     * returned number is the numeric code of the subclass's storage type, not anything the cluster
     * returns.
     */
    @Override
    public Integer create(String guid, Integer capacity, K8sFactory k8sFactory, String storageClassName) throws ApiException {
        k8sFactory.createPVC(guid, "ReadWriteMany", capacity, storageClassName);
        return storageType().getType();
    }

    @Override
    public String volumeUsed(String guid, K8sFactory k8sFactory) throws Exception {
        // Each Prometheus result's "value" is a [timestamp, sample] pair, so index 1 is the used
        // byte count as a string. An empty or null result, for example before kubelet has reported
        // stats, yields null rather than zero.
        JSONArray result = k8sFactory.parsePromResult(
                "/api/v1/query?query=kubelet_volume_stats_used_bytes" +
                        "{persistentvolumeclaim=\"pvc-" + guid + "\"}");
        if (null != result && result.size() > 0) {
            return result.getJSONObject(0).getJSONArray("value").getString(1);
        }
        return null;
    }

    @Override
    public void addCapacity(Storage storage, Integer capacity, K8sFactory k8sFactory) throws Exception {
        // JSON Patch that replaces the requested size; a capacity of 20 becomes "20Gi". The PVC
        // lives in the namespace named by the guid, which is why the guid appears in both the name
        // and namespace arguments.
        V1Patch patch = new V1Patch(
                "[{\"op\":\"replace\",\"path\":\"/spec/resources/requests/storage\",\"value\":\"" + capacity + "Gi\"}]");
        k8sFactory.coreV1Api.patchNamespacedPersistentVolumeClaim(
                "pvc-" + storage.getGuid(), storage.getGuid(), patch, null, null, null, null, null);
        // 延迟时间等待扩容PVC
        Thread.sleep(5000);
        // 删除Pods重启以扩容PV
        k8sFactory.deletePods(storage.getGuid());
    }

    @Override
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        return null;
    }

    @Override
    public Long getSysCapacityTotal(K8sFactory k8sFactory) throws ApiException {
        return 0L;
    }

    @Override
    public void volumeMountPrepare(
            List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        // Mounts the host path only when all three config entries exist and are non-empty and the
        // org qualifies; any missing entry skips the mount without error. The org list is a JSON
        // array of longs where 0 matches every org: with "[3,7]" org 7 is mounted and org 5 is
        // not, while "[0]" mounts all.
        if (dto.getOrgId() != null) {
            SystemConfig configHostPath = systemConfigRepository.findByConfigName("GLOBAL_CONFIG_HOST_PATH");
            if (null != configHostPath && !StringUtils.isEmpty(configHostPath.getConfigValue())) {
                SystemConfig configMountPath = systemConfigRepository.findByConfigName("GLOBAL_CONFIG_MOUNT_PATH");
                if (null != configMountPath && !StringUtils.isEmpty(configMountPath.getConfigValue())) {
                    SystemConfig configOrgIds = systemConfigRepository.findByConfigName("GLOBAL_CONFIG_ORG_IDS");
                    if (null != configOrgIds && !StringUtils.isEmpty(configOrgIds.getConfigValue())) {
                        ArrayList<Long> list = JSON.parseObject(configOrgIds.getConfigValue(),
                                new TypeReference<ArrayList<Long>>() {
                                });
                        if (list.contains(dto.getOrgId()) || list.contains(0L)) {
                            volumes.add(new V1Volume().name("host-vol").hostPath(
                                    new V1HostPathVolumeSource().path(configHostPath.getConfigValue())));
                            volumeMounts.add(
                                    new V1VolumeMount().name("host-vol").mountPath(configMountPath.getConfigValue()));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void annotationVolumeMount(
            List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
    }

    @Override
    public V1PersistentVolume volumeMountEnv(VolumeMountDto dto) throws Exception {
        return null;
    }

    /**
     * Watches PVCs in the namespace named by the storage guid, with a 60 second server timeout,
     * and stops at the first non-empty bound volume name. If the watch ends first, the last value
     * read is returned, which may be null. Try-with-resources closes the watch on break and on
     * exception.
     */
    String getVolumeName(VolumeMountDto dto) throws Exception {
        String volumeName = null;
        Call call = dto.getK8sFactory().coreV1Api.listNamespacedPersistentVolumeClaimCall(
                dto.getStorageGuid(), null, null, null, null, null, null, null,
                null, 60, true, null);
        try (Watch<V1PersistentVolumeClaim> watch =
                     Watch.createWatch(dto.getK8sFactory().client, call,
                             new TypeToken<Watch.Response<V1PersistentVolumeClaim>>() {
                             }.getType())) {
            for (Watch.Response<V1PersistentVolumeClaim> res : watch) {
                volumeName = res.object.getSpec().getVolumeName();
                if (!StringUtils.isEmpty(volumeName)) {
                    break;
                }
            }
        }
        return volumeName;
    }

    /**
     * Subclasses use this to read the CSI attributes of the bound volume; a null name becomes a
     * BusinessException naming the storage and guid.
     */
    V1PersistentVolume getPv(VolumeMountDto dto) throws Exception {
        String volumeName = getVolumeName(dto);
        if (null == volumeName) {
            throw new BusinessException(String.format(
                    "Storage %s:%s is not accessible, may have been removed", dto.getStorage(), dto.getStorageGuid()));
        }
        return dto.getK8sFactory().coreV1Api.readPersistentVolume(volumeName, null);
    }

}
