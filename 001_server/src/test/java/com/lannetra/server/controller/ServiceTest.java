/*
 * Tests how the service controller stops, starts, shows and deletes model services, checking the
 * database rows and the objects reached through k8s(). newService builds, without the controller,
 * everything a deployed service has. That means a namespace named by a fresh guid, an
 * InferenceService, a predictor deployment at zero replicas, and a Service row whose current
 * ServiceDeployRecord carries a model version and a price package. Rows are read back through the
 * repositories after clear(), and the cluster is read through the client.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceService;
import com.lannetra.server.model.response.GetServiceResponse;
import com.lannetra.server.model.response.ListServiceResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Model services (KServe inference services in the Kubernetes stand-in) as the administrator stops, starts and
 * deletes them.
 */
class ServiceTest extends PortalFixture {

    @Autowired
    private ServiceController serviceController;
    @Autowired
    private ServiceRepository serviceRepository;
    @Autowired
    private ServiceDeployRecordRepository serviceDeployRecordRepository;
    @Autowired
    private ModelVersionRepository modelVersionRepository;

    @Test
    void stopsStartsAndDeletesAModelService() throws Exception {
        // Package cost 0, so starting is not held back by the organisation's balance.
        Service service = newService(newDepartment(), 0);
        ServiceDeployRecord record = service.getCurrent();

        ResultListResponse<ListServiceResponse> list = serviceController.listService(service.getName(), null, null, null, null,
                null, 1, 10, request);
        assertEquals(0, list.getCode(), list.getMessage());
        assertEquals(1L, list.getTotal());
        // The fixture record has status 2, and the listing shows it as Running.
        assertEquals("Running", list.getList().get(0).getStatusZh_cn());

        ResultResponse res = serviceController.stopService(service.getId(), request);
        assertEquals(0, res.getCode(), res.getMessage());
        // Stopping removes the InferenceService, so getting it returns no object.
        assertNull(k8s().inferenceServiceApi.get(record.getGuid(), record.getInference()).getObject());
        clear();
        // The stored status after stop is -2.
        assertEquals(-2, serviceDeployRecordRepository.findOne(record.getId()).getStatus());

        res = serviceController.startService(service.getId(), request);
        assertEquals(0, res.getCode(), res.getMessage());
        // as many instances as the service was deployed with
        assertEquals(2, predictor(record).getSpec().getReplicas());
        clear();
        assertEquals(1, serviceDeployRecordRepository.findOne(record.getId()).getStatus());
        // its address: the node port of the cluster's Istio ingress gateway
        ResultListResponse<GetServiceResponse> shown = serviceController.getService(service.getId(), request);
        assertEquals(0, shown.getCode(), shown.getMessage());
        // Takes the node port of the first port of istio-ingressgateway in istio-system. For
        // example, port 31380 and inference t2-isvc-ab12cd34 give a URL starting
        // "k8s/31380/v1/models/t2-isvc-ab12cd34:predict?".
        int port = k8s().coreV1Api.readNamespacedService("istio-ingressgateway", "istio-system", null).getSpec().getPorts().get(0).getNodePort();
        assertTrue(shown.getList().get(0).getUrl().startsWith("k8s/" + port + "/v1/models/" + record.getInference() + ":predict?"));

        assertEquals(0, serviceController.deleteService(service.getId(), request).getCode());
        clear();
        // Delete marks both the service and its record deleted = 1 and removes the namespace,
        // which then reads as 404.
        assertEquals(1, serviceRepository.findOne(service.getId()).getDeleted());
        assertEquals(1, serviceDeployRecordRepository.findOne(record.getId()).getDeleted());
        assertEquals(404, assertThrows(ApiException.class, () -> k8s().coreV1Api.readNamespace(record.getGuid(), null)).getCode());
    }

    @Test
    void aServiceWhoseDeployRecordHasNoStatusIsListedAndShown() throws Exception {
        Service service = newService(newDepartment(), 0);
        ServiceDeployRecord record = service.getCurrent();
        // Clears the status of the current record. The listing must then show "--", and getService
        // must still answer code 0.
        record.setStatus(null);
        serviceDeployRecordRepository.save(record);
        clear();
        try {
            ResultListResponse<ListServiceResponse> list = serviceController.listService(service.getName(), null, null, null, null,
                    null, 1, 10, request);
            assertEquals(0, list.getCode(), list.getMessage());
            assertEquals("--", list.getList().get(0).getStatusZh_cn());
            ResultListResponse<GetServiceResponse> shown = serviceController.getService(service.getId(), request);
            assertEquals(0, shown.getCode(), shown.getMessage());
        } finally {
            // Cleanup marks the service deleted instead of removing its rows.
            Service stored = serviceRepository.findOne(service.getId());
            stored.setDeleted(1);
            serviceRepository.save(stored);
        }
    }

    @Test
    void aPayingOrganisationWithoutBalanceCannotStartAService() throws Exception {
        // a new organisation pays for what it uses (free = 0) and has no balance yet
        Service service = newService(newDepartment(), 0.5);
        // Stopped first, so the start below acts on a stopped service and must be refused by the
        // balance check.
        serviceController.stopService(service.getId(), request);

        ResultResponse res = serviceController.startService(service.getId(), request);
        assertEquals(3, res.getCode());
        assertEquals("The organization balance is insufficient.", res.getMessage());
        clear();
        // After the refusal the record stays at -2 and the predictor at 0 replicas, so nothing was
        // scaled.
        assertEquals(-2, serviceDeployRecordRepository.findOne(service.getCurrent().getId()).getStatus());
        assertEquals(0, predictor(service.getCurrent()).getSpec().getReplicas());

        // Id -1 matches no service, for start and for delete alike.
        assertEquals("The model service does not exist.", serviceController.startService(-1L, request).getMessage());
        assertEquals("The model service does not exist.", serviceController.deleteService(-1L, request).getMessage());
    }

    /**
     * A running one-instance service of a model version, of the department's user, with its inference service and the
     * predictor deployment (scaled to 0, as KServe leaves it idle) in its namespace.
     */
    private Service newService(OrgConfigDepartment department, double cost) throws Exception {
        // The guid names the namespace, and its first 8 characters go into the InferenceService
        // and service names.
        String guid = uid();
        String inference = "t2-isvc-" + guid.substring(0, 8);
        K8sFactory k8s = k8s();
        k8s.createNamespace(guid, userOf(department).getGuid());
        k8s.inferenceServiceApi.create(new V1beta1InferenceService().apiVersion("serving.kserve.io/v1beta1").kind("InferenceService")
                .metadata(new V1ObjectMeta().name(inference).namespace(guid))).throwsApiException();
        // Named inference + "-predictor-default", the name predictor() reads. The selector and the
        // pod template both carry app=<inference>, so the two match.
        k8s.appsV1Api.createNamespacedDeployment(guid, new V1Deployment().metadata(new V1ObjectMeta().name(inference + "-predictor-default"))
                .spec(new V1DeploymentSpec().replicas(0).selector(new V1LabelSelector().putMatchLabelsItem("app", inference))
                        .template(new V1PodTemplateSpec().metadata(new V1ObjectMeta().putLabelsItem("app", inference))
                                .spec(new V1PodSpec().addContainersItem(new V1Container().name("kserve-container").image("model:v1"))))),
                null, null, null, null);

        Service service = new Service();
        service.setName("t2-svc-" + guid.substring(0, 8));
        service.setUser(userOf(department));
        service.setDepartment(department);
        service.setDomain(domain());
        service.setDeleted(0);
        service = serviceRepository.save(service);
        ServiceDeployRecord record = new ServiceDeployRecord();
        record.setService(service);
        record.setGuid(guid);
        record.setInference(inference);
        record.setPack(newPack(cost));
        ModelVersion model = new ModelVersion();
        model.setName("t2-model");
        model.setVersion("v1");
        model.setDeleted(0);
        record.setModelVersion(modelVersionRepository.save(model));
        // Instance 2 is what start scales the predictor to, and status 2 is what the listing shows
        // as Running.
        record.setInstance(2);
        record.setStatus(2);
        record.setDeleted(0);
        // The record is saved before it is set as current; the service is then saved again to
        // store that link.
        service.setCurrent(serviceDeployRecordRepository.save(record));
        Long id = serviceRepository.save(service).getId();
        // Returns the service read fresh by its id after clear().
        clear();
        return serviceRepository.findOne(id);
    }

    private V1Deployment predictor(ServiceDeployRecord record) throws Exception {
        return k8s().appsV1Api.readNamespacedDeployment(record.getInference() + "-predictor-default", record.getGuid(), null);
    }
}
