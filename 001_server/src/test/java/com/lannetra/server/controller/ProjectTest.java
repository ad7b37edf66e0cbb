/*
 * Tests ProjectController against a project saved straight to the repository: listing, detail,
 * start and stop, soft deletion, the missing-project message and the rendering of a stored
 * notebook version to HTML. The listing test owns the project, its two storages and its
 * department, and checks after each route how it changed the project and storage rows. The
 * notebook test saves an MLabNotebook with its MLabText and points the request at the port of the
 * running server before it calls the route.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.MLabNotebookRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.MLabNotebook;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.MLabText;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.response.GetProjectResponse;
import com.lannetra.server.model.response.ListProjectResponse;
import com.lannetra.server.model.response.ResultListResponse;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;

class ProjectTest extends ManagementTestBase {

    @Autowired
    private ProjectController projectController;
    @Autowired
    private MLabProjectRepository projectRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private MLabNotebookRepository notebookRepository;
    /**
     * Filled with the port of the running embedded server, which the notebook test writes into the
     * request.
     */
    @LocalServerPort
    private int port;

    /**
     * A storage row of the user in the test domain with exposed 0 and type 1, named by the caller
     * and given a dashless UUID guid.
     */
    private Storage storage(User user, String name) {
        Storage storage = new Storage();
        storage.setName(name);
        storage.setGuid(UUID.randomUUID().toString().replace("-", ""));
        storage.setUser(user);
        storage.setExposed(0);
        storage.setType(1);
        storage.setDomain(domainRepository.findOne(domainId()));
        return storageRepository.save(storage);
    }

    @Test
    void listsPublishesStopsAndDeletesAProject() throws Exception {
        User user = newPortalUser();
        Storage dataset = storage(user, "ds-" + UUID.randomUUID());
        // This storage is named after the user's guid; after stopService it keeps exposed 0 while
        // the dataset storage changes to 1.
        Storage own = storage(user, user.getGuid());
        MLabProject pro = new MLabProject();
        pro.setName("p-" + UUID.randomUUID());
        pro.setGuid(UUID.randomUUID().toString().replace("-", ""));
        pro.setUser(user);
        // Gives the project a department made by accountService.createDep in the user's
        // organisation.
        pro.setDepartment(accountService.createDep(user, user.getOrganization()));
        pro.setDomain(dataset.getDomain());
        pro.setType(1);
        // Type 1 with status 1 is listed with the "msg.project.running" text; stopping sets both
        // fields to 0.
        pro.setStatus(1);
        pro.setDeleted(0);
        pro.setStorages(Arrays.asList(dataset, own));
        projectRepository.save(pro);
        nextRequest();

        // The name filter with page 1 of size 10 should find only this project.
        ResultListResponse<ListProjectResponse> list = projectController.listProject(pro.getName(), null, null, null, null, 1, 10, request);
        assertEquals(0, list.getCode());
        assertEquals(1, list.getList().size());
        // The listing reports the user's username as the organisation name.
        assertEquals(user.getUsername(), list.getList().get(0).getOrgName());
        assertEquals(msg("msg.project.running"), list.getList().get(0).getStatusValue());
        GetProjectResponse detail = projectController.getProject(pro.getId(), request).getList().get(0);
        assertEquals(user.getUsername(), detail.getUsername());
        assertEquals(pro.getDepartment().getName(), detail.getDepName());

        // Start and stop both answer 0; the checks after nextRequest read what stop left on the
        // project and its storages.
        assertEquals(0, projectController.startService(pro.getId(), request).getCode());
        assertEquals(0, projectController.stopService(pro.getId(), request).getCode());
        nextRequest();
        MLabProject back = projectRepository.findOne(pro.getId());
        assertEquals(0, back.getType());
        assertEquals(0, back.getStatus());
        assertEquals(1, storageRepository.findOne(dataset.getId()).getExposed());
        assertEquals(0, storageRepository.findOne(own.getId()).getExposed());

        // Deletion is soft: the row keeps deleted 1 and no longer lists under its name.
        assertEquals(0, projectController.deleteProject(pro.getId(), request).getCode());
        nextRequest();
        assertEquals(1, projectRepository.findOne(pro.getId()).getDeleted());
        assertTrue(projectController.listProject(pro.getName(), null, null, null, null, 1, 10, request).getList().isEmpty());
    }

    @Test
    void rendersANotebookVersionToHtml() throws Exception {
        MLabText text = new MLabText();
        text.setGuid(UUID.randomUUID().toString().replace("-", ""));
        // A notebook in nbformat 4 with one markdown cell holding the heading "# Results of run 7"
        // and one code cell whose stdout output is "42\n".
        text.setTextContent("{\"cells\":[{\"cell_type\":\"markdown\",\"metadata\":{},\"source\":[\"# Results of run 7\"]},"
                + "{\"cell_type\":\"code\",\"execution_count\":1,\"metadata\":{},\"source\":[\"print(6 * 7)\"],"
                + "\"outputs\":[{\"name\":\"stdout\",\"output_type\":\"stream\",\"text\":[\"42\\n\"]}]}],"
                + "\"metadata\":{},\"nbformat\":4,\"nbformat_minor\":5}");
        MLabNotebook version = new MLabNotebook();
        version.setGuid(UUID.randomUUID().toString().replace("-", ""));
        version.setDeleted(0);
        version.setMLabText(text);
        // Saving gives the version the id used in both the request URI and the route call.
        version = notebookRepository.save(version);
        // the renderer fetches the version from this server's /oapi route, at the address the request came to
        request.setServerName("127.0.0.1");
        request.setServerPort(port);
        request.setRequestURI("/v1.1/mgr/project/notebook/" + version.getId());

        String html = projectController.notebook(version.getId(), request).getNotebook();
        // The heading's id is its text with spaces turned into hyphens, and the stream output sits
        // inside a pre block; the html is passed as the failure message.
        assertTrue(html.contains("<h1 id=\"Results-of-run-7\">Results of run 7") && html.contains("<pre>42\n</pre>"), html);
    }

    @Test
    void answersAMissingProject() throws Exception {
        // No row has id Long.MAX_VALUE, so the three routes answer the same message.
        assertEquals(msg("msg.project.not.exist.error"), projectController.getProject(Long.MAX_VALUE, request).getMessage());
        assertEquals(msg("msg.project.not.exist.error"), projectController.startService(Long.MAX_VALUE, request).getMessage());
        assertEquals(msg("msg.project.not.exist.error"), projectController.deleteProject(Long.MAX_VALUE, request).getMessage());
    }
}
