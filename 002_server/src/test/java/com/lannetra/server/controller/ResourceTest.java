/*
 * Exercises ResourceController against a database, a Harbor registry API and a Kubernetes cluster,
 * both reached through FactoryCollection for the test domain. Helpers build the inputs in order:
 * pack() saves a price package and image() pushes repository:v1, labelling it active if asked.
 * dto() builds a create request, and environment() creates through the controller and reloads the
 * stored Resource by guid. The tests follow environments through create checks, the Monitor pass
 * and metrics, scaling, showing, renaming, renewal, reclaim, removal, a tensorboard permission
 * check and snapshots. Random name suffixes keep reruns against the same data from clashing.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.K8sEventRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.K8sEvent;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.model.request.CreateResourceRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.RJSortPageRequest;
import com.lannetra.server.model.request.ResourceSnapRequest;
import com.lannetra.server.model.request.ScaleRequest;
import com.lannetra.server.model.request.TensorboardRequest;
import com.lannetra.server.model.response.NotebookMetricResponse;
import com.lannetra.server.model.response.ResourceModel;
import com.lannetra.server.model.response.ResourceResponse;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;


import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Development environments and their snapshots, made through the create route.
 */
class ResourceTest extends PortalTestBase {

    @Autowired
    private ResourceController controller;
    @Autowired
    private ResourceRepository resourceRepository;
    @Autowired
    private ResourceSnapRepository snapRepository;
    @Autowired
    private PricePackageRepository packageRepository;
    @Autowired
    private K8sEventRepository eventRepository;
    /**
     * Used to change an owner on a loaded entity inside a transaction, where the change is written
     * at commit without a save call.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;


    /**
     * The first eight characters of a random UUID, which are hex digits, keeping names of one run
     * apart.
     */
    private static String uid() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** A package of 1 CPU and 1 GB that needs no audit. */
    private PricePackage pack() {
        PricePackage pack = new PricePackage();
        pack.setName("t6-pack-" + uid());
        // The guid is a UUID with its dashes removed, so 32 hex characters.
        pack.setGuid(UUID.randomUUID().toString().replace("-", ""));
        pack.setCpuNum(1);
        pack.setMemoryNum(1);
        pack.setGpuNum(0);
        pack.setSlice(1);
        pack.setCost(0d);
        pack.setAutoCheck(1);
        pack.setType(1);
        pack.setStatus(1);
        pack.setDeleted(0);
        pack.setDomain(domain);
        return packageRepository.save(pack);
    }

    /** Pushes ai/name:v1 into the Harbor stand-in (as docker push does), with the label "active" when asked. */
    private String image(boolean active) throws Exception {
        return image("ai/t6-img-" + uid(), active);
    }

    private String image(String repository, boolean active) throws Exception {
        ProductsApi harbor = FactoryCollection.harborApi(domain.getId());
        // The client's base path ends in /api/v2.0; removing that gives the root where the push
        // route is served.
        String base = harbor.getApiClient().getBasePath().replace("/api/v2.0", "");
        // Pushing is a plain POST with repository:v1 in the query, and any answer other than 200
        // fails the test with its body.
        HttpResponse<String> pushed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/admin/push?image=" + repository + ":v1"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, pushed.statusCode(), pushed.body());
        if (active) {
            try {
                // A label named "active" with scope "g" and project 0; the ApiException on a
                // second run is ignored.
                harbor.labelsPost(new Label().name("active").scope("g").projectId(0));
            } catch (com.lannetra.server.harbor.ApiException exists) {
                // made by an earlier run
            }
            // The label is read back by name and scope so its stored form, with id, is attached to
            // tag v1 of the repository.
            harbor.repositoriesRepoNameTagsTagLabelsPost(repository, "v1", harbor.labelsGet("g", "active", 0L, null, null).get(0));
        }
        return repository;
    }

    /**
     * Every request asks for tag v1, packageType 1, no renewal and one replica, under a random
     * name.
     */
    private CreateResourceRequest dto(String repository, Long packageId) {
        return CreateResourceRequest.builder().name("env-" + uid()).repository(repository).tag("v1").packageType(1)
                .packageId(packageId).renewal(0).replicas(1).build();
    }

    /** An environment made through the create route. */
    private Resource environment(CreateResourceRequest dto) throws Exception {
        // create returns only the guid, so the stored Resource is found by scanning all rows for
        // it.
        String guid = controller.create(dto).getGuid();
        return resourceRepository.findAll().stream().filter(r -> guid.equals(r.getGuid())).findFirst().get();
    }

    @Test
    void createChecksPackageImageAndReplicasThenTheClusterResources() throws Exception {
        Long packageId = pack().getId();
        String inactive = image(false);
        CreateResourceRequest dto = dto(inactive, -1L);
        // With package id -1 the package refusal comes first, even though the image is also
        // unlabelled.
        assertEquals("msg.package.not.available", assertThrows(MessageCodeException.class, () -> controller.create(dto)).getCode());
        dto.setPackageId(packageId);
        // With a real package, the missing active label is the next refusal.
        assertEquals("msg.repo.tag.inactive", assertThrows(MessageCodeException.class, () -> controller.create(dto)).getCode());
        CreateResourceRequest horovod = dto("ai/horovod-" + uid(), packageId);
        // A horovod repository asked for with one replica is refused with the replica code.
        assertEquals("msg.resource.horovod.replicas", assertThrows(MessageCodeException.class, () -> controller.create(horovod)).getCode());

        // a package beyond what the cluster holds is refused, and nothing is kept
        CreateResourceRequest valid = dto(image(true), beyondCluster(packageId));
        MessageJsonException refused = assertThrows(MessageJsonException.class, () -> controller.create(valid));
        assertEquals("msg.sys.resource.create.insufficient.info", refused.getCode());
        // The refusal's arguments are message keys for CPU and memory, joined by the comma key.
        assertArrayEquals(new String[]{"msg.cpu", "msg.comma", "msg.memory"}, refused.getArgs());
        // A count of 0 for that name, department and deleted 0 shows no Resource row was kept.
        assertEquals(0, resourceRepository.countByNameAndDepartmentIdAndDeleted(valid.getName(), department.getId(), 0));
        // With the fitting package restored, the same request must now succeed.
        valid.setPackageId(packageId);

        Resource created = environment(valid);
        assertEquals(valid.getName(), created.getName());
        // A new environment has status 4, and the list below shows the same value.
        assertEquals(4, created.getStatus());
        // a starting environment is listed; a warning of its namespace from before it (in the collector's form) is not its own
        K8sEvent old = new K8sEvent();
        old.setName("pod-1");
        old.setNamespace(created.getGuid());
        old.setEventId(UUID.randomUUID().toString());
        old.setType("Warning");
        old.setReason("BackOff");
        old.setMessage("Back-off restarting failed container");
        old.setKind("Pod");
        old.setFirstOccurrenceTime("2024-05-06 10:00:00 +0800 CST");
        old.setLastOccurrenceTime("2024-05-06 10:05:00 +0800 CST");
        old = eventRepository.save(old);
        RJSortPageRequest page = new RJSortPageRequest();
        page.setName(valid.getName());
        List<ResourceModel> listed = new ArrayList<>(request(() -> controller.list(page, request)).getList());
        assertEquals(4, listed.get(0).getStatus());
        // Its popup field is still null after list runs, so list did not take up an event from
        // before the environment.
        assertNull(eventRepository.findOne(old.getId()).getPopup());
        // the Monitor pass takes it up once its pod is ready; then its notebook metrics answer
        for (int i = 0; i < 50 && resourceRepository.findOne(created.getId()).getStatus() != 1; i++) {
            Thread.sleep(200);
            controller.schedule();
        }
        assertEquals(1, resourceRepository.findOne(created.getId()).getStatus());
        // The websocket must answer the probe message with exactly one reply, and that reply
        // contains cpuUsage.
        List<String> metrics = webSocket("/ws/notebook/metrics?id=" + created.getId(), "probe");
        assertEquals(1, metrics.size(), metrics.toString());
        assertTrue(metrics.get(0).contains("\"cpuUsage\""), metrics.get(0));
        // so does the metrics route, the disk figure of the environment's own container among them
        NotebookMetricResponse shownMetrics = request(() -> controller.notebookMetricModel(created.getMLabProject().getId()));
        for (int i = 0; i < 30 && shownMetrics.getDiskUsage() == null; i++) { // until Prometheus has scraped the container
            Thread.sleep(500);
            shownMetrics = request(() -> controller.notebookMetricModel(created.getMLabProject().getId()));
        }
        // The disk figure must read exactly 1GB/100GB.
        assertEquals("1GB/100GB", shownMetrics.getDiskUsage());
        // The stored image is the registry host, the repository and the tag v1.
        assertEquals("127.0.0.1:8083/" + valid.getRepository() + ":v1", created.getImage());
        // The deployment named deploy-resource sits in a namespace named after the guid and runs
        // the one replica asked for.
        assertEquals(1, FactoryCollection.k8sFactory(domain.getId()).appsV1Api
                .readNamespacedDeployment("deploy-resource", created.getGuid(), null).getSpec().getReplicas());
        // Creating again with the same name now fails with the name-exists code.
        assertEquals("msg.dep.resource.name.exist.error", assertThrows(MessageJsonException.class, () -> controller.create(valid)).getCode());
    }

    @Test
    void scalesAMatlabEnvironment() throws Exception {
        CreateResourceRequest dto = dto(image("ai/t7-matlab-" + uid(), true), pack().getId());
        // The license value is set only on this request, next to a repository named after matlab.
        dto.setLicense("27000@license-server");
        Resource resource = environment(dto);
        PricePackage larger = pack();
        larger.setCpuNum(2);
        // A second package is saved again with 2 CPUs and becomes the target of the scale.
        larger = packageRepository.save(larger);
        ScaleRequest scale = new ScaleRequest();
        scale.setPack(larger.getId());
        scale.setInstance(1);
        assertEquals(Constants.SC_OK, controller.scale(resource.getId(), scale).getCode());
        // After SC_OK, the stored Resource points at the larger package.
        assertEquals(larger.getId(), resourceRepository.findOne(resource.getId()).getPack().getId());
        // the matlab container keeps its PASSWORD variable and gets the new limits
        V1Container container = FactoryCollection.k8sFactory(domain.getId()).appsV1Api
                .readNamespacedDeployment("deploy-resource", resource.getGuid(), null).getSpec().getTemplate().getSpec().getContainers().get(0);
        // toSuffixedString of a two-CPU limit gives "2".
        assertEquals("2", container.getResources().getLimits().get("cpu").toSuffixedString());
        assertTrue(container.getEnv().stream().anyMatch(e -> "PASSWORD".equals(e.getName())));
        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(resource.getId()));
        // The environment is removed at the end so it does not outlive the test.
        controller.remove(ids);
    }

    @Test
    void showsRenamesRenewsReclaimsAndRemovesAnEnvironment() throws Exception {
        Long packageId = pack().getId();
        String repository = image(true);
        Resource resource = environment(dto(repository, packageId));
        // A second environment with the same image and package serves for the name clash and the
        // removal of two ids.
        Resource other = environment(dto(repository, packageId));
        K8sFactory k8s = FactoryCollection.k8sFactory(domain.getId());
        assertEquals(1, k8s.appsV1Api.readNamespacedDeployment("deploy-resource", resource.getGuid(), null).getSpec().getReplicas());

        ResourceResponse shown = request(() -> controller.resource(resource.getId()));
        assertEquals(Constants.SC_OK, shown.getCode());
        assertEquals(4, shown.getStatus());
        assertEquals(USERNAME, shown.getUsername());
        // seq is the first 12 characters of the guid.
        assertEquals(resource.getGuid().substring(0, 12), shown.getSeq());
        // The ssh line's port is not fixed, so only its start is checked.
        assertTrue(shown.getSsh().startsWith("ssh root@127.0.0.1 -p "), shown.getSsh());

        String renamed = resource.getName() + "-x";
        assertEquals(Constants.SC_OK, controller.update(resource.getId(), renamed).getCode());
        Resource stored = request(() -> {
            Resource r = resourceRepository.findOne(resource.getId());
            // The project's name is read inside request() as well, so it can still be read after
            // the call returns.
            r.getMLabProject().getName();
            return r;
        });
        assertEquals(renamed, stored.getName());
        assertEquals(renamed, stored.getMLabProject().getName());
        // Renaming the other environment to the name just taken is refused.
        assertEquals("msg.resource.name.exist",
                assertThrows(MessageCodeException.class, () -> controller.update(other.getId(), renamed)).getCode());

        // A flag outside 0 and 1 is answered with a message rather than an exception.
        assertEquals("flag value [0,1]", controller.renewResource(resource.getId(), 2).getMessage());
        assertEquals(Constants.SC_OK, controller.renewResource(resource.getId(), 1).getCode());
        assertEquals(1, resourceRepository.findOne(resource.getId()).getRenewal());

        assertEquals(Constants.SC_OK, controller.reclaim(resource.getId()).getCode());
        assertEquals(3, resourceRepository.findOne(resource.getId()).getStatus());
        // Reclaim sets status 3 and scales the deployment to zero replicas, leaving the deployment
        // in place.
        assertEquals(0, k8s.appsV1Api.readNamespacedDeployment("deploy-resource", resource.getGuid(), null).getSpec().getReplicas());

        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(resource.getId(), other.getId()));
        // remove answers with the names, joined by commas in the order of the ids, the first under
        // its new name.
        assertEquals(renamed + "," + other.getName(), controller.remove(ids).getEntity());
        assertEquals(1, resourceRepository.findOne(resource.getId()).getDeleted());
        // The row stays with deleted set to 1, while reading its namespace now fails with 404.
        assertEquals(404, assertThrows(ApiException.class, () -> k8s.coreV1Api.readNamespace(resource.getGuid(), null)).getCode());
        ResourceResponse gone = request(() -> controller.resource(resource.getId()));
        // A removed environment is answered with SC_REDIRECT and the message shown.
        assertEquals(Constants.SC_REDIRECT, gone.getCode());
        assertEquals("The environment does not exist.", gone.getMessage());
    }

    @Test
    void aMemberCannotSwitchTheTensorboardOfAnotherMembersEnvironment() throws Exception {
        Resource resource = environment(dto(image(true), pack().getId()));
        User other = otherUser();
        // The owner is changed on the entity loaded inside the transaction, with no save call.
        new TransactionTemplate(transactionManager).executeWithoutResult(s -> resourceRepository.findOne(resource.getId()).setUser(other));
        TensorboardRequest on = new TensorboardRequest();
        on.setState(1);
        on.setLogDir("/ai/logs");
        DepUsers membership = depUsersRepository.findByUserAndDepartment(user, department);
        membership.setType(3);
        // The member's department type is set to 3 for the check and put back to 1 in finally.
        depUsersRepository.save(membership);
        try {
            assertEquals("msg.account.unauthorized",
                    assertThrows(MessageCodeException.class, () -> controller.tensorboard(resource.getId(), on)).getCode());
            // LogDir is still null, so the refused call changed nothing stored.
            assertNull(resourceRepository.findOne(resource.getId()).getLogDir());
        } finally {
            membership.setType(1);
            depUsersRepository.save(membership);
        }
    }

    private ResourceSnapRequest snap(String name) {
        ResourceSnapRequest dto = new ResourceSnapRequest();
        dto.setName(name);
        dto.setRemark("before tuning");
        return dto;
    }

    @Test
    void snapshotsToggleCheckTheirNameAndNumberTheirVersions() throws Exception {
        Resource resource = environment(dto(image(true), pack().getId()));
        assertEquals(Constants.SC_OK, controller.enableSnapshot(resource.getId()).getCode());
        // Enabling then closing snapshots moves snapStatus from 1 to 0.
        assertEquals(1, resourceRepository.findOne(resource.getId()).getSnapStatus());
        assertEquals(Constants.SC_OK, controller.closeSnapshot(resource.getId()).getCode());
        assertEquals(0, resourceRepository.findOne(resource.getId()).getSnapStatus());

        assertEquals("msg.snap.name.is.not.correct",
                assertThrows(MessageCodeException.class, () -> controller.snapshotImage(resource.getId(), snap("eleven-chars"))).getCode());
        // the user's image repository account is made at sign-in (AccountService.doLogin)
        ProductsApi harbor = FactoryCollection.harborApi(domain.getId());
        assertEquals(Constants.SC_OK, controller.snapshotImage(resource.getId(), snap("first")).getCode());
        assertEquals(Constants.SC_OK, controller.snapshotImage(resource.getId(), snap("second")).getCode());
        // Snapshots come back ordered by id descending, so index 0 is the second one taken.
        List<ResourceSnap> snaps = snapRepository.findByResourceAndDeletedOrderByIdDesc(resource, 0);
        // The project is the username plus the first 12 guid characters, lower-cased, with
        // "-snapshot" appended.
        String project = (USERNAME + user.getGuid().substring(0, 12)).toLowerCase() + "-snapshot";
        String name = resource.getImage().substring(resource.getImage().lastIndexOf('/') + 1, resource.getImage().lastIndexOf(':'));
        // Two snapshots in a row get versions 0.0.001 and 0.0.002, the newer in the image tag.
        assertEquals("127.0.0.1:8083/" + project + "/" + name + ":0.0.002", snaps.get(0).getImage());
        assertEquals("0.0.001", snaps.get(1).getImageVersion());
        assertEquals(0, snaps.get(0).getStatus()); // no pod runs here to commit the image
        // The snapshot project must exist in the registry after the snapshots are taken.
        assertTrue(harbor.projectsGet(project, null, null, null, null).stream().anyMatch(p -> project.equals(p.getName())));
    }
}
