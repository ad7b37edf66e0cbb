/*
 * Provisions a user storage and a file-explorer pod for it on a domain's Kubernetes cluster.
 * createStorage checks remaining system capacity, fills a Storage entity, creates a namespace
 * named by the guid, and calls StorageServiceFactory.create, whose result is stored as the type.
 * It then calls createExplorer to ensure a Deployment and NodePort Service exist in that
 * namespace, and copies the assigned node ports into the entity before saving it. If an
 * ApiException escapes these steps, the namespace is deleted, the exception is rethrown and the
 * entity is not saved.
 */
package com.lannetra.server.service;

import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.HashUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerPort;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimVolumeSource;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.beans.ConstructorProperties;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Lombok builds a constructor over the four final fields in declaration order; the
 * ConstructorProperties names must stay in that order if fields are added or reordered.
 */
@Service
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({"messageUtil", "systemConfigRepository", "storageRepository", "storageServiceFactory"})))
public class StorageService {

    final MessageUtil messageUtil;

    final SystemConfigRepository systemConfigRepository;

    final StorageRepository storageRepository;

    final StorageServiceFactory storageServiceFactory;

    // Fixed names suffice because each storage gets its own guid namespace, which holds one
    // explorer Deployment and one Service.
    private static final String DEPLOY_NAME = "deploy-storage";

    private static final String SERVICE_NAME = "svc-storage";

    private static final String STORAGE_MOUNT_PATH = "/var/www/html/data/User/admin/home/";

    private static final Logger LOGGER = LoggerFactory.getLogger(StorageService.class);

    // Ensures the explorer Deployment and NodePort Service exist in namespace guid and returns the
    // Service's ports. Existing objects are reused as they are, so a changed image or password
    // never reaches an already-created Deployment.
    public List<V1ServicePort> createExplorer(K8sFactory k8sFactory, String guid, String image, String password) throws ApiException {
        V1Deployment deployment = null;
        try {
            // Any read failure, including not-found, is logged and leaves deployment null, which
            // leads into creation below.
            deployment = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, guid, null);
        } catch (ApiException e) {
            LOGGER.error(e.getResponseBody());
        }
        // The same storage=guid label is the Deployment selector, the pod template label and the
        // Service selector, which routes Service traffic to the explorer pod.
        Map<String, String> label = new HashMap<>(2);
        label.put("storage", guid);
        if (null == deployment) {
            // One replica, placed only on nodes labelled app=explorer and schedulable=true,
            // mounting claim pvc-<guid> and exposing ports 80 and 22; SSH_PWD gets the plain
            // password and ADMIN_PWD its lowercase hex MD5.
            deployment = new V1Deployment().metadata(new V1ObjectMeta().name(DEPLOY_NAME))
                    .spec(new V1DeploymentSpec().replicas(1)
                            .selector(new V1LabelSelector().matchLabels(label))
                            .template(new V1PodTemplateSpec().metadata(new V1ObjectMeta().labels(label))
                                    .spec(new V1PodSpec()
                                            .hostname("explorer")
                                            .putNodeSelectorItem("app", "explorer")
                                            .putNodeSelectorItem("schedulable", "true")
                                            .addVolumesItem(new V1Volume().name("explorer-vol")
                                                    .persistentVolumeClaim(new V1PersistentVolumeClaimVolumeSource().claimName("pvc-" + guid)))
                                            .addContainersItem(new V1Container().name("explorer").image(image)
                                                    .addPortsItem(new V1ContainerPort().containerPort(80))
                                                    .addPortsItem(new V1ContainerPort().containerPort(22))
                                                    .addEnvItem(new V1EnvVar().name("SSH_PWD").value(password))
                                                    .addEnvItem(new V1EnvVar().name("ADMIN_PWD").value(EncodeUtil.encodeHex(HashUtil.md5(password)).toLowerCase()))
                                                    .workingDir(STORAGE_MOUNT_PATH)
                                                    .addVolumeMountsItem(new V1VolumeMount().name("explorer-vol").mountPath(STORAGE_MOUNT_PATH)))
                                    )
                            )
                    );
            k8sFactory.appsV1Api.createNamespacedDeployment(guid, deployment, null, null, null, null);
        }
        V1Service service = null;
        try {
            service = k8sFactory.coreV1Api.readNamespacedService(SERVICE_NAME, guid, null);
        } catch (ApiException e) {
            LOGGER.error(e.getResponseBody());
        }
        if (null == service) {
            // No nodePort values are set, so Kubernetes assigns them; the port names ssh and
            // explorer are what createStorage matches on.
            service = new V1Service().metadata(new V1ObjectMeta().name(SERVICE_NAME))
                    .spec(new V1ServiceSpec().type("NodePort")
                            .selector(label)
                            .addPortsItem(new V1ServicePort().name("ssh").port(22))
                            .addPortsItem(new V1ServicePort().name("explorer").port(80))
                    );
            // Reassigning to the object returned by the API is needed because only it carries the
            // assigned nodePort values.
            service = k8sFactory.coreV1Api.createNamespacedService(guid, service, null, null, null, null);
        }
        return service.getSpec().getPorts();
    }

    private void checkSysCapacityRemained(K8sFactory k8sFactory) throws ApiException {
        long devRemained = storageServiceFactory.getSysCapacityRemained(k8sFactory);
        // A zero remainder passes; only a negative one rejects the request, before anything is
        // created.
        if (devRemained < 0) {
            throw new BusinessException(messageUtil.getMessage("msg.storage.sys.insufficient"));
        }
    }

    public Storage createStorage(String name, String guid, String password, Integer capacity, ResourceIdentityDto identity) throws ApiException {
        Long domainId = identity.getDomain().getId();
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        checkSysCapacityRemained(k8sFactory);
        Storage storage = new Storage();
        storage.setDepartment(identity.getDepartment());
        storage.setUser(identity.getUser());
        storage.setName(name);
        storage.setCapacity(capacity);
        storage.setStatus(0);
        storage.setShared(0);
        storage.setDomain(identity.getDomain());
        storage.setExposed(0);
        SystemConfig explorer_image = systemConfigRepository.findByConfigName("TASK_EXPLORER_IMAGE");
        String explorerImageValue = explorer_image.getConfigValue();
        {// 镜像不在 ai 路径下时去掉前缀，只保留从第一个 "/" 开始的部分
            // For example host/team/explorer:v1 becomes /team/explorer:v1, while ai/explorer:v1 is
            // kept whole.
            if (!explorerImageValue.startsWith("/ai/") && !explorerImageValue.startsWith("ai/")) {
                explorerImageValue = explorerImageValue.substring(explorerImageValue.indexOf("/"));
            }
        }
        // guid needs at least 12 characters; its first 12 serve as the mount path and as the
        // default password when none is given.
        String guidPrefix = guid.substring(0, 12);
        if (null == password) {
            password = guidPrefix;
        }
        storage.setPassword(EncodeUtil.encodeBase64(password.getBytes(StandardCharsets.UTF_8))); // 默认密码跟路径名保持一致
        storage.setMountPath(guidPrefix);
        storage.setGuid(guid);
        try {
            // The guid namespace is created first because the explorer Deployment and Service are
            // created inside it.
            k8sFactory.createNamespace(guid, storage.getUser().getGuid(), FactoryCollection.tunl0Cidr(domainId));
            Integer type = storageServiceFactory.create(guid, capacity, k8sFactory);
            storage.setType(type);
            // A slash is inserted only when the image lacks one: harbor host h with ai/explorer
            // gives h/ai/explorer, and with /team/explorer gives h/team/explorer.
            String image = FactoryCollection.harborDomain(domainId) + (explorerImageValue.startsWith("/") ? "" : "/") + explorerImageValue;
            List<V1ServicePort> portList = createExplorer(k8sFactory, guid, image, password);
            // Ports other than ssh and explorer are ignored; each matched nodePort is stored as a
            // string.
            for (V1ServicePort port : portList) {
                if ("ssh".equals(port.getName())) {
                    storage.setSshPort(String.valueOf(port.getNodePort()));
                } else if ("explorer".equals(port.getName())) {
                    storage.setWebPort(String.valueOf(port.getNodePort()));
                }
            }
            // Saved only after every Kubernetes step succeeded, so failed provisioning leaves no
            // database row.
            storage = storageRepository.save(storage);
            return storage;
        } catch (ApiException e) {
            // The id is still unset here because save has not run.
            LOGGER.error("storage create [" + storage.getId() + ":" + storage.getName() + "]" + e.getResponseBody(), e);
            storage.setStatus(-1);
            // Rolls back by deleting the whole guid namespace; a capacity failure thrown before
            // the try skips this, since nothing was created yet.
            k8sFactory.deleteNamespace(guid);
            throw e;
        }
    }
}
