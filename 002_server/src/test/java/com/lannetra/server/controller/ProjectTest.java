/*
 * Drives the project controller end to end against the database, an image registry reached over
 * local HTTP, and the cluster client of the test domain. Most project tests first push a fresh
 * image tag through pushImage, then create a project with the create helper and read it back
 * through the list, detail, workspace and version routes. Names get a random eight-character
 * suffix, so a name search finds only this run's rows. The cluster-editing test swaps the domain's
 * shared HTTP client and restores it in a finally block. The code-library test works on folders
 * and snippets with no project at all.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.CodelibEditRequest;
import com.lannetra.server.model.request.CodelibFileCreateRequest;
import com.lannetra.server.model.request.CodelibNewRequest;
import com.lannetra.server.model.request.CompareJupyterRequest;
import com.lannetra.server.model.request.CreateProjectRequest;
import com.lannetra.server.model.request.EditProjectRequest;
import com.lannetra.server.model.request.EditCodeFileRequest;
import com.lannetra.server.model.request.MLabNotebookPageRequest;
import com.lannetra.server.model.request.RecoverJupyterRequest;
import com.lannetra.server.model.request.RunProjectRequest;
import com.lannetra.server.model.request.SaveJupyterRequest;
import com.lannetra.server.model.request.SearchProjectRequest;
import com.lannetra.server.model.response.CodeFileModel;
import com.lannetra.server.model.response.CodeTextModel;
import com.lannetra.server.model.response.MLabNotebookModel;
import com.lannetra.server.model.response.MLabProjectModel;
import com.lannetra.server.model.response.ProjectIdResponse;
import com.lannetra.server.model.response.ProjectResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;

import io.kubernetes.client.openapi.ApiClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Notebook projects: a project holds a workspace notebook and saved notebook versions that can be compared and restored. */
class ProjectTest extends PortalTestBase {

    @Autowired
    private ProjectController controller;
    @Autowired
    private ResourceRepository resourceRepository;
    @Autowired
    private CommonService commonService;
    @Autowired
    private MLabProjectRepository mLabProjectRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Builds notebook JSON from arguments taken in threes: cell id, cell type and source text. The
     * count must be a multiple of three, or cells[i + 1] or cells[i + 2] reads past the array.
     * With no arguments the result is {"cells":[]}.
     */
    private static String notebook(String... cells) {
        StringBuilder sb = new StringBuilder("{\"cells\":[");
        for (int i = 0; i < cells.length; i += 3) {
            // A comma goes before every cell but the first. The source passes through
            // JSON.toJSONString, so quotes and newlines come out escaped. For example,
            // notebook("x", "code", "print(1)") gives
            // {"cells":[{"id":"x","cell_type":"code","source":"print(1)"}]}.
            sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(cells[i]).append("\",\"cell_type\":\"").append(cells[i + 1])
                    .append("\",\"source\":").append(JSON.toJSONString(cells[i + 2])).append('}');
        }
        return sb.append("]}").toString();
    }

    /**
     * Asks the registry's admin route on port 8083 to push a new repository under ai/ with tag v1.
     * It returns the repository without its tag, and the tests pair it with v1 themselves.
     */
    private String pushImage() throws Exception {
        String repo = "ai/t5-nb-" + UUID.randomUUID().toString().substring(0, 8);
        HttpResponse<String> pushed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8083/admin/push?image=" + repo + ":v1")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        // The response body becomes the failure message, so a refused push shows the registry's
        // reason.
        assertEquals(200, pushed.statusCode(), pushed.body());
        return repo;
    }

    /**
     * Creation always asks for tag v1, the tag pushImage pushes. Notebook and datas may be null;
     * datas maps ids to mount paths.
     */
    private ProjectIdResponse create(String name, String repo, String notebook, Map<Long, String> datas) {
        CreateProjectRequest req = new CreateProjectRequest();
        req.setName(name);
        req.setRepository(repo);
        req.setTag("v1");
        req.setNotebook(notebook);
        req.setDatas(datas);
        return controller.create(req);
    }

    /**
     * Passes type through as given, null included. A null list from the controller becomes an
     * empty list, so callers can use isEmpty or size without a null check.
     */
    private List<MLabProjectModel> listed(String name, Integer type) {
        SearchProjectRequest req = new SearchProjectRequest();
        req.setSearch(name);
        req.setType(type);
        List<MLabProjectModel> list = (List<MLabProjectModel>) controller.list(req).getList();
        return list == null ? List.of() : list;
    }

    /**
     * The same request serves both saveWorkspace and saveNotebook: the id is the project id and
     * the text is the whole notebook JSON.
     */
    private SaveJupyterRequest text(Long project, String text) {
        SaveJupyterRequest req = new SaveJupyterRequest();
        req.setId(project);
        req.setText(text);
        return req;
    }

    @Test
    void keepsAWorkspaceAndNotebookVersionsComparesAndRestoresThem() throws Exception {
        // Three random cell ids let the version diff match cells by id across notebooks.
        String name = "nb-" + UUID.randomUUID().toString().substring(0, 8);
        String repo = pushImage();
        String a = UUID.randomUUID().toString();
        String b = UUID.randomUUID().toString();
        String c = UUID.randomUUID().toString();
        // a notebook uploaded with its sources as line arrays is stored with each source joined into one text
        String uploaded = "{\"cells\":[{\"id\":\"" + a + "\",\"cell_type\":\"code\",\"source\":[\"a = 1\\n\",\"b = 2\"]}]}";
        // With no datas the project mounts nothing. Code 1 is the success code throughout these
        // routes.
        ProjectIdResponse created = create(name, repo, uploaded, null);
        assertEquals(1, created.getCode());
        Long id = created.getProjectId();
        assertEquals("a = 1\nb = 2", JSON.parseObject(controller.getWorkspace(id).getText())
                .getJSONArray("cells").getJSONObject(0).getString("source"));

        List<MLabProjectModel> list = listed(name, null);
        assertEquals(1, list.size());
        // A new project lists with type 1, and after pubProject with type 0. The image is the
        // domain's registry host, then the repository, then the tag.
        assertEquals(1, list.get(0).getType());
        assertEquals(FactoryCollection.harborDomain(domain.getId()) + "/" + repo + ":v1", list.get(0).getImage());
        ProjectResponse detail = controller.getProject(id);
        assertEquals(name, detail.getName());
        assertEquals(USERNAME, detail.getUsername());
        assertEquals(1, detail.getFrameType());
        // No version exists yet, although the workspace already holds the uploaded notebook.
        assertEquals(0, detail.getNotebookNum());

        String v1 = notebook(a, "code", "print(1)", b, "markdown", "# old");
        String v2 = notebook(a, "code", "print(2)", c, "code", "x = 1");
        // saveNotebook stores a new version, while saveWorkspace only replaces the workspace text,
        // which reads back unchanged. After these four calls, version 1 holds v1 and version 2
        // holds v2.
        assertEquals(1, controller.saveNotebook(text(id, v1)).getCode());
        assertEquals(1, controller.saveWorkspace(text(id, v2)).getCode());
        assertEquals(v2, controller.getWorkspace(id).getText());
        assertEquals(1, controller.saveNotebook(text(id, v2)).getCode());
        MLabNotebookPageRequest page = new MLabNotebookPageRequest();
        page.setProjectId(id);
        List<MLabNotebookModel> versions = new ArrayList<>(controller.listNotebook(page).getList());
        // Versions list newest first, so index 0 is version 2 and index 1 is version 1.
        assertEquals(List.of(2L, 1L), List.of(versions.get(0).getVersion(), versions.get(1).getVersion()));
        Long first = versions.get(1).getId();
        Long second = versions.get(0).getId();
        assertEquals(v1, controller.getNotebookDetail(first).getText());
        // notebookNum counts the saved versions, here the two saveNotebook calls.
        assertEquals(2, controller.getProject(id).getNotebookNum());

        // cells are matched by id: one changed, one removed, one added
        CompareJupyterRequest compare = new CompareJupyterRequest();
        // Version 2 goes in as the old id and version 1 as the new. The expected rows put version
        // 1's sources under old and version 2's under new, in the order cell a, cell b, cell c. A
        // side where the cell is absent holds an empty string.
        compare.setOldNotebookId(second);
        compare.setNewNotebookId(first);
        List<Map<String, String>> diff = controller.compareNotebook(compare).getList();
        assertEquals(List.of(Map.of("cell_type", "code", "old", "print(1)", "new", "print(2)"),
                Map.of("cell_type", "markdown", "old", "# old", "new", ""),
                Map.of("cell_type", "code", "old", "", "new", "x = 1")), diff);

        RecoverJupyterRequest recover = new RecoverJupyterRequest();
        recover.setProjectId(id);
        recover.setNotebookId(first);
        // Restoring copies the version's text into the workspace exactly, so v2 there is replaced
        // by v1.
        assertEquals(1, controller.recoverNotebook(recover).getCode());
        assertEquals(v1, controller.getWorkspace(id).getText());

        assertEquals(1, controller.pubProject(id).getCode());
        assertEquals(0, listed(name, 0).get(0).getType());
        // Deleting hides the project from the name search. Listing its versions then answers code
        // 2, the code these routes give for a missing project.
        assertEquals(1, controller.deleteProject(id).getCode());
        assertTrue(listed(name, null).isEmpty());
        assertEquals(2, controller.listNotebook(page).getCode());
    }

    @Test
    void theProjectOfAnotherUserIsNeitherShownNorDeleted() throws Exception {
        // This project has no notebook and no data mounts; it serves only the ownership checks.
        Long id = create("nb-" + UUID.randomUUID().toString().substring(0, 8), pushImage(), null, null).getProjectId();
        User other = otherUser();
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        // The owner is changed on the entity loaded inside the transaction, with no save call, so
        // the change reaches the database when the transaction commits. otherUser comes from the
        // test base.
        tx.executeWithoutResult(s -> mLabProjectRepository.findOne(id).setUser(other));

        // Detail reads the other user's project as missing, and delete leaves its deleted flag at
        // 0.
        assertEquals("The project does not exist.", controller.getProject(id).getMessage());
        controller.deleteProject(id);
        assertEquals(0, mLabProjectRepository.findOne(id).getDeleted());

        // Ownership goes back to the test user, reloaded from the repository, so the final delete
        // succeeds and no project is left behind.
        tx.executeWithoutResult(s -> mLabProjectRepository.findOne(id).setUser(userRepository.findOne(user.getId())));
        assertEquals(1, controller.deleteProject(id).getCode());
    }

    @Test
    void refusesBadNamesAndMountPathsAndAnswersMissingProjectsAndVersions() throws Exception {
        // Failed validation answers code 0 with a message rather than throwing. The repository
        // ai/none is never pushed, yet the name and mount-path messages still come back.
        ResultResponse res = create("", "ai/none", null, null);
        assertEquals(0, res.getCode());
        assertEquals("The project name cannot be empty.", res.getMessage());
        // Forty-six characters gets the invalid-name message, distinct from the one for an empty
        // name.
        res = create("n".repeat(46), "ai/none", null, null);
        assertEquals("Invalid project name.", res.getMessage());
        // Two data ids mounted on the same path are refused, and the search that follows shows no
        // project was created.
        res = create("nb-paths", "ai/none", null, Map.of(1L, "/ai/data", 2L, "/ai/data"));
        assertEquals("The mount path is already used.", res.getMessage());
        assertTrue(listed("nb-paths", null).isEmpty());

        // Negating the current time in milliseconds gives a negative id that no project or version
        // is expected to have. Missing lookups answer code 2.
        long missing = -System.currentTimeMillis();
        res = controller.saveWorkspace(text(missing, "{}"));
        assertEquals(2, res.getCode());
        assertEquals("The project does not exist.", res.getMessage());
        assertEquals("The project does not exist.", controller.saveNotebook(text(missing, "{}")).getMessage());
        assertEquals("The project does not exist.", controller.getProject(missing).getMessage());
        // A missing version still returns a model rather than throwing, carrying code 2, the
        // message and a null text.
        MLabNotebookModel version = controller.getNotebookDetail(missing);
        assertEquals(2, version.getCode());
        assertEquals("The notebook version does not exist.", version.getMessage());
        assertNull(version.getText());
    }

    @Test
    void runningAProjectChecksItsImageThenTheClusterCapacity() throws Exception {
        PricePackage pack = freePackage("t5-env-1c2g", 1);
        String repo = pushImage();
        Long id = create("nb-" + UUID.randomUUID().toString().substring(0, 8), repo, null, null).getProjectId();
        RunProjectRequest run = new RunProjectRequest();
        run.setId(id);
        run.setPackageId(pack.getId());
        run.setReplicas(1);
        // The image was pushed but not yet marked active, so running throws with code
        // msg.repo.tag.inactive.
        assertEquals("msg.repo.tag.inactive", assertThrows(MessageCodeException.class, () -> controller.runProject(run)).getCode());

        // an active image meets the capacity check, which refuses a package beyond what the cluster holds
        commonService.imageActive(domain.getId(), repo, commonService.getHarborImage(domain.getId(), repo, "v1"));
        // Swapping in a package id from beyondCluster makes the request exceed the cluster. The
        // exception arguments name CPU and memory, joined by the comma key.
        run.setPackageId(beyondCluster(pack.getId()));
        MessageJsonException full = assertThrows(MessageJsonException.class, () -> controller.runProject(run));
        assertEquals("msg.sys.resource.start.insufficient.info", full.getCode());
        assertEquals(List.of("msg.cpu", "msg.comma", "msg.memory"), List.of(full.getArgs()));
        // The refused start leaves the project at status 0 and creates no live resource row.
        assertEquals(0, listed(controller.getProject(id).getName(), null).get(0).getStatus());
        assertNull(resourceRepository.findByMLabProjectAndDeleted(mLabProjectRepository.findOne(id), 0));

        // Negating a real id gives one that does not exist. For it this route answers with a
        // message instead of an exception.
        run.setId(-id);
        assertEquals("The project does not exist.", controller.runProject(run).getMessage());
        controller.deleteProject(id);
    }

    @Test
    void aProjectEditWhoseClusterCallFailsKeepsTheMountsAndFails() throws Exception {
        PricePackage pack = freePackage("t5-env-1c2g", 1);
        String repo = pushImage();
        // The image is marked active up front, so the run below can go ahead.
        commonService.imageActive(domain.getId(), repo, commonService.getHarborImage(domain.getId(), repo, "v1"));
        String name = "nb-" + UUID.randomUUID().toString().substring(0, 8);
        Long id = create(name, repo, null, null).getProjectId();
        RunProjectRequest run = new RunProjectRequest();
        run.setId(id);
        run.setPackageId(pack.getId());
        run.setReplicas(1);
        // A successful run creates the live resource row that the edit then tries to change.
        assertEquals(1, controller.runProject(run).getCode());
        Long resource = resourceRepository.findByMLabProjectAndDeleted(mLabProjectRepository.findOne(id), 0).getId();
        // The storage is saved straight through the repository, which gives a real id to mount at
        // /ai/data.
        Storage storage = new Storage();
        storage.setName("nb-st-" + UUID.randomUUID().toString().substring(0, 8));
        storage.setGuid(UUID.randomUUID().toString().replace("-", ""));
        storage.setUser(user);
        storage.setDomain(domain);
        storage.setDepartment(department);
        storage.setStatus(1);
        storage.setType(2);
        storage.setCapacity(5);
        EditProjectRequest edit = new EditProjectRequest();
        edit.setId(id);
        edit.setName(name);
        edit.setDatas(Map.of(storageRepository.save(storage).getId(), "/ai/data"));

        // the cluster refuses the deployment's new volumes
        ApiClient client = FactoryCollection.k8sFactory(domain.getId()).client;
        OkHttpClient http = client.getHttpClient();
        // The interceptor answers 500 only for a PUT whose path ends in
        // /deployments/deploy-resource, and passes every other call to the real client. OkHttp's
        // Response.Builder needs request, protocol, code and message set before build.
        client.setHttpClient(http.newBuilder().addInterceptor(chain -> "PUT".equals(chain.request().method())
                && chain.request().url().encodedPath().endsWith("/deployments/deploy-resource")
                ? new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(500).message("Internal Server Error")
                        .body(ResponseBody.create("{}", MediaType.get("application/json"))).build()
                : chain.proceed(chain.request())).build());
        // The finally block restores the original client even when the assertion fails. That
        // client belongs to the domain's factory, so later tests keep using it.
        try {
            assertEquals("msg.project.update.error", assertThrows(MessageCodeException.class, () -> controller.editProject(edit)).getCode());
        } finally {
            client.setHttpClient(http);
        }
        // The failed cluster update leaves the resource with no storages; the read runs through
        // the base's request helper.
        assertTrue(request(() -> resourceRepository.findOne(resource).getStorages().isEmpty()));
        controller.deleteProject(id);
    }

    /**
     * Returns the code-library folder with this name from the controller's list, or null when none
     * matches.
     */
    private CodeFileModel folder(String name) {
        return controller.list().getList().stream().filter(f -> name.equals(f.getName())).findFirst().orElse(null);
    }

    @Test
    void theCodeLibraryKeepsSnippetsInFoldersAndRefusesTakenNames() {
        // Folder names carry a random suffix; the second folder is the same name plus -b.
        String name = "lib-" + UUID.randomUUID().toString().substring(0, 8);
        CodelibFileCreateRequest create = new CodelibFileCreateRequest();
        create.setName(name);
        assertEquals(1, controller.createFile(create).getCode());
        // Creating a folder whose name is already taken is refused with a message.
        assertEquals("A file with this name already exists.", controller.createFile(create).getMessage());
        create.setName(name + "-b");
        controller.createFile(create);

        CodelibNewRequest collect = new CodelibNewRequest();
        collect.setFileName(name);
        collect.setCodeName("read csv");
        collect.setText("pd.read_csv(path)");
        // Collecting needs an existing folder and an unused snippet name. A repeat is refused, and
        // so is an unknown folder.
        assertEquals(1, controller.collectCodelib(collect).getCode());
        assertEquals("A code file with this name already exists.", controller.collectCodelib(collect).getMessage());
        collect.setFileName(name + "-none");
        assertEquals("The file does not exist.", controller.collectCodelib(collect).getMessage());
        // Snippets come back inside their folder's model, so the snippet id is read from there.
        CodeTextModel snippet = folder(name).getCodeTextModels().get(0);
        assertEquals("pd.read_csv(path)", snippet.getTextContent());

        // a snippet is edited into another folder
        CodelibEditRequest edit = new CodelibEditRequest();
        edit.setId(snippet.getId());
        edit.setFileName(name + "-b");
        edit.setCodeName("read tsv");
        edit.setText("pd.read_csv(path, sep='\\t')");
        assertEquals(1, controller.editCode(edit).getCode());
        // Moving the snippet leaves the old folder with a null snippet list, not an empty one, and
        // the moved snippet carries its new name.
        assertNull(folder(name).getCodeTextModels());
        assertEquals("read tsv", folder(name + "-b").getCodeTextModels().get(0).getName());

        EditCodeFileRequest rename = new EditCodeFileRequest();
        rename.setId(folder(name).getId());
        rename.setName(name + "-b");
        // Renaming a folder onto a taken name is refused.
        assertEquals("A file with this name already exists.", controller.editFile(rename).getMessage());

        assertEquals(1, controller.deleteCode(snippet.getId()).getCode());
        // A second delete of the same snippet answers that it does not exist, and the target
        // folder is left with a null list.
        assertEquals("The code file does not exist.", controller.deleteCode(snippet.getId()).getMessage());
        assertNull(folder(name + "-b").getCodeTextModels());
        // Both folders are deleted, after which the name lookup finds nothing.
        assertEquals(1, controller.deleteFile(folder(name).getId()).getCode());
        assertEquals(1, controller.deleteFile(folder(name + "-b").getId()).getCode());
        assertNull(folder(name));
    }
}
