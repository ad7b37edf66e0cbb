package com.lannetra.server.service;

import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.K8sFactory;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.List;

/**
 * 存储服务接口
 */
public interface K8sStorageService {

    /**
     * 存储类型
     *
     * @return StorageType
     */
    StorageType storageType();

    /**
     * 访问模式
     *
     * @return String
     */
    String accessMode();

    /**
     * 创建存储
     *
     * @param storageCode code
     * @param size        容量
     */
    Integer create(String storageCode, Integer size, K8sFactory k8sFactory, String pvcPrefix) throws ApiException;

    /**
     * 存储使用情况
     *
     * @param guid guid
     */
    String volumeUsed(String guid, K8sFactory k8sFactory) throws Exception;

    /**
     * 存储扩容
     *
     * @param storage  存储
     * @param capacity 容量
     */
    void addCapacity(Storage storage, Integer capacity, K8sFactory k8sFactory) throws Exception;

    /**
     * 获取系统允许的最大存储容量
     *
     * @return Long
     */
    Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException;

    /**
     * 总容量
     *
     * @return Long
     */
    Long getSysCapacityTotal(K8sFactory k8sFactory) throws ApiException;

    /**
     * 挂载准备
     */
    void volumeMountPrepare(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto mount) throws Exception;

    /**
     * 注解挂载
     */
    void annotationVolumeMount(List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto mount) throws Exception;

    /**
     * 环境变量挂载
     *
     * @param mount dto
     */
    V1PersistentVolume volumeMountEnv(VolumeMountDto mount) throws Exception;
}
