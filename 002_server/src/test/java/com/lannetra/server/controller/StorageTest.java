/*
 * Integration tests drive StorageController directly, then check the outcome through
 * StorageRepository, UserService and the Kubernetes client that FactoryCollection holds for the
 * inherited domain. Each test makes a unique "st-" name, so runs and tests that share the database
 * do not collide. After each create, the test reads the new row back through the "resourceGuid"
 * attribute that the controller leaves on the inherited request. A storage starts at status 0 and
 * reaches status 1 only through controller.schedule, so tests either poll that or set the status
 * by hand.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.PathRequest;
import com.lannetra.server.model.request.StorageCapacityRequest;
import com.lannetra.server.model.request.StorageNameRequest;
import com.lannetra.server.model.request.StorageRequest;
import com.lannetra.server.model.request.StorageSortPageRequest;
import com.lannetra.server.model.response.ObjectResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.StorageInfoResponse;
import com.lannetra.server.model.response.StorageModel;
import com.lannetra.server.service.UserService;
import com.sun.net.httpserver.HttpServer;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Storages (data sets) of the user's department: a namespace with a file explorer in the Kubernetes stand-in. */
class StorageTest extends PortalTestBase {

    /**
     * Every mutating call passes the shared request, and create overwrites its "resourceGuid"
     * attribute. A test must therefore read that attribute straight after each create.
     */
    @Autowired
    private StorageController controller;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private UserService userService;

    @Test
    void theFirstSignInMakesThePersonalStorageWithTheShippedExplorerImage() throws Exception {
        // Eight UUID characters after "st-" keep the name unique across tests and repeated runs.
        String name = "st-" + UUID.randomUUID().toString().substring(0, 8);
        User first = userService.createUser(name, name, UUID.randomUUID().toString(), 0); // as the CAS realm's first sign-in
        // The personal storage is found by using the user's guid as its name, among rows with
        // deleted 0.
        Storage storage = storageRepository.findTopByNameAndDeleted(first.getGuid(), 0);
        assertEquals(5, storage.getCapacity());
        // The explorer deployment is named "deploy-storage" and lives in a namespace named after
        // the storage guid. Its first container carries the image.
        assertEquals("127.0.0.1:8083/ai/explorer:v1", FactoryCollection.k8sFactory(domain.getId()).appsV1Api
                .readNamespacedDeployment("deploy-storage", storage.getGuid(), null).getSpec().getTemplate().getSpec()
                .getContainers().get(0).getImage());
    }

    @Test
    void firstSignInsWithTheSameNameGetTheirOwnOrganizations() {
        String name = "st-" + UUID.randomUUID().toString().substring(0, 8);
        User first = userService.createUser(name, name, UUID.randomUUID().toString(), 0);
        // The second argument, the display name, is the same for both users, but the first
        // argument differs. Each sign-in still gets an organization of its own.
        User second = userService.createUser(name + "-b", name, UUID.randomUUID().toString(), 0);
        assertNotEquals(first.getOrganization().getId(), second.getOrganization().getId());
    }

    @Test
    void keepsTheInfoOfAnotherUsersStorage() throws Exception {
        String name = "st-" + UUID.randomUUID().toString().substring(0, 8);
        User other = userService.createUser(name, name, UUID.randomUUID().toString(), 0);
        Storage storage = storageRepository.findTopByNameAndDeleted(other.getGuid(), 0);
        // The storage belongs to another user, not to the request's user. Info answers with the
        // SC_MSG code and leaves the password null.
        StorageInfoResponse info = controller.info(storage.getId());
        assertEquals(Constants.SC_MSG, info.getCode());
        assertNull(info.getPassword());
    }

    /**
     * Every storage made through this helper asks for capacity 5. The password may be null.
     */
    private ResultResponse create(String name, String password) throws Exception {
        StorageRequest dto = new StorageRequest();
        dto.setName(name);
        dto.setCapacity(5);
        dto.setPassword(password);
        return controller.create(dto, request);
    }

    private ResultResponse rename(Long id, String name) {
        StorageNameRequest dto = new StorageNameRequest();
        dto.setName(name);
        return controller.updateName(id, dto, request);
    }

    private List<StorageModel> listed(String name) throws Exception {
        StorageSortPageRequest dto = new StorageSortPageRequest();
        dto.setName(name);
        // The list result may be null, which becomes an empty list. The result is copied into a
        // mutable ArrayList.
        return new ArrayList<>(controller.list(dto).getList() == null ? List.of() : controller.list(dto).getList());
    }

    @Test
    void createsAStorageWithItsExplorerRenamesAndRemovesIt() throws Exception {
        String name = "st-" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals(Constants.SC_OK, create(name, "pw-one").getCode());
        Storage storage = storageRepository.findByGuid((String) request.getAttribute("resourceGuid"));
        assertEquals(name, storage.getName());
        assertEquals(5, storage.getCapacity());
        // A new storage is stored with status 0 until its explorer comes up.
        assertEquals(0, storage.getStatus());
        // the Monitor pass takes the storage up once its explorer pod is ready
        for (int i = 0; i < 50 && storageRepository.findOne(storage.getId()).getStatus() != 1; i++) {
            Thread.sleep(200);
            controller.schedule();
        }
        assertEquals(1, storageRepository.findOne(storage.getId()).getStatus());
        K8sFactory k8s = FactoryCollection.k8sFactory(domain.getId());
        V1Container explorer = k8s.appsV1Api.readNamespacedDeployment("deploy-storage", storage.getGuid(), null)
                .getSpec().getTemplate().getSpec().getContainers().get(0);
        assertEquals("127.0.0.1:8083/ai/explorer:v1", explorer.getImage());
        // The password reaches the explorer container as the value of its first environment
        // variable.
        assertEquals("pw-one", explorer.getEnv().get(0).getValue());

        StorageModel row = listed(name).get(0);
        assertEquals("pw-one", row.getPassword());
        assertEquals("ssh root@127.0.0.1 -p " + storage.getSshPort(), row.getSsh());
        // The list reports capacity as a byte count. Five units become 5 × 1024³ = 5368709120. The
        // long literal 5L keeps this above the int limit of 2147483647 without overflow.
        assertEquals(String.valueOf(5L * 1024 * 1024 * 1024), row.getCapacity());

        assertEquals(Constants.SC_OK, rename(storage.getId(), name + "-x").getCode());
        assertEquals(name + "-x", storageRepository.findOne(storage.getId()).getName());

        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(storage.getId()));
        // Removal marks the row deleted = 1 rather than erasing it, and it deletes the namespace.
        // That is why reading the namespace fails with 404 and the listing comes back empty.
        assertEquals(Constants.SC_OK, controller.remove(ids, request).getCode());
        assertEquals(1, storageRepository.findOne(storage.getId()).getDeleted());
        assertEquals(404, assertThrows(ApiException.class, () -> k8s.coreV1Api.readNamespace(storage.getGuid(), null)).getCode());
        assertEquals(List.of(), listed(name));
    }

    @Test
    void refusesTakenNamesMissingStoragesAndExpandingWhileCreating() throws Exception {
        String name = "st-" + UUID.randomUUID().toString().substring(0, 8);
        // Neither storage gets a password. Only the guid read right after each create identifies
        // that storage.
        create(name, null);
        Storage first = storageRepository.findByGuid((String) request.getAttribute("resourceGuid"));
        create(name + "-b", null);
        Storage second = storageRepository.findByGuid((String) request.getAttribute("resourceGuid"));

        // Reusing an existing name within the department is refused with SC_MSG, and no row is
        // made.
        ResultResponse res = create(name, null);
        assertEquals(Constants.SC_MSG, res.getCode());
        assertEquals("A storage with this name already exists in the department.", res.getMessage());
        // Renaming onto a taken name is refused, and the check below confirms the old name is
        // kept.
        res = rename(second.getId(), name);
        assertEquals("A storage with this name already exists.", res.getMessage());
        assertEquals(name + "-b", storageRepository.findOne(second.getId()).getName());
        // Id -1 matches no row, so the lookup failure is reported before any name check.
        assertEquals("The storage does not exist.", rename(-1L, name + "-c").getMessage());

        StorageCapacityRequest more = new StorageCapacityRequest();
        more.setCapacity(5);
        // The storage is still at status 0, so expansion is refused and the capacity stays at 5.
        res = controller.updateCapacity(first.getId(), more, request);
        assertEquals("The storage is being created.", res.getMessage());
        assertEquals(5, storageRepository.findOne(first.getId()).getCapacity());
    }

    @Test
    void refusesAStorageBeyondTheFreeDiskAndReportsAnUpdateWhoseExpansionFails() throws Exception {
        String name = "st-" + UUID.randomUUID().toString().substring(0, 8);
        StorageRequest huge = new StorageRequest();
        huge.setName(name);
        // The request asks for 1024 × 1024 capacity units, far beyond the free disk. The
        // controller rejects it before saving, as the null lookup below shows.
        huge.setCapacity(1024 * 1024);
        assertEquals("The system storage capacity is insufficient.", controller.create(huge, request).getMessage());
        assertNull(storageRepository.findTopByNameAndDeleted(name, 0));

        create(name, null);
        Storage storage = storageRepository.findByGuid((String) request.getAttribute("resourceGuid"));
        StorageRequest update = new StorageRequest();
        update.setName(name);
        update.setCapacity(5);
        // A full update of a storage that is still being created fails with the same message as a
        // direct expansion.
        ResultResponse res = controller.update(storage.getId(), update, request);
        assertEquals(Constants.SC_MSG, res.getCode());
        assertEquals("The storage is being created.", res.getMessage());
    }

    @Test
    void expandsAStorageWithinTheFreeDiskOfTheClustersNode() throws Exception {
        create("st-" + UUID.randomUUID().toString().substring(0, 8), null);
        Storage storage = storageRepository.findByGuid((String) request.getAttribute("resourceGuid"));
        // Setting the status by hand skips polling schedule for the explorer pod.
        storage.setStatus(1); // its explorer runs
        storageRepository.save(storage);
        StorageCapacityRequest more = new StorageCapacityRequest();
        // The requested capacity is added to the current one, so 5 + 5 gives the 10 asserted
        // below.
        more.setCapacity(5);
        ResultResponse res = controller.updateCapacity(storage.getId(), more, request); // the node exporter tells the free disk
        assertEquals(Constants.SC_OK, res.getCode(), res.getMessage());
        assertEquals(10, storageRepository.findOne(storage.getId()).getCapacity());
    }

    @Test
    void listsTheFilesFromTheFileManagerAtTheDomainsServiceAddress() throws Exception {
        create("st-" + UUID.randomUUID().toString().substring(0, 8), null);
        Storage storage = storageRepository.findByGuid((String) request.getAttribute("resourceGuid"));
        // the storage's file manager: a token for the admin login, then the listing
        HttpServer explorer = HttpServer.create(new InetSocketAddress(FactoryCollection.serviceAddr(domain.getId()), 0), 0);
        explorer.createContext("/index.php", exchange -> {
            // Queries starting with user/loginSubmit receive a token. Every other query, including
            // the listing, receives an empty fileList.
            byte[] body = (exchange.getRequestURI().getQuery().startsWith("user/loginSubmit")
                    ? "{\"code\":true,\"data\":\"token\"}" : "{\"code\":true,\"data\":{\"fileList\":[]}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        explorer.start();
        try {
            // The storage's web port is pointed at the local server, so the controller's calls
            // land there.
            storage.setWebPort(String.valueOf(explorer.getAddress().getPort()));
            storageRepository.save(storage);
            PathRequest dto = new PathRequest();
            dto.setPath("/");
            ObjectResponse res = controller.getFileList(storage.getId(), dto, request); // as an API client: no Origin header
            assertEquals(Constants.SC_OK, res.getCode(), res.getMessage());
        } finally {
            // The server is stopped in finally, so its port is freed even when an assertion fails.
            explorer.stop(0);
        }
    }
}
