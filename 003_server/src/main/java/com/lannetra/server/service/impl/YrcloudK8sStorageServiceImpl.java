/*
 * Handles a storage backend that pods see as host paths, with capacity and usage measured through
 * metric queries run by K8sFactory.parsePromResult. Capacity and usage come from the first sample
 * of each query result, and capacity byte counts are converted to whole GiB. Resizing patches the
 * volume's claim and then deletes its pods through K8sFactory. Both mount methods add a hostPath
 * volume under /kube/pfs and a mount that refers to it by name.
 */
package com.lannetra.server.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.service.StorageType;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class YrcloudK8sStorageServiceImpl extends AbstractK8sStorageService {
    private static final String prom_query_remained = "yrfs_capacity_available";
    private static final String prom_query_total = "yrfs_capacity_total";
    private static Logger logger = LoggerFactory.getLogger(YrcloudK8sStorageServiceImpl.class);

    @Override
    public StorageType storageType() {
        return StorageType.YRCLOUD;
    }

    @Override
    public String accessMode() {
        // Lets volumes of this type be mounted read-write by many nodes at once.
        return "ReadWriteMany";
    }
    @Override
    public void addCapacity(Storage volume, Integer capacity, K8sFactory k8sFactory) throws Exception {
        // Builds a JSON Patch that replaces the requested storage size, so a capacity of 50
        // becomes the value 50Gi. The claim is named pvc- plus the guid and sits in the namespace
        // named by the guid. After the patch, the pods for that guid are deleted through
        // k8sFactory.deletePods.
        V1Patch body = new V1Patch("[{\"op\":\"replace\",\"path\":\"/spec/resources/requests/storage\",\"value\":\"" + capacity + "Gi" + "\"}]");

        // call update api
        k8sFactory.coreV1Api.patchNamespacedPersistentVolumeClaim("pvc-" + volume.getGuid(), volume.getGuid(), body, null, null, null, null, null);

        //删除pod 重建部署
        k8sFactory.deletePods(volume.getGuid());
    }

    /**
     * Reads the sample as the second element of the first result's value array, parses it as a
     * byte count and truncates it to GiB, so 10737418240 gives 10. An empty result or a null value
     * gives 0.
     */
    @Override
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        JSONArray p_result = k8sFactory.parsePromResult("/api/v1/query?query=" + prom_query_remained);
        logger.info("result:" + p_result);

        if(p_result != null && p_result.size() > 0 ){
            String p_value = p_result.getJSONObject(0).getJSONArray("value").getString(1);
            if(null != p_value) {
                return Long.parseLong(p_value) / 1024 / 1024 / 1024;
            }
        }
        return 0L;
    }

    /**
     * Works the same way as getSysCapacityRemained, but uses the total-capacity metric.
     */
    @Override
    public Long getSysCapacityTotal(K8sFactory k8sFactory) throws ApiException {
        JSONArray p_result = k8sFactory.parsePromResult("/api/v1/query?query=" + prom_query_total);
        logger.info("result:" + p_result);

        if(p_result != null && p_result.size() > 0 ){
            String p_value = p_result.getJSONObject(0).getJSONArray("value").getString(1);
            if(null != p_value) {
                return Long.parseLong(p_value) / 1024 / 1024 / 1024;
            }
        }
        return 0L;
    }

    /**
     * Resolves the volume name from the claim and queries quota used for the directory
     * /kubernetes/pfs/<name>/. It returns the raw sample string without conversion, or "0" when
     * nothing matches.
     */
    @Override
    public String volumeUsed(String pvClaim, K8sFactory k8sFactory) throws Exception {
        String pvName = getVolumeName(VolumeMountDto.builder().k8sFactory(k8sFactory).storageGuid(pvClaim).build());

        JSONArray promResult = k8sFactory.parsePromResult(
                "/api/v1/query?query=yrfs_quota_used{path=\"/kubernetes/pfs/" + pvName + "/" + "\"}");

        logger.info("result:" + promResult);

        if(promResult != null && promResult.size() > 0 ){
            logger.info("result value:" + promResult.getJSONObject(0).getJSONArray("value").getString(1));
            return promResult.getJSONObject(0).getJSONArray("value").getString(1);
        }
        return "0";
    }

    /**
     * Adds the parent's entries, then a hostPath volume named by the storage guid and a mount that
     * uses the same name; this mount sets no read-only flag.
     */
    @Override
    public void volumeMountPrepare(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        super.volumeMountPrepare(volumes, volumeMounts, dto);

        volumes.add(new V1Volume()
                .name(dto.getStorageGuid())
                .hostPath(new V1HostPathVolumeSource().path("/kube/pfs/" + getVolumeName(dto))));

        volumeMounts.add(new V1VolumeMount().name(dto.getStorageGuid()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()));

    }

    /**
     * Names both the volume and the mount by dto.getVolumeName so they link, does not call the
     * parent, and passes the DTO's read-only flag to the mount.
     */
    @Override
    public void annotationVolumeMount(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {

        volumes.add(new V1Volume()
                .name(dto.getVolumeName())
                .hostPath(new V1HostPathVolumeSource().path("/kube/pfs/" + getVolumeName(dto))));

        volumeMounts.add(new V1VolumeMount().name(dto.getVolumeName()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

}
