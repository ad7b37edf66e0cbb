/*
 * Tests AnnotationController against the database and the Kubernetes cluster reached through
 * k8s(). Each test builds a workspace row, optionally with a one-replica deployment named
 * deploy-annotation in a namespace named after the row's guid. It then drives the controller and
 * checks the response, the stored row and the cluster. Stop and start show as replica counts 0 and
 * 1 and as stored statuses 2 and 0. Delete shows as a soft-deleted row and a namespace that no
 * longer exists.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.model.response.GetAnnotationResponse;
import com.lannetra.server.model.response.ResultListResponse;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Data annotation workspaces (a label-studio deployment per namespace in the Kubernetes stand-in) as the
 * administrator looks at, stops, starts and deletes them.
 */
class AnnotationTest extends PortalFixture {

    @Autowired
    private AnnotationController annotationController;
    @Autowired
    private AnnotationRepository annotationRepository;
    @Autowired
    private StorageRepository storageRepository;

    @Test
    void showsStopsStartsAndDeletesAnAnnotationWorkspace() throws Exception {
        Annotation annotation = newAnnotation(newDepartment(), true);

        // The image reported matches the deployment's container image, not the stored image with
        // its registry prefix. The storage path joins the storage name with the mount path.
        ResultListResponse<GetAnnotationResponse> got = annotationController.getAnnotation(annotation.getId(), request);
        assertEquals(0, got.getCode(), got.getMessage());
        GetAnnotationResponse dto = got.getList().get(0);
        assertEquals("Running", dto.getStatusValue());
        assertEquals("label-studio:v1", dto.getImage());
        assertEquals(annotation.getStorage().getName() + ":/label-studio/data", dto.getStoragePath());
        assertEquals("http://127.0.0.1:" + annotation.getPort(), dto.getUrl());

        // Stopping scales the deployment to 0 replicas. After clear(), the row read back through
        // the repository has status 2.
        assertEquals(0, annotationController.stopAnnotation(annotation.getId(), request).getCode());
        assertEquals(0, replicas(annotation));
        clear();
        assertEquals(2, annotationRepository.findOne(annotation.getId()).getStatus());
        // Starting restores one replica and sets status 0, which differs from the 1 the row was
        // created with.
        assertEquals(0, annotationController.startAnnotation(annotation.getId(), request).getCode());
        assertEquals(1, replicas(annotation));
        clear();
        assertEquals(0, annotationRepository.findOne(annotation.getId()).getStatus());

        // The id -1 matches no row, so it is the only id reported in errorIds while the real
        // workspace is deleted.
        assertEquals(Collections.singletonList(-1L), annotationController.deleteAnnotation(
                new ArrayList<>(Arrays.asList(annotation.getId(), -1L)), request).getErrorIds());
        clear();
        assertEquals(1, annotationRepository.findOne(annotation.getId()).getDeleted());
        // Deleting also removes the namespace, so reading it afterwards fails with HTTP 404.
        assertEquals(404, assertThrows(ApiException.class, () -> k8s().coreV1Api.readNamespace(annotation.getGuid(), null)).getCode());
    }

    @Test
    void aWorkspaceWithoutItsDeploymentCannotBeStoppedAndAnUnknownOneIsNotFound() throws Exception {
        // Without a deployment, stop throws with the message checked here, and the stored status
        // stays at its initial 1.
        Annotation annotation = newAnnotation(newDepartment(), false);
        assertEquals("Failed to recover the environment.",
                assertThrows(Exception.class, () -> annotationController.stopAnnotation(annotation.getId(), request)).getMessage());
        clear();
        assertEquals(1, annotationRepository.findOne(annotation.getId()).getStatus());

        // For the unknown id -1, start and get each answer with a message rather than throwing.
        assertEquals("The environment does not exist.", annotationController.startAnnotation(-1L, request).getMessage());
        assertEquals("The AutoML experiment does not exist.", annotationController.getAnnotation(-1L, request).getMessage());
    }

    /** A running workspace of the department's user on one of his storages; with its deployment in the cluster if asked. */
    private Annotation newAnnotation(OrgConfigDepartment department, boolean deployed) throws Exception {
        // One guid names both the namespace and the workspace row, and its first 8 characters tag
        // the storage and workspace names.
        String guid = uid();
        Storage storage = new Storage();
        storage.setName("t2-st-" + guid.substring(0, 8));
        storage.setGuid(uid());
        storage.setUser(userOf(department));
        storage.setDepartment(department);
        storage.setDomain(domain());
        storage.setCapacity(10);
        storage.setStatus(1);
        storage.setDeleted(0);
        storage.setType(0);
        storage = storageRepository.save(storage);
        if (deployed) {
            // The pod template label app=annotation matches the deployment's selector, which
            // Kubernetes requires before it accepts the deployment.
            k8s().createNamespace(guid, userOf(department).getGuid());
            k8s().appsV1Api.createNamespacedDeployment(guid, new V1Deployment().metadata(new V1ObjectMeta().name("deploy-annotation"))
                    .spec(new V1DeploymentSpec().replicas(1).selector(new V1LabelSelector().putMatchLabelsItem("app", "annotation"))
                            .template(new V1PodTemplateSpec().metadata(new V1ObjectMeta().putLabelsItem("app", "annotation"))
                                    .spec(new V1PodSpec().addContainersItem(new V1Container().name("label-studio").image("label-studio:v1"))))),
                    null, null, null, null);
        }
        Annotation annotation = new Annotation();
        annotation.setName("t2-label-" + guid.substring(0, 8));
        annotation.setGuid(guid);
        annotation.setUser(userOf(department));
        annotation.setUsername(userOf(department).getUsername());
        annotation.setDepartment(department);
        annotation.setDomain(domain());
        annotation.setStorage(storage);
        annotation.setPack(newPack(0));
        annotation.setImage("127.0.0.1:8083/ai/label-studio:v1");
        // A random port from 30000 to 31999, since the cast truncates 0 to 1999.99 down to 0 to
        // 1999.
        annotation.setPort(30000 + (int) (Math.random() * 2000));
        annotation.setStatus(1);
        annotation.setDeleted(0);
        Long id = annotationRepository.save(annotation).getId();
        // Returns the row re-read by id after clear() rather than the saved instance.
        clear();
        return annotationRepository.findOne(id);
    }

    private int replicas(Annotation annotation) throws Exception {
        // Reads the desired replica count from the deployment spec, which is the value stop and
        // start change.
        return k8s().appsV1Api.readNamespacedDeployment("deploy-annotation", annotation.getGuid(), null).getSpec().getReplicas();
    }
}
