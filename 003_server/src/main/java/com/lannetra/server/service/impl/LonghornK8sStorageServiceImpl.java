/*
 * Implements the Longhorn storage backend: it reports capacity, expands volumes and mounts each
 * volume through the NFS service Longhorn exposes in the longhorn-system namespace. Capacity
 * queries take the max over disks of capacity minus reservation (and minus usage for the remaining
 * figure), converted to whole GiB. addCapacity refuses storage that has resource or job bindings.
 * Otherwise it stops the storage namespace's workload, patches the PVC size and hands tracking to
 * asyncService. volumeMountPrepare waits on a watch for the volume's service, while
 * annotationVolumeMount reads the service directly; both use the service's cluster IP as the NFS
 * server.
 */
package com.lannetra.server.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.google.gson.reflect.TypeToken;
import com.lannetra.server.dao.JobStorageRepository;
import com.lannetra.server.dao.ResourceStorageRepository;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.service.AsyncService;
import com.lannetra.server.service.StorageType;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1NFSVolumeSource;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.kubernetes.client.util.Watch;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"resourceStorageRepository", "jobStorageRepository", "asyncService"}))
@Service
public class LonghornK8sStorageServiceImpl extends AbstractK8sStorageService {

    // This repository and the job repository are read by checkBound to count bindings of a storage
    // before it can be resized.
    final ResourceStorageRepository resourceStorageRepository;
    final JobStorageRepository jobStorageRepository;
    final AsyncService asyncService;

    private static final String prom_query_remained = "/api/v1/query?query=max(longhorn_disk_capacity_bytes-longhorn_disk_reservation_bytes-longhorn_disk_usage_bytes)";
    private static final String prom_query_total = "/api/v1/query?query=max(longhorn_disk_capacity_bytes-longhorn_disk_reservation_bytes)";

    // This JSON Patch sets a deployment's spec.replicas to 0. addCapacity applies it to
    // "deploy-storage" so no replica keeps the volume in use while the PVC is resized.
    V1Patch patch0 = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");

    @Override
    public StorageType storageType() {
        return StorageType.LONGHORN;
    }

    // Resource bindings are counted first, and job bindings are counted only when there are none.
    // Any positive count throws MessageCodeException carrying the storage name and guid.
    private void checkBound(Storage storage) {
        int bounds = resourceStorageRepository.countByStorage(storage);
        if (bounds == 0) {
            bounds = jobStorageRepository.countByStorage(storage);
        }
        if (bounds > 0) {
            throw new MessageCodeException(storage.getName(), storage.getGuid(), "msg.storage.resource.bound");
        }
    }

    @Override
    public void addCapacity(Storage storage, Integer capacity, K8sFactory k8sFactory) throws Exception {
        // The storage guid serves as its namespace. Pods are deleted and the deployment is scaled
        // to zero before the PVC patch.
        checkBound(storage);
        String namespace = storage.getGuid();
        k8sFactory.deletePods(namespace);
        k8sFactory.appsV1Api.patchNamespacedDeployment("deploy-storage", namespace, patch0, null, null, null, null, null);
        // The requested size becomes a quantity in Gi, so a capacity of 20 produces "20Gi". The
        // PVC is expected to be named "pvc-<guid>" in that namespace.
        V1Patch patch = new V1Patch("[{\"op\":\"replace\",\"path\":\"/spec/resources/requests/storage\",\"value\":\"" + capacity + "Gi\"}]");
        k8sFactory.coreV1Api.patchNamespacedPersistentVolumeClaim("pvc-" + namespace, namespace, patch, null, null, null, null, null);
        // Follow-up of the resize is left to asyncService.scaleTrack, which gets the namespace and
        // target capacity.
        asyncService.scaleTrack(k8sFactory, namespace, capacity);
    }

    @Override
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        // This is the Longhorn disk capacity less reservations and current usage. The first
        // series' value is truncated to GiB, and an empty result gives 0.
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
        // This is the disk capacity less reservations only. It uses the same parse and truncation,
        // with 0 when nothing is returned.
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
        // The parent preparation runs first. After that, the method may block until the NFS
        // service exists.
        super.volumeMountPrepare(volumes, volumeMounts, dto);
        var coreV1Api = dto.getK8sFactory().coreV1Api;
        var volumeName = getVolumeName(dto);
        // wait until the NFS service of the volume shows up
        Watch<V1Service> watch = Watch.createWatch(dto.getK8sFactory().client,
                coreV1Api.listNamespacedServiceCall("longhorn-system", null, null, null, "metadata.name=" + volumeName, null, null, null, null, 300, true, null),
                new TypeToken<Watch.Response<V1Service>>() {
                }.getType());
        V1Service service = null;
        try {
            // The field selector limits events to the service named after the volume, and the
            // server ends the watch after 300 seconds. The loop stops at the first event that
            // carries an object.
            for (Watch.Response<V1Service> res : watch) {
                service = res.object;
                if (null != service) {
                    break;
                }
            }
        } finally {
            // Closing in finally releases the watch connection whether the loop breaks, finishes
            // or throws.
            watch.close();
        }
        // The NFS export is served at the service's cluster IP under "/<volumeName>". The volume
        // is named by the storage guid so the mount below links to it.
        volumes.add(new V1Volume()
                .name(dto.getStorageGuid())
                .nfs(new V1NFSVolumeSource().server(service.getSpec().getClusterIP()).path("/" + volumeName)));
        volumeMounts.add(new V1VolumeMount().name(dto.getStorageGuid()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

    @Override
    public void annotationVolumeMount(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        var volumeName = getVolumeName(dto);
        // Unlike volumeMountPrepare, this method does not wait: the service must already exist in
        // longhorn-system when it is read.
        V1Service service = dto.getK8sFactory().coreV1Api.readNamespacedService(volumeName, "longhorn-system", null);
        volumes.add(new V1Volume()
                .name(dto.getVolumeName())
                .nfs(new V1NFSVolumeSource().server(service.getSpec().getClusterIP()).path("/" + volumeName)));
        // This mount sets the requested readOnly flag.
        volumeMounts.add(new V1VolumeMount().name(dto.getVolumeName()).mountPath(dto.getMountPath()).subPath(dto.getSubPath()).readOnly(dto.getReadOnly()));
    }

}
