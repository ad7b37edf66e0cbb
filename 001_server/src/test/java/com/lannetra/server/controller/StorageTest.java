/*
 * Exercises StorageController on storages that newStorage builds the way the portal builds them: a
 * namespace, the explorer deployment and service from StorageService.createExplorer, and a saved
 * Storage row that holds the node ports and a Base64 password. Each test calls controller methods
 * with the fixture's request. It then checks the returned code or message, and it checks the
 * persisted row after clear(). Cluster state is read back through the deployment "deploy-storage"
 * in the storage's namespace, using the env and replicas helpers. The row's name carries part of a
 * fresh guid, so a listing filtered by that name finds exactly this storage.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.EditStorageRequest;
import com.lannetra.server.model.request.ResetStoragePwdRequest;
import com.lannetra.server.model.request.ShareStorageRequest;
import com.lannetra.server.model.request.StorageAuthRequest;
import com.lannetra.server.model.response.GetStorageResponse;
import com.lannetra.server.model.response.GetStorageSSHInfoResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.StorageService;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1ServicePort;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * Storage jobs of the management server on storages made as the portal makes them: the row, and in the Kubernetes
 * stand-in the namespace with the file explorer deployment and service (StorageService.createExplorer).
 */
class StorageTest extends PortalFixture {

    @Autowired
    private StorageController storageController;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private StorageService storageService;
    @Autowired
    private StorageDeptRepository storageDeptRepository;

    @Test
    void listsResetsThePasswordStopsAndDeletesAStorage() throws Exception {
        Storage storage = newStorage(newDepartment(), "old-pw-1");

        // Only the name filter is given, with page 1 and a page size of 10, so the total counts
        // just this storage.
        ResultListResponse<GetStorageResponse> list = storageController.listStorage(storage.getName(), null, null, null,
                null, null, null, 1, 10, request);
        assertEquals(0, list.getCode(), list.getMessage());
        assertEquals(1L, list.getTotal());
        GetStorageResponse row = list.getList().get(0);
        assertEquals(storage.getGuid(), row.getGuid());
        // The listing returns the password in plain text, although newStorage stored it
        // Base64-encoded.
        assertEquals("old-pw-1", row.getPwd());
        assertEquals("Normal", row.getStatusZh_cn());
        assertEquals(storage.getUser().getUsername(), row.getUsername());

        ResetStoragePwdRequest pwd = new ResetStoragePwdRequest();
        pwd.setPassword("new-pw-2");
        // A binding result with no errors stands for a request that has already passed validation.
        ResultResponse res = storageController.pwd(storage.getId(), pwd, new BeanPropertyBindingResult(pwd, "req"), request);
        assertEquals(0, res.getCode(), res.getMessage());
        GetStorageSSHInfoResponse ssh = storageController.getSSHinfo(storage.getId(), request);
        assertEquals("new-pw-2", ssh.getPwd());
        // The reset must reach both the row (SSH info) and the running container (the SSH_PWD
        // variable); checking only one would miss a half-done reset.
        assertEquals("ssh root@127.0.0.1 -p " + storage.getSshPort(), ssh.getOpenSSH());
        assertEquals("new-pw-2", env(storage, "SSH_PWD"));

        // Stopping scales the deployment to 0 replicas and moves the status from 1, set in
        // newStorage, to 2.
        assertEquals(0, storageController.stopStorage(storage.getId(), request).getCode());
        assertEquals(0, replicas(storage));
        clear();
        assertEquals(2, storageRepository.findOne(storage.getId()).getStatus());

        // Deletion is soft: the row stays with deleted set to 1, while the namespace is removed,
        // so reading it fails with 404 and the listing no longer counts the row.
        assertEquals(0, storageController.delStorage(storage.getId(), request).getCode());
        clear();
        assertEquals(1, storageRepository.findOne(storage.getId()).getDeleted());
        assertEquals(404, assertThrows(ApiException.class, () -> k8s().coreV1Api.readNamespace(storage.getGuid(), null)).getCode());
        assertEquals(0L, storageController.listStorage(storage.getName(), null, null, null, null, null, null, 1, 10, request).getTotal());
    }

    @Test
    void editRefusesATakenOrEmptyNameAndMoreCapacityThanIsLeft() throws Exception {
        OrgConfigDepartment department = newDepartment();
        Storage first = newStorage(department, "pw-first");
        Storage second = newStorage(department, "pw-second");

        // The second storage may not take the first one's name: the call answers with code 3 and
        // the message below.
        ResultResponse res = storageController.modStorage(edit(second, first.getName(), null), request);
        assertEquals(3, res.getCode());
        assertEquals("A storage with this name already exists.", res.getMessage());
        res = storageController.modStorage(edit(second, "", null), request);
        assertEquals("The storage name cannot be empty.", res.getMessage());
        // more than the free disk of the cluster's node (the node exporter on this machine reports it)
        res = storageController.modStorage(edit(second, second.getName(), 1_000_000d), request);
        assertEquals("Not enough storage capacity is left.", res.getMessage());
        clear();
        // The refused capacity edit leaves the capacity at the 10 set by newStorage.
        assertEquals(10, storageRepository.findOne(second.getId()).getCapacity());

        String renamed = second.getName() + "-x";
        // A null capacity lets a plain rename through.
        assertEquals(0, storageController.modStorage(edit(second, renamed, null), request).getCode());
        clear();
        assertEquals(renamed, storageRepository.findOne(second.getId()).getName());

        // -1 is never a saved id, so both calls take the not-found path.
        assertEquals("The storage does not exist.", storageController.getSSHinfo(-1L, request).getMessage());
        assertEquals("The storage does not exist.", storageController.delStorage(-1L, request).getMessage());
    }

    @Test
    void sharingAgainReplacesTheEarlierShare() throws Exception {
        OrgConfigDepartment department = newDepartment();
        Storage storage = newStorage(department, "pw-shared");

        // Sharing with the same department first as read-write (1) and then as 0 must leave one
        // share row whose rw is 0, not two rows.
        assertEquals(0, share(storage, department, 1).getCode());
        assertEquals(0, share(storage, department, 0).getCode());
        clear();
        assertEquals(1, storageDeptRepository.findByStorageId(storage.getId()).size());
        ResultListResponse<GetStorageResponse> list = storageController.listStorage(storage.getName(), null, null, null, null, null,
                null, 1, 10, request);
        assertEquals(0, list.getCode(), list.getMessage());
        assertEquals(0, list.getList().get(0).getShare().getJSONObject(0).getInt("rw"));

        // A request without an authlist removes every share and resets the shared flag to 0.
        assertEquals(0, share(storage, null, 0).getCode());
        clear();
        assertEquals(0, storageDeptRepository.findByStorageId(storage.getId()).size());
        assertEquals(0, storageRepository.findOne(storage.getId()).getShared());
    }

    /** Shares the storage with the department as a request of its own (nothing loaded yet). */
    private ResultResponse share(Storage storage, OrgConfigDepartment department, int rw) {
        // Clearing first makes the controller load the storage as a request of its own would.
        clear();
        ShareStorageRequest req = new ShareStorageRequest();
        req.setId(storage.getId());
        // A null department leaves the authlist unset; that is how the last test unshares.
        if (department != null) {
            StorageAuthRequest auth = new StorageAuthRequest();
            auth.setId(department.getId());
            auth.setRw(rw);
            req.setAuthlist(Collections.singletonList(auth));
        }
        return storageController.share(req, new BeanPropertyBindingResult(req, "req"), request);
    }

    private static EditStorageRequest edit(Storage storage, String name, Double capacity) {
        EditStorageRequest dto = new EditStorageRequest();
        dto.setId(storage.getId());
        dto.setName(name);
        dto.setCapacity(capacity);
        return dto;
    }

    /** A 10 GB local storage of the department's user, set up in the cluster as the portal's StorageService does. */
    private Storage newStorage(OrgConfigDepartment department, String password) throws Exception {
        String guid = uid();
        K8sFactory k8s = k8s();
        // The namespace is named by the storage guid and is tied to the department user's guid and
        // to the domain's tunl0 CIDR.
        k8s.createNamespace(guid, userOf(department).getGuid(), FactoryCollection.tunl0Cidr(domainId()));
        Storage storage = new Storage();
        // Among the service ports that createExplorer returns, the one named "ssh" gives the SSH
        // port and any other port gives the web port.
        for (V1ServicePort port : storageService.createExplorer(k8s, guid, "127.0.0.1:8083/ai/explorer:v1", password)) {
            if ("ssh".equals(port.getName())) {
                storage.setSshPort(String.valueOf(port.getNodePort()));
            } else {
                storage.setWebPort(String.valueOf(port.getNodePort()));
            }
        }
        // Eight characters of the guid make the name distinct per storage.
        storage.setName("t2-st-" + guid.substring(0, 8));
        storage.setGuid(guid);
        storage.setUser(userOf(department));
        storage.setDepartment(department);
        storage.setDomain(domain());
        storage.setCapacity(10);
        // The password is stored as Base64 of its UTF-8 bytes.
        storage.setPassword(EncodeUtil.encodeBase64(password.getBytes(StandardCharsets.UTF_8)));
        storage.setMountPath(guid.substring(0, 12));
        storage.setStatus(1);
        storage.setShared(0);
        storage.setExposed(0);
        storage.setDeleted(0);
        storage.setType(0);
        // The entity is saved, the context is cleared and the row is reloaded, so callers get the
        // storage as it was persisted.
        Long id = storageRepository.save(storage).getId();
        clear();
        return storageRepository.findOne(id);
    }


    /**
     * Scans the env list of the first container of deploy-storage; it returns null if no variable
     * has that name.
     */
    private String env(Storage storage, String name) throws Exception {
        for (V1EnvVar var : k8s().appsV1Api.readNamespacedDeployment("deploy-storage", storage.getGuid(), null)
                .getSpec().getTemplate().getSpec().getContainers().get(0).getEnv()) {
            if (name.equals(var.getName())) {
                return var.getValue();
            }
        }
        return null;
    }

    private int replicas(Storage storage) throws Exception {
        return k8s().appsV1Api.readNamespacedDeployment("deploy-storage", storage.getGuid(), null).getSpec().getReplicas();
    }
}
