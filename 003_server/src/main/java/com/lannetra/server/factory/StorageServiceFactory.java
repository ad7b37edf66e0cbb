/*
 * Routes storage operations to one of the injected K8sStorageService beans. Creating a volume
 * picks the bean whose type name is a substring of the cluster's default storage class name. Calls
 * on an existing Storage record, and the mount helpers, pick the bean by its integer type code
 * instead. getStorageType derives that code from the default class name by checking the
 * StorageType values directly. Every lookup that finds no match throws BusinessException.
 */
package com.lannetra.server.factory;

import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.service.K8sStorageService;
import com.lannetra.server.service.StorageType;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class StorageServiceFactory {

    /**
     * Spring fills this with every K8sStorageService bean through the generated all-args
     * constructor.
     */
    final List<K8sStorageService> k8sStorageServices;

    /**
     * This is a substring test, not equality: a class named "x-fast" matches a type named "x". If
     * more than one bean matches, findAny may return any of them.
     */
    private K8sStorageService select(String storageClassName) {
        Optional<K8sStorageService> optional = k8sStorageServices.stream()
                .filter(t -> storageClassName.contains(t.storageType().getName())).findAny();
        return optional.orElseThrow(() -> new BusinessException("Can not found "
                + storageClassName + " storage service implement!"));
    }

    /**
     * This compares with equals. A null code matches nothing, provided the beans' codes are
     * non-null, so it throws.
     */
    private K8sStorageService select(Integer storageType) {
        Optional<K8sStorageService> optional = k8sStorageServices.stream()
                .filter(t -> t.storageType().getType().equals(storageType)).findAny();
        return optional.orElseThrow(() -> new BusinessException("Can not found type "
                + storageType + " storage service implement!"));
    }

    /**
     * This searches the enum values, not the beans. A code can therefore resolve here and still
     * fail later in select(Integer) if no bean implements that type.
     */
    public Integer getStorageType(K8sFactory k8sFactory) throws ApiException {
        String storageClassName = k8sFactory.defaultStorageClass().getMetadata().getName();
        Optional<StorageType> optional = Arrays.stream(StorageType.values())
                .filter(t -> storageClassName.contains(t.getName())).findAny();
        StorageType storageType =  optional.orElseThrow(() -> new BusinessException(storageClassName
                + " not contains StorageType name"));
        return storageType.getType();
    }

    /**
     * This reads the default storage class on each call and passes the full class name on to the
     * chosen service.
     */
    public Integer create(String guid, Integer capacity, K8sFactory k8sFactory) throws ApiException {
        String storageClassName = k8sFactory.defaultStorageClass().getMetadata().getName();
        K8sStorageService service = select(storageClassName);
        return service.create(guid, capacity, k8sFactory, storageClassName);
    }

    /**
     * This uses the type saved on the record, so resizing follows that record's backend even if
     * the cluster default has changed.
     */
    public void addCapacity(Storage storage, Integer capacity, K8sFactory k8sFactory) throws Exception {
        select(storage.getType()).addCapacity(storage, capacity, k8sFactory);
    }

    public String getVolumeUsed(Storage storage, K8sFactory k8sFactory) throws Exception {
        return select(storage.getType()).volumeUsed(storage.getGuid(), k8sFactory);
    }


    /**
     * This takes two steps: the default class name gives a type code, and the code then picks the
     * service.
     */
    public Long getSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        return select(getStorageType(k8sFactory)).getSysCapacityRemained(k8sFactory);
    }

    /**
     * This asks the same question as the overload above, but resolves it from the record's type
     * instead of the current default class.
     */
    public Long getSysCapacityRemained(Storage storage, K8sFactory k8sFactory) throws ApiException {
        return select(storage.getType()).getSysCapacityRemained(k8sFactory);
    }

    public Long getSysCapacityTotal(K8sFactory k8sFactory) throws ApiException {
        return select(getStorageType(k8sFactory)).getSysCapacityTotal(k8sFactory);
    }
    /**
     * This and the two mount helpers below each pick the service by type code and pass their
     * arguments through unchanged.
     */
    public void volumeMountPrepare(Integer storageType, List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        select(storageType).volumeMountPrepare(volumes, volumeMounts, dto);
    }

    public void annotationVolumeMount(Integer storageType, List<V1Volume> volumes, List<V1VolumeMount> volumeMounts, VolumeMountDto dto) throws Exception {
        select(storageType).annotationVolumeMount(volumes, volumeMounts, dto);
    }

    public void volumeMountEnv(Integer storageType, VolumeMountDto dto) throws Exception {
        select(storageType).volumeMountEnv(dto);
    }
}
