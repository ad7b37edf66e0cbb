/*
 * Tests the annotation controller's stop, start, restart, rename, remove, password and create
 * routes against the cluster client that FactoryCollection.k8sFactory gives for the test domain.
 * running() writes an annotation row directly and creates its namespace and a one-replica
 * deploy-annotation deployment; the routes other than create then act on that state. storage()
 * adds a bare storage row. A shared price package of zero cost and no GPU is found or made before
 * each test. create is called for its refusals, and once on a storage with a real volume claim to
 * check the mounted volume's path.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.model.request.AnnotationRequest;
import com.lannetra.server.model.request.AnnotationSortPageRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.PasswordEditRequest;
import com.lannetra.server.model.response.ResultResponse;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1Volume;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A data annotation is a label studio deployment in its own namespace of the Kubernetes stand-in, mounting the volume
 * of its storage; the routes that follow create work on an annotation made as create makes it (row, namespace,
 * deployment).
 */
class AnnotationTest extends PortalTestBase {

    @Autowired private AnnotationController annotationController;
    @Autowired private AnnotationRepository annotationRepository;
    @Autowired private StorageRepository storageRepository;
    @Autowired private PricePackageRepository pricePackageRepository;
    @Autowired private MessageUtil messageUtil;
    @Autowired private StorageServiceFactory storageServiceFactory;

    /**
     * Cluster client for the test domain, set again before each test.
     */
    private K8sFactory k8s;
    private PricePackage pack;

    @BeforeEach
    void annotationPackage() throws Exception {
        k8s = FactoryCollection.k8sFactory(domain.getId());
        // Looked up by name, so repeated runs reuse one package instead of adding one each time;
        // the first match is taken.
        pack = pricePackageRepository.findByName("annotation-test-pack").stream().findFirst().orElseGet(() -> {
            PricePackage p = new PricePackage(); // what the administrator sets up
            p.setName("annotation-test-pack");
            p.setGuid(UUID.randomUUID().toString().replace("-", ""));
            p.setType(4);
            p.setStatus(1);
            p.setDeleted(0);
            p.setCost(0.0);
            p.setCpuNum(1);
            p.setMemoryNum(1);
            p.setGpuNum(0);
            p.setDomain(domain);
            return pricePackageRepository.save(p);
        });
    }

    @Test
    void stopsStartsRenamesListsAndRemovesAnAnnotation() throws Exception {
        Annotation a = running("an-" + UUID.randomUUID(), storage());
        AnnotationSortPageRequest query = new AnnotationSortPageRequest();
        query.setName(a.getName());
        assertEquals(a.getGuid(), annotationController.list(query).getList().iterator().next().getGuid());

        // Stop answers 1, scales the deployment to 0 and sets status 2. Restart is refused with
        // code 3 while the replicas are 0. Start brings back 1 replica and status 0.
        assertEquals(1, (int) annotationController.stop(a.getId(), request).getCode());
        assertEquals(0, (int) replicas(a));
        assertEquals(2, (int) annotationRepository.findOne(a.getId()).getStatus());
        ResultResponse restart = annotationController.restart(a.getId(), request);
        assertEquals(3, (int) restart.getCode());
        assertEquals(messageUtil.getMessage("msg.resource.replicas.is.zero"), restart.getMessage());
        assertEquals(1, (int) annotationController.start(a.getId(), request).getCode());
        assertEquals(1, (int) replicas(a));
        assertEquals(0, (int) annotationRepository.findOne(a.getId()).getStatus());

        // Only the stored name is checked; update's return value is not.
        annotationController.update(a.getId(), a.getName() + "-x");
        assertEquals(a.getName() + "-x", annotationRepository.findOne(a.getId()).getName());

        IdsRequest ids = new IdsRequest();
        ids.setIds(Collections.singletonList(a.getId()));
        // Remove marks the row deleted, and the annotation's namespace then reads as 404.
        annotationController.remove(ids);
        assertEquals(1, (int) annotationRepository.findOne(a.getId()).getDeleted());
        assertEquals(404, assertThrows(ApiException.class, () -> k8s.coreV1Api.readNamespace(a.getGuid(), null)).getCode());
    }

    @Test
    void aMemberCannotResetTheAdminPasswordOfAnotherMembersAnnotation() throws Exception {
        Annotation a = running("an-" + UUID.randomUUID(), storage());
        // Gives the annotation to otherUser and sets the test user's membership type to 3 until
        // the finally block. With both in place, the password route answers SC_MSG and the stored
        // password stays label-pw.
        a.setUser(otherUser());
        annotationRepository.save(a);
        PasswordEditRequest dto = new PasswordEditRequest();
        dto.setPassword("new-label-pw");
        DepUsers membership = depUsersRepository.findByUserAndDepartment(user, department);
        membership.setType(3);
        depUsersRepository.save(membership);
        try {
            ResultResponse res = annotationController.password(a.getId(), dto);
            assertEquals(Constants.SC_MSG, (int) res.getCode());
            assertEquals(messageUtil.getMessage("msg.account.unauthorized"), res.getMessage());
            assertEquals("label-pw", annotationRepository.findOne(a.getId()).getPassword());
        } finally {
            // Sets the membership type back to 1 even if an assertion fails.
            membership.setType(1);
            depUsersRepository.save(membership);
        }
    }

    @Test
    void refusesTakenNamesBoundStoragesUnavailablePackagesAndMissingCapacity() throws Exception {
        Annotation a = running("an-" + UUID.randomUUID(), storage());
        // Each refusal is an exception carrying a message code. A name already used gives the
        // name-exist code, and a storage already bound to an annotation gives the bind code.
        // Package -1 gives the not-available code.
        assertEquals("msg.dep.resource.name.exist.error",
                assertThrows(MessageJsonException.class, () -> annotationController.create(request(a.getName(), storage()), request)).getCode());
        assertEquals("msg.annotation.storage.bind",
                assertThrows(MessageCodeException.class, () -> annotationController.create(request("an-" + UUID.randomUUID(), a.getStorage().getId()), request)).getCode());
        AnnotationRequest noPack = request("an-" + UUID.randomUUID(), storage());
        noPack.setPack(-1L);
        assertEquals("msg.package.not.available", assertThrows(MessageCodeException.class, () -> annotationController.create(noPack, request)).getCode());

        AnnotationRequest fresh = request("an-" + UUID.randomUUID(), storage());
        // The package id comes from beyondCluster. The refusal carries msg.cpu, msg.comma and
        // msg.memory as its args, and no undeleted row with the new name is left behind.
        fresh.setPack(beyondCluster(pack.getId()));
        MessageJsonException full = assertThrows(MessageJsonException.class, () -> annotationController.create(fresh, request));
        assertEquals("msg.sys.resource.create.insufficient.info", full.getCode());
        assertArrayEquals(new String[]{"msg.cpu", "msg.comma", "msg.memory"}, full.getArgs());
        assertEquals(0, (int) annotationRepository.countByNameAndDepartmentIdAndDeleted(fresh.getName(), department.getId(), 0));
    }

    @Test
    void createMountsTheStoragesVolumeOnceItsClaimIsBound() throws Exception {
        // a storage as the storage route makes it: a namespace with a volume claim of the cluster's storage type
        Storage storage = storageRepository.findOne(storage());
        k8s.createNamespace(storage.getGuid(), user.getGuid());
        // The value storageServiceFactory.create returns is stored as the storage's type.
        storage.setType(storageServiceFactory.create(storage.getGuid(), 5, k8s));
        storageRepository.save(storage);

        // The response message is passed to the assertion, so a failed create shows why.
        ResultResponse res = annotationController.create(request("an-" + UUID.randomUUID(), storage.getId()), request);
        assertEquals(Constants.SC_OK, (int) res.getCode(), res.getMessage());
        // Finds the volume named by the storage guid in the created deployment's pod template;
        // get() fails the test if none matches.
        V1Volume data = k8s.appsV1Api.readNamespacedDeployment("deploy-annotation", res.getGuid(), null).getSpec().getTemplate()
                .getSpec().getVolumes().stream().filter(v -> storage.getGuid().equals(v.getName())).findFirst().get();
        // The claim pvc-<guid> in the storage's namespace names the bound persistent volume. Its
        // host path must equal the host path of the volume mounted in the deployment.
        String volume = k8s.coreV1Api.readNamespacedPersistentVolumeClaim("pvc-" + storage.getGuid(), storage.getGuid(), null).getSpec().getVolumeName();
        assertEquals(k8s.coreV1Api.readPersistentVolume(volume, null).getSpec().getHostPath().getPath(), data.getHostPath().getPath());
    }

    /**
     * A storage row with a random name and guid, status 1, in the test department. No namespace or
     * claim is made for it.
     */
    private Long storage() {
        Storage s = new Storage();
        s.setName("an-st-" + UUID.randomUUID().toString().substring(0, 8));
        s.setGuid(UUID.randomUUID().toString().replace("-", ""));
        s.setUser(user);
        s.setDomain(domain);
        s.setDepartment(department);
        s.setStatus(1);
        return storageRepository.save(s).getId();
    }

    /**
     * A create request with fixed credentials, image ai/label-studio:v1 and the shared package.
     */
    private AnnotationRequest request(String name, Long storage) {
        AnnotationRequest dto = new AnnotationRequest();
        dto.setName(name);
        dto.setUsername("admin@example.com");
        dto.setPassword("label-pw");
        dto.setRepository("ai/label-studio");
        dto.setTag("v1");
        dto.setPack(pack.getId());
        dto.setStorage(storage);
        return dto;
    }

    /** The annotation as create leaves it after its checks: the row, its namespace and its deployment. */
    private Annotation running(String name, Long storage) throws Exception {
        Annotation a = new Annotation();
        a.setName(name);
        a.setUsername("admin@example.com");
        a.setPassword("label-pw");
        a.setDomain(domain);
        a.setDepartment(department);
        a.setPack(pack);
        a.setUser(user);
        a.setDeleted(0);
        a.setStatus(1);
        a.setGuid(UUID.randomUUID().toString().replace("-", ""));
        a.setStorage(storageRepository.findOne(storage));
        a.setImage("127.0.0.1:8083/ai/label-studio:v1");
        a = annotationRepository.save(a);
        // The namespace is named by the annotation's guid, the namespace remove deletes.
        k8s.createNamespace(a.getGuid(), user.getGuid());
        // deploy-annotation is the name replicas() and create's check read. The selector and the
        // pod labels both carry annotation=<guid>, so they match.
        k8s.appsV1Api.createNamespacedDeployment(a.getGuid(), new V1Deployment()
                .metadata(new V1ObjectMeta().name("deploy-annotation"))
                .spec(new V1DeploymentSpec().replicas(1)
                        .selector(new V1LabelSelector().putMatchLabelsItem("annotation", a.getGuid()))
                        .template(new V1PodTemplateSpec().metadata(new V1ObjectMeta().putLabelsItem("annotation", a.getGuid()))
                                .spec(new V1PodSpec().addContainersItem(new V1Container().name("annotation").image(a.getImage()))))),
                null, null, null, null);
        return a;
    }

    /**
     * Reads spec.replicas of the annotation's deployment, the field stop and start change.
     */
    private Integer replicas(Annotation a) throws ApiException {
        return k8s.appsV1Api.readNamespacedDeployment("deploy-annotation", a.getGuid(), null).getSpec().getReplicas();
    }
}
