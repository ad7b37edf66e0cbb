/*
 * Tests ResourceController's listing, reclaim, delete and audit, and the billing sweep of
 * AsyncListPayService, on environments built by newResource and saved with the status each test
 * needs. The reclaim test has ResourceService create the cluster objects and then reads the
 * replica count of the deployment "deploy-resource" in the namespace named by the environment's
 * guid. The audit test pushes a fresh image and labels it active before auditing. After a
 * controller call, clear() is called before a repository read so the read sees the row as stored.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.model.request.AuditResourceRequest;
import com.lannetra.server.model.request.CreateResourceRequest;
import com.lannetra.server.model.response.ListResourceResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.AsyncListPayService;
import com.lannetra.server.service.ResourceService;

import io.kubernetes.client.openapi.ApiException;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Development environments (resources) as the administrator handles them: audit, reclaim and delete, on rows and
 * cluster objects made by the program's own ResourceService.
 */
class ResourceTest extends PortalFixture {

    @Autowired
    private ResourceController resourceController;
    @Autowired
    private ResourceRepository resourceRepository;
    @Autowired
    private ResourceService resourceService;
    @Autowired
    private MaterialsRepository materialsRepository;
    @Autowired
    private PaymentRepository paymentRepository;
    @Autowired
    private AsyncListPayService asyncListPayService;

    @Test
    void reclaimsAndDeletesARunningEnvironment() throws Exception {
        // Status 1 plus doCreate gives a running environment; a null error message means creation
        // reported no fault, and the deployment starts with one replica.
        Resource resource = newResource(newDepartment(), "ai/jupyter", 1);
        resourceService.doCreate(resource);
        assertNull(resource.getErrorMessage());
        assertEquals(1, replicas(resource));

        ResultListResponse<ListResourceResponse> list = resourceController.listResource(resource.getName(), null, null, null,
                null, null, null, null, 1, 10, request);
        assertEquals(0, list.getCode(), list.getMessage());
        assertEquals(1L, list.getTotal());
        // The image shows the last part of the repository with the tag: "ai/jupyter" and "v1" give
        // "jupyter:v1".
        assertEquals("jupyter:v1", list.getList().get(0).getImage());

        // Reclaim keeps the deployment but scales it to 0 replicas, sets status 3 and records
        // reclaimedAt.
        ResultResponse res = resourceController.reclaimResource(resource.getId(), request);
        assertEquals(0, res.getCode(), res.getMessage());
        assertEquals(0, replicas(resource));
        clear();
        Resource reclaimed = resourceRepository.findOne(resource.getId());
        assertEquals(3, reclaimed.getStatus());
        assertNotNull(reclaimed.getReclaimedAt());

        assertEquals(0, resourceController.deleteResource(resource.getId(), request).getCode());
        clear();
        assertEquals(1, resourceRepository.findOne(resource.getId()).getDeleted());
        // Deletion marks the row deleted and removes the namespace named by the guid: reading it
        // answers 404, thrown as the Kubernetes client's ApiException.
        assertEquals(404, assertThrows(ApiException.class, () -> k8s().coreV1Api.readNamespace(resource.getGuid(), null)).getCode());
        assertEquals(0L, resourceController.listResource(resource.getName(), null, null, null, null, null, null, null, 1, 10,
                request).getTotal());
    }

    @Test
    void auditRejectsOnlyWithARemarkAndPassesOnlyWhatTheClusterCanHold() throws Exception {
        OrgConfigDepartment department = newDepartment();
        // A fresh repository name is pushed with tag v1 and labelled active, so the image the
        // audit looks at exists and is enabled.
        String repository = "ai/t2-img-" + uid().substring(0, 8);
        push(repository + ":v1");
        harbor().repositoriesRepoNameTagsTagLabelsPost(repository, "v1", activeLabel());
        // Saved with status 0; the audits below accept status 0 and -1, while a status 1
        // environment is refused as not awaiting audit.
        Resource resource = newResource(department, repository, 0);

        // Status 1 without a remark is refused with code 3; with a remark it answers 0 and leaves
        // the row at -1 with the remark stored.
        ResultResponse res = resourceController.auditResource(audit(resource.getId(), 1, null), request);
        assertEquals(3, res.getCode());
        assertEquals("Please enter a remark.", res.getMessage());
        res = resourceController.auditResource(audit(resource.getId(), 1, "no such project"), request);
        assertEquals(0, res.getCode(), res.getMessage());
        clear();
        assertEquals(-1, resourceRepository.findOne(resource.getId()).getStatus());
        assertEquals("no such project", resourceRepository.findOne(resource.getId()).getRemark());

        // a rejected environment may be audited again; 256 CPUs and 1024 GB are more than the cluster's worker holds
        PricePackage pack = resource.getPack();
        pack.setCpuNum(256);
        pack.setMemoryNum(1024);
        pricePackageRepository.save(pack);
        // A passing audit the cluster cannot hold answers code 3 and leaves the row at -1.
        res = resourceController.auditResource(audit(resource.getId(), 0, null), request);
        assertEquals(3, res.getCode());
        assertEquals("Not enough CPU, Memory in the system for this operation.", res.getMessage());
        clear();
        assertEquals(-1, resourceRepository.findOne(resource.getId()).getStatus());
        pack.setCpuNum(1);
        pack.setMemoryNum(1);
        pricePackageRepository.save(pack);
        // Back at 1 CPU and 1 GB the same audit passes and the row moves to status 4.
        assertEquals(0, resourceController.auditResource(audit(resource.getId(), 0, null), request).getCode());
        clear();
        assertEquals(4, resourceRepository.findOne(resource.getId()).getStatus());

        Resource running = newResource(department, repository, 1);
        assertEquals("The environment is not awaiting audit.",
                resourceController.auditResource(audit(running.getId(), 0, null), request).getMessage());
        // No environment has id -1.
        assertEquals("The environment does not exist.", resourceController.auditResource(audit(-1L, 0, null), request).getMessage());
    }

    /**
     * Status is the decision passed to auditResource: in these tests 1 with a remark takes the row
     * to -1, and 0 takes it to 4.
     */
    private static AuditResourceRequest audit(Long id, Integer status, String remark) {
        AuditResourceRequest dto = new AuditResourceRequest();
        dto.setId(id);
        dto.setStatus(status);
        dto.setRemark(remark);
        return dto;
    }

    @Test
    void theBillingSweepBillsARunningPayAsYouGoEnvironment() throws Exception {
        OrgConfigDepartment department = newDepartment();
        // The environment costs nothing itself; the bill comes from the material's own package,
        // which costs 0.5.
        Resource resource = newResource(department, "ai/jupyter", 1);
        Materials material = new Materials();
        material.setUser(userOf(department));
        material.setOrganization(userOf(department).getOrganization());
        material.setDomain(domain());
        material.setPack(newPack(0.5));
        material.setPackageType(2);
        material.setType(0);
        material.setResourceId(resource.getId());
        // costTime lies 120000 ms, two minutes, before now.
        material.setCostTime(new Date(System.currentTimeMillis() - 120000));
        materialsRepository.save(material);

        // the Quartz job "pay" runs this every five minutes; the shipped AUTO_DEDUCTION switches deduction on
        asyncListPayService.autopay();
        clear();
        // The newest payment of type 0 for this environment and user, by highest id.
        Payment bill = paymentRepository.findTopByMaterialResourceIdAndTypeAndMaterialUserOrderByIdDesc(resource.getId(), 0,
                userOf(department));
        // The bound 1.0 is the cost 0.5 times the two minutes since costTime; >= allows for time
        // that passes before autopay runs.
        assertTrue(bill.getMoney() >= 1.0, String.valueOf(bill.getMoney()));
        assertEquals(2, bill.getPackageType());
    }

    /** A single-node CPU environment of the department's user on the given image, assembled as the portal does. */
    private Resource newResource(OrgConfigDepartment department, String repository, int status) {
        // The status is set after assembly and before saving, so each test picks the state it
        // starts from: 0 to await audit, 1 to run. The package is made with cost 0.
        Resource resource = resourceService.assembleResource(CreateResourceRequest.builder().name("t2-env-" + uid().substring(0, 8))
                .repository(repository).tag("v1").packageType(1).password("env-pw-1").replicas(1).build(),
                ResourceIdentityDto.builder().domain(domain()).department(department).user(userOf(department)).pack(newPack(0))
                        .priority(0).build());
        resource.setStatus(status);
        return resourceRepository.save(resource);
    }

    private int replicas(Resource resource) throws Exception {
        // Reads the spec's replicas, the desired count, not how many pods are running.
        return k8s().appsV1Api.readNamespacedDeployment("deploy-resource", resource.getGuid(), null).getSpec().getReplicas();
    }
}
