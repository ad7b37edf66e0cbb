/*
 * Drives ModelController through the life of a model imported from a storage path: creating it,
 * waiting for the background import, downloading a version as a zip, listing, adding and removing
 * versions, access by another member and the validation messages. Each test makes one fresh
 * Storage row owned by the signed-in user, and the @AfterEach deletes it; the field keeps only the
 * last storage made, so a test should call storage() at most once. Imports run asynchronously, so
 * tests poll the version status with awaitImportEnd before relying on its final state. The files a
 * finished import would leave are written to MinIO directly, so download and version removal have
 * objects to work on.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.dao.ModelRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.IdRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.ModelCreateRequest;
import com.lannetra.server.model.request.RJSortPageRequest;
import com.lannetra.server.model.response.IdResponse;
import com.lannetra.server.model.response.ModelModel;
import com.lannetra.server.model.response.ModelVersionResponse;

import io.minio.MinioClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Models imported from a storage. The import copies the files inside one of the storage's pods (pod exec), which the
 * Kubernetes stand-in does not run, so an import ends failed with the storage reported not ready.
 */
class ModelTest extends PortalTestBase {

    @Autowired
    private ModelController controller;
    @Autowired
    private ModelVersionRepository modelVersionRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private ModelRepository modelRepository;
    @Autowired
    private PlatformTransactionManager transactionManager;

    @BeforeEach
    void shiroRequest() {
        // as the Shiro filter hands it on: the request's session is the signed-in subject's (read by the log aspect)
        ShiroHttpServletRequest wrapped = new ShiroHttpServletRequest(request, request.getServletContext(), false);
        // Binding the wrapped request to the thread before each test lets code that reads the
        // current request from RequestContextHolder find one.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(wrapped, response));
    }

    private Storage storage;

    /** A storage of the user, as the storage routes leave it once made (its pods are never running here). */
    private Storage storage() {
        Storage s = new Storage();
        s.setName("st-" + UUID.randomUUID().toString().substring(0, 8));
        // A UUID without dashes: 32 hex characters.
        s.setGuid(UUID.randomUUID().toString().replace("-", ""));
        s.setUser(user);
        s.setDomain(domain);
        s.setDepartment(department);
        // Status 1 and not deleted, so the storage counts as existing when a model is created from
        // it.
        s.setStatus(1);
        s.setDeleted(0);
        // Stored Base64-encoded; the model detail hands it back decoded, as the first test
        // asserts.
        s.setPassword(EncodeUtil.encodeBase64("st-password".getBytes(StandardCharsets.UTF_8)));
        storage = storageRepository.save(s);
        return storage;
    }

    @AfterEach
    void dropStorage() {
        if (storage != null) {
            storageRepository.deleteById(storage.getId());
        }
    }

    /**
     * A null model id creates a new model; otherwise the version is added to that model. The path
     * has the form "<storageId>:<path in storage>". The returned code is 1 on success and 0 on
     * refusal, with the reason in the message.
     */
    private IdResponse create(Long model, String name, String version, String path) {
        ModelCreateRequest req = new ModelCreateRequest();
        req.setId(model);
        req.setName(name);
        req.setVersion(version);
        req.setModelPath(path);
        req.setPrecision("fp32");
        req.setTags(List.of("cv"));
        return controller.create(req, request);
    }

    /**
     * Copies the page's list so callers can index into it.
     */
    private List<ModelModel> listed(String name) {
        RJSortPageRequest req = new RJSortPageRequest();
        req.setName(name);
        return new ArrayList<>(controller.listJob(req).getList());
    }

    /**
     * Status 0 means the import is still running; any other value ends the wait. It polls up to
     * 100 times, 200 ms apart, about 20 s in all.
     */
    private ModelVersion awaitImportEnd(Long versionId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ModelVersion v = modelVersionRepository.findOne(versionId);
            if (v.getStatus() != 0) {
                return v;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("import still running after 20 s");
    }

    @Test
    void importsAModelFromAStorageAddsAVersionAndRemovesThem() throws Exception {
        String name = "model-" + UUID.randomUUID().toString().substring(0, 8);
        Storage storage = storage();
        // The source points at a path in the storage made above.
        IdResponse created = create(null, name, "1.0.0", storage.getId() + ":/mnist/out");
        assertEquals(1, created.getCode());
        Long v1 = created.getId();
        ModelVersion imported = awaitImportEnd(v1);
        // -1 is the failed state this import ends in, since the storage's pods never run.
        assertEquals(-1, imported.getStatus());
        assertTrue(imported.getErrorMessage().contains("storage [" + storage.getName() + "] is not ready!"), imported.getErrorMessage());
        // The object path is bucket, owner's username, model sequence, version and a four-digit
        // counter; version 1.0.0 of sequence 7 gives "ai-model/<user>/7/1.0.0/0001/".
        assertEquals("ai-model/" + USERNAME + "/" + imported.getModel().getSequence() + "/1.0.0/0001/", imported.getObsPath());
        // the version's files in S3 (as a finished import leaves them) download as one zip
        MinioClient s3 = FactoryCollection.minioClient(domain.getId());
        // A fresh MinIO may lack the bucket, and putObject would fail without it.
        if (!s3.bucketExists("ai-model")) {
            s3.makeBucket("ai-model");
        }
        for (String file : List.of("config.json", "model.bin")) {
            // The object key is the version's path without the leading bucket name.
            s3.putObject("ai-model", imported.getObsPath().substring("ai-model/".length()) + file,
                    new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)), file.length(), "application/octet-stream");
        }
        // The zip is written into the shared mock response, whose bytes are read back below.
        controller.download(v1, response);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        // Both objects under the version's prefix are in the zip, under their bare file names.
        assertEquals(List.of("config.json", "model.bin"), entries);

        ModelVersionResponse detail = controller.model(v1);
        assertEquals(name, detail.getName());
        assertEquals("fp32", detail.getPrecision());
        // The source is shown with the storage's name in place of its id.
        assertEquals(storage.getName() + ":/mnist/out", detail.getSource());
        assertEquals("st-password", detail.getStorageAccessPwd());
        List<ModelModel> list = listed(name);
        assertEquals(1, list.size());
        assertEquals("1.0.0", list.get(0).getVersion());
        Long modelId = list.get(0).getId();

        IdRequest ref = new IdRequest();
        ref.setId(modelId);
        // The suggested next version bumps the last number of the current one: 1.0.0 becomes
        // 1.0.1.
        assertEquals("1.0.1", controller.getVersion(ref).getVersion());
        Long v2 = create(modelId, name, "1.0.1", storage.getId() + ":/mnist/out2").getId();
        awaitImportEnd(v2);
        // Versions are listed newest first.
        assertEquals(List.of("1.0.1", "1.0.0"), controller.listVersion(modelId).getList().stream()
                .map(v -> v.getVersion()).collect(Collectors.toList()));
        // The model row's vid points at its current version, the newest one added.
        assertEquals(v2, listed(name).get(0).getVid());

        // removing the current version makes the one before it current
        assertEquals(1, controller.versionRemove(v2).getCode());
        assertEquals(v1, listed(name).get(0).getVid());
        // A removed version can no longer be read.
        assertEquals("The model does not exist.", controller.model(v2).getMessage());

        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(modelId));
        // Removing the model takes it out of the list.
        assertEquals(1, controller.remove(ids, request).getCode());
        assertTrue(listed(name).isEmpty());
    }

    @Test
    void removingAVersionKeepsTheFilesOfAVersionWhoseNameItPrefixes() throws Exception {
        String name = "model-" + UUID.randomUUID().toString().substring(0, 8);
        Storage storage = storage();
        // Version 1.0.1 is a string prefix of 1.0.10, which is added next; removing the first must
        // not touch the second's files.
        Long v1 = create(null, name, "1.0.1", storage.getId() + ":/a").getId();
        awaitImportEnd(v1);
        Long v10 = create(listed(name).get(0).getId(), name, "1.0.10", storage.getId() + ":/a").getId();
        // The key of a file under the 1.0.10 version's path, written below as if the import had
        // finished.
        String kept = awaitImportEnd(v10).getObsPath().substring("ai-model/".length()) + "model.bin";
        MinioClient s3 = FactoryCollection.minioClient(domain.getId());
        if (!s3.bucketExists("ai-model")) {
            s3.makeBucket("ai-model");
        }
        s3.putObject("ai-model", kept, new ByteArrayInputStream(new byte[]{1}), 1L, "application/octet-stream");

        assertEquals(1, controller.versionRemove(v1).getCode());
        // The 1.0.10 file survives, so removal deletes only objects under the exact 1.0.1 path.
        assertTrue(s3.listObjects("ai-model", kept).iterator().hasNext());
        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(listed(name).get(0).getId()));
        // Cleanup; the test does not check the result.
        controller.remove(ids, request);
    }

    @Test
    void aMemberNeitherSeesNorDownloadsTheModelOfAnotherMember() throws Exception {
        String name = "model-" + UUID.randomUUID().toString().substring(0, 8);
        Long v1 = create(null, name, "1.0.0", storage().getId() + ":/a").getId();
        awaitImportEnd(v1);
        Long modelId = listed(name).get(0).getId();
        // A second user from the base class, made the owner of the model below.
        User other = otherUser();
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        // The owner changes on the entity loaded in the transaction and is written when it
        // commits, with no explicit save.
        tx.executeWithoutResult(s -> modelRepository.findOne(modelId).setUser(other));
        DepUsers membership = depUsersRepository.findByUserAndDepartment(user, department);
        // Type 3 makes the signed-in user a plain member of the department; the finally block
        // restores type 1 so later tests and the check below run as before.
        membership.setType(3);
        depUsersRepository.save(membership);
        try {
            ModelVersionResponse detail = controller.model(v1);
            assertEquals("You do not have permission for this operation.", detail.getMessage());
            // The storage password is not exposed to a member without access.
            assertNull(detail.getStorageAccessPwd());
            assertEquals("You do not have permission for this operation.", controller.download(v1, response).getMessage());
            // A refused download writes nothing to the response.
            assertEquals(0, response.getContentAsByteArray().length);
        } finally {
            membership.setType(1);
            depUsersRepository.save(membership);
        }
        // the department's admin sees it
        assertEquals(name, controller.model(v1).getName());
        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(modelId));
        controller.remove(ids, request);
    }

    @Test
    void refusesTakenNamesExistingVersionsAndMissingModelsStoragesOrJobs() {
        String name = "model-" + UUID.randomUUID().toString().substring(0, 8);
        Storage storage = storage();
        // The first model of this name; the later creates collide with it.
        create(null, name, "1.0.0", storage.getId() + ":/a");
        Long modelId = listed(name).get(0).getId();

        IdResponse res = create(null, name, "1.0.0", storage.getId() + ":/a");
        // Code 0 marks a refused create.
        assertEquals(0, res.getCode());
        assertEquals("The name is already used by another model in the department.", res.getMessage());
        assertEquals("This model version already exists.", create(modelId, name, "1.0.0", storage.getId() + ":/a").getMessage());
        // A negated id matches no model.
        assertEquals("The model does not exist.", create(-modelId, name, "1.0.1", storage.getId() + ":/a").getMessage());
        // Storage id -1 matches no storage.
        assertEquals("The storage does not exist.", create(null, name + "-b", "1.0.0", "-1:/a").getMessage());
        ModelCreateRequest fromJob = new ModelCreateRequest();
        fromJob.setName(name + "-b");
        fromJob.setVersion("1.0.0");
        // A model can also be created from a training job version; -1 matches none.
        fromJob.setJobVersionId(-1L);
        assertEquals("The training job version does not exist.", controller.create(fromJob, request).getMessage());
        // None of the refused creates left a model behind.
        assertTrue(listed(name + "-b").isEmpty());

        create(null, name + "-c", "1.0.0", storage.getId() + ":/a");
        // Renaming onto a name already used in the department throws rather than returning a code.
        MessageJsonException taken = assertThrows(MessageJsonException.class, () -> controller.rename(modelId, name + "-c"));
        assertEquals("msg.dep.resource.name.exist.error", taken.getCode());
        assertEquals(1, controller.rename(modelId, name + "-d").getCode());
        assertEquals(1, listed(name + "-d").size());

        IdsRequest ids = new IdsRequest();
        // Removes both models this test left.
        ids.setIds(List.of(modelId, listed(name + "-c").get(0).getId()));
        controller.remove(ids, request);
    }
}
