/*
 * Tests how an administrator reads and deletes models through ModelManageController, using models
 * built straight through the repositories by newModel. Each model gets two versions, v1 and v2,
 * and v2 is its current version. The first test also uploads a file into the ai-model bucket under
 * the current version's folder, so the reported size can be checked. Every controller call uses
 * the shared request from PortalFixture, whose domain attribute decides which models can be found.
 * Each reread through a repository comes after clear(), so the assertions see what the controller
 * wrote.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannetra.server.dao.ModelRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.entity.Model;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.response.GetModelManageResponse;
import com.lannetra.server.model.response.ResultListResponse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Models of the model repository (files in the S3 stand-in's bucket ai-model) as the administrator looks at and
 * deletes them.
 */
class ModelManageTest extends PortalFixture {

    @Autowired
    private ModelManageController modelManageController;
    @Autowired
    private ModelRepository modelRepository;
    @Autowired
    private ModelVersionRepository modelVersionRepository;

    @Test
    void showsAModelWithItsFilesAndDeletesItVersionByVersion() throws Exception {
        Model model = newModel(newDepartment());
        ModelVersion first = model.getVersions().get(0);
        ModelVersion second = model.getCurrent();
        // The folder is the current version's obsPath from newModel without its "ai-model/"
        // prefix, because the bucket is passed on its own.
        String folder = model.getUser().getUsername() + "/" + model.getSequence() + "/v2/";
        FactoryCollection.minioClient(domainId()).putObject("ai-model", folder + "0001/model.bin",
                new ByteArrayInputStream(new byte[2048]), 2048, "application/octet-stream");

        // getModelManage takes a version id, not a model id. The 2048-byte object counts as 2048 /
        // 1024 = 2, which is shown as "2KB".
        ResultListResponse<GetModelManageResponse> got = modelManageController.getModelManage(second.getId(), request);
        assertEquals(0, got.getCode(), got.getMessage());
        assertEquals(model.getName(), got.getList().get(0).getModelName());
        assertEquals("2KB", got.getList().get(0).getSize());
        assertEquals(2, modelManageController.listVersion(model.getId(), request).getList().size());

        // Deleting the current version v2 marks that version deleted, makes v1 the current version
        // and leaves the model itself alive.
        assertEquals(0, modelManageController.deleteModelManageVersion(second.getId(), request).getCode());
        clear();
        assertEquals(first.getId(), modelRepository.findOne(model.getId()).getCurrent().getId());
        assertEquals(1, modelVersionRepository.findOne(second.getId()).getDeleted());
        assertEquals(0, modelRepository.findOne(model.getId()).getDeleted());

        // the last version takes the model with it
        assertEquals(0, modelManageController.deleteModelManageVersion(first.getId(), request).getCode());
        clear();
        assertEquals(1, modelRepository.findOne(model.getId()).getDeleted());
    }

    @Test
    void aModelOfAnotherDomainIsNotFoundAndABatchDeleteNamesTheUnknownIds() throws Exception {
        Model model = newModel(newDepartment());
        // Moving the request to a domain 100000 ids away makes every lookup miss. All three calls
        // must then answer with not-found messages and leave the model undeleted.
        request.setAttribute("domain", String.valueOf(domainId() + 100000));
        assertEquals("The model does not exist.", modelManageController.getModelManage(model.getCurrent().getId(), request).getMessage());
        assertEquals("The model does not exist.", modelManageController.deleteModelManage(model.getId(), request).getMessage());
        assertEquals("The model version does not exist.",
                modelManageController.deleteModelManageVersion(model.getCurrent().getId(), request).getMessage());
        clear();
        assertEquals(0, modelRepository.findOne(model.getId()).getDeleted());

        request.setAttribute("domain", String.valueOf(domainId()));
        // The batch delete skips the unknown id -1 and reports it in errorIds, while it still
        // deletes the known model and marks its current version deleted.
        assertEquals(Arrays.asList(-1L), modelManageController.deleteModelManages(new ArrayList<>(Arrays.asList(model.getId(), -1L)),
                request).getErrorIds());
        clear();
        assertEquals(1, modelRepository.findOne(model.getId()).getDeleted());
        assertEquals(1, modelVersionRepository.findOne(model.getCurrent().getId()).getDeleted());
    }

    /** A model of the department's user with the imported versions v1 and v2 (current), as the portal stores them. */
    private Model newModel(OrgConfigDepartment department) {
        Model model = new Model();
        model.setName("t2-model-" + uid().substring(0, 8));
        model.setSequence(uid().substring(0, 12));
        model.setUser(userOf(department));
        model.setDepartment(department);
        model.setDomain(domain());
        model.setDeleted(0);
        // The model is saved first so it has an id before the versions refer to it. It is saved
        // again once the current version is known.
        model = modelRepository.save(model);
        ModelVersion current = null;
        // Versions are saved in order, so the loop ends with current holding v2. The test relies
        // on this when it treats getVersions().get(0) as v1.
        for (String v : new String[]{"v1", "v2"}) {
            current = new ModelVersion();
            current.setModel(model);
            current.setName(model.getName());
            current.setVersion(v);
            current.setStatus(1);
            current.setDeleted(0);
            current.setFrame("pytorch");
            current.setObsPath("ai-model/" + model.getUser().getUsername() + "/" + model.getSequence() + "/" + v + "/0001/");
            current = modelVersionRepository.save(current);
        }
        model.setCurrent(current);
        Long id = modelRepository.save(model).getId();
        clear();
        // Reloading after clear() returns a model whose versions list is read back from the store,
        // not the detached instance built here.
        return modelRepository.findOne(id);
    }
}
