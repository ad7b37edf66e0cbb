/*
 * Creates model services through the service controller and checks both the saved rows and what
 * appears in the domain's cluster. The guid that creation returns is also the namespace holding
 * the inference service and its code config map. The inference service and KServe's predictor
 * deployment appear only later, so tests poll for them before acting. The tests then rename, stop,
 * start and remove a service, move one to a new owner to test authorization, and check the
 * refusals for bad packages, taken names and a full cluster.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceService;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.ServiceRequest;
import com.lannetra.server.model.response.ServiceBaseInfoResponse;
import com.lannetra.server.service.UserService;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Model services: a KServe inference service in its own namespace of the Kubernetes stand-in, made after the create
 * route's transaction commits.
 */
class ServiceTest extends PortalTestBase {

    @Autowired
    private ServiceController controller;
    @Autowired
    private ServiceRepository serviceRepository;
    @Autowired
    private ServiceDeployRecordRepository recordRepository;
    @Autowired
    private PricePackageRepository packageRepository;
    @Autowired
    private UserService userService;

    /**
     * Builds a create request. With a null packId it first saves a new active package in the test
     * domain with 1 CPU, memory 1 and no GPU; otherwise it uses the given id as is, even -1 or one
     * from beyondCluster. Each call gets a random name, one instance, protocol v1, image
     * ai/t6-model:v1 and type 0.
     */
    private ServiceRequest dto(Long packId) {
        PricePackage pack = new PricePackage();
        pack.setName("t6-model-pack-" + UUID.randomUUID().toString().substring(0, 8));
        pack.setGuid(UUID.randomUUID().toString().replace("-", ""));
        pack.setCpuNum(1);
        pack.setMemoryNum(1);
        pack.setGpuNum(0);
        pack.setSlice(1);
        pack.setCost(0d);
        pack.setType(3);
        pack.setStatus(1);
        pack.setDeleted(0);
        pack.setDomain(domain);
        ServiceRequest dto = new ServiceRequest();
        dto.setName("svc-" + UUID.randomUUID().toString().substring(0, 8));
        dto.setPack(packId == null ? packageRepository.save(pack).getId() : packId);
        dto.setInstance(1);
        dto.setProtocol("v1");
        dto.setImage("ai/t6-model:v1");
        dto.setType(0);
        dto.setCode("print('ready')");
        return dto;
    }

    /**
     * Returns the first service with this name whose deleted flag is 0. get() throws
     * NoSuchElementException when there is none.
     */
    private Service service(String name) {
        return serviceRepository.findAll().stream().filter(s -> name.equals(s.getName()) && s.getDeleted() == 0).findFirst().get();
    }

    /** The inference service the program makes in the background once the create route has committed. */
    private V1beta1InferenceService inference(K8sFactory k8s, ServiceDeployRecord record) throws Exception {
        // Polls up to 100 times, 200 ms apart (about 20 seconds), in the namespace named by the
        // record's guid. If nothing appears, the test fails with an AssertionError.
        for (int i = 0; i < 100; i++) {
            V1beta1InferenceService found = k8s.inferenceServiceApi.get(record.getGuid(), record.getInference()).getObject();
            if (found != null) {
                return found;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no inference service " + record.getInference());
    }

    @Test
    void publishesRenamesStopsAndRemovesAModelService() throws Exception {
        ServiceRequest dto = dto(null);
        String guid = controller.create(dto).getGuid();
        Service service = service(dto.getName());
        // Create leaves a live deploy record for the service whose guid matches the one create
        // returned.
        ServiceDeployRecord record = recordRepository.findByServiceIdAndDeleted(service.getId(), 0).get(0);
        assertEquals(guid, record.getGuid());
        K8sFactory k8s = FactoryCollection.k8sFactory(domain.getId());
        V1Container container = inference(k8s, record).getSpec().getPredictor().getContainers().get(0);
        // The registry host is put in front of the requested image. The container runs python on
        // /mnt/code/model.py, and that file's text is the model.py key of the inference-code
        // config map in the guid namespace.
        assertEquals("127.0.0.1:8083/ai/t6-model:v1", container.getImage());
        assertEquals(List.of("python", "/mnt/code/model.py"), container.getCommand());
        assertEquals("print('ready')", k8s.coreV1Api.readNamespacedConfigMap("inference-code", guid, null).getData().get("model.py"));

        ServiceBaseInfoResponse info = controller.serviceBaseInfo(service.getId());
        assertEquals(dto.getName(), info.getName());
        assertEquals("print('ready')", info.getInferenceCode());
        assertEquals(1, info.getPack().getCpuNum());

        String renamed = dto.getName() + "-x";
        // Renaming returns SC_OK and stores the new name.
        assertEquals(Constants.SC_OK, controller.update(service.getId(), renamed).getCode());
        assertEquals(renamed, serviceRepository.findOne(service.getId()).getName());

        // KServe's predictor deployment, which stop and start scale
        String predictor = record.getInference() + "-predictor-default";
        // The field selector matches the deployment by name. The wait ends when it appears or
        // after 50 tries of 200 ms.
        for (int i = 0; i < 50 && k8s.appsV1Api.listNamespacedDeployment(guid, null, null, null, "metadata.name=" + predictor, null, null, null,
                null, null, null).getItems().isEmpty(); i++) {
            Thread.sleep(200);
        }
        assertEquals(Constants.SC_OK, controller.stop(service.getId()).getCode());
        // Stopping marks the record -2 and scales the predictor to 0. Starting marks it 1 and
        // scales back to the one configured instance.
        assertEquals(-2, recordRepository.findOne(record.getId()).getStatus());
        assertEquals(0, k8s.appsV1Api.readNamespacedDeployment(predictor, guid, null).getSpec().getReplicas());
        assertEquals(Constants.SC_OK, controller.start(service.getId()).getCode());
        assertEquals(1, recordRepository.findOne(record.getId()).getStatus());
        assertEquals(1, k8s.appsV1Api.readNamespacedDeployment(predictor, guid, null).getSpec().getReplicas());

        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(service.getId()));
        // Removal returns the removed service's name and soft-deletes both the service and its
        // record. It also deletes the guid namespace, so reading it gives 404.
        assertEquals(renamed, controller.remove(ids).getEntity());
        assertEquals(1, serviceRepository.findOne(service.getId()).getDeleted());
        assertEquals(1, recordRepository.findOne(record.getId()).getDeleted());
        assertEquals(404, assertThrows(ApiException.class, () -> k8s.coreV1Api.readNamespace(guid, null)).getCode());
    }

    @Test
    void startingAStoppedServiceRunsItsConfiguredInstances() throws Exception {
        ServiceRequest dto = dto(null);
        // With two configured instances, the start below shows that it restores the request's
        // instance count rather than a fixed one.
        dto.setInstance(2);
        controller.create(dto);
        Service service = service(dto.getName());
        ServiceDeployRecord record = recordRepository.findByServiceIdAndDeleted(service.getId(), 0).get(0);
        K8sFactory k8s = FactoryCollection.k8sFactory(domain.getId());
        inference(k8s, record);
        String predictor = record.getInference() + "-predictor-default";
        for (int i = 0; i < 50 && k8s.appsV1Api.listNamespacedDeployment(record.getGuid(), null, null, null, "metadata.name=" + predictor,
                null, null, null, null, null, null).getItems().isEmpty(); i++) {
            Thread.sleep(200);
        }
        controller.stop(service.getId());
        assertEquals(Constants.SC_OK, controller.start(service.getId()).getCode());
        assertEquals(2, k8s.appsV1Api.readNamespacedDeployment(predictor, record.getGuid(), null).getSpec().getReplicas());
        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(service.getId()));
        // Removal here only cleans up.
        controller.remove(ids);
    }

    @Test
    void keepsTheCodeOfAnotherTeamsService() throws Exception {
        ServiceRequest other = dto(null);
        controller.create(other);
        String name = "svc-" + UUID.randomUUID().toString().substring(0, 8);
        User stranger = userService.createUser(name, name, UUID.randomUUID().toString(), 0);
        Service service = service(other.getName());
        // The service moves to a new user and to the department of that user's first membership
        // with state 1, so the test user no longer owns it.
        service.setUser(stranger);
        service.setDepartment(depUsersRepository.findByUserAndState(stranger, 1).get(0).getDepartment());
        serviceRepository.save(service);
        // Reading the code of a service owned by another user and department throws
        // msg.account.unauthorized.
        assertEquals("msg.account.unauthorized",
                assertThrows(MessageCodeException.class, () -> controller.getCode(service.getId())).getCode());
    }

    @Test
    void refusesUnknownPackagesTakenNamesAndAFullCluster() throws Exception {
        ServiceRequest first = dto(null);
        // The second service reuses the first one's package instead of saving a new one.
        ServiceRequest other = dto(first.getPack());
        controller.create(first);
        controller.create(other);
        Service service = service(other.getName());

        ServiceRequest unknown = dto(-1L);
        // Package id -1 matches no package.
        assertEquals("msg.package.not.available", assertThrows(MessageCodeException.class, () -> controller.create(unknown)).getCode());
        ServiceRequest same = dto(first.getPack());
        same.setName(first.getName());
        // A taken name throws a MessageJsonException, unlike the unknown package, which throws a
        // MessageCodeException.
        assertEquals("msg.dep.resource.name.exist.error", assertThrows(MessageJsonException.class, () -> controller.create(same)).getCode());
        ServiceRequest third = dto(beyondCluster(first.getPack()));
        // A package beyond the cluster's capacity is refused, and no service row is saved under
        // that name.
        MessageJsonException full = assertThrows(MessageJsonException.class, () -> controller.create(third));
        assertEquals("msg.sys.resource.create.insufficient.info", full.getCode());
        assertTrue(serviceRepository.findAll().stream().noneMatch(s -> third.getName().equals(s.getName())));

        // Renaming onto another service's name is refused, and the stored name stays the same.
        assertEquals("msg.service.name.exist",
                assertThrows(MessageCodeException.class, () -> controller.update(service.getId(), first.getName())).getCode());
        assertEquals(other.getName(), serviceRepository.findOne(service.getId()).getName());
        // An id of -1 matches no service.
        assertEquals("msg.service.not.exist", assertThrows(MessageCodeException.class, () -> controller.stop(-1L)).getCode());
    }
}
