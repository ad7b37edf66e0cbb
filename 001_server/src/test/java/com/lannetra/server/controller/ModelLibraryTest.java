/*
 * Runs the model library, model dataset and model square controllers against GitLab and the
 * gateway, reached through FactoryCollection and HigressUtils. newProject creates a GitLab project
 * with one commit and records it as a GitlabProjectEntity; the controllers take that entity's id,
 * while GitLab itself is asked by gitlabProjectId. Projects of type 1 appear as model libraries
 * and type 2 as datasets, and each search uses a unique owner so only the test's own project
 * matches. These controllers answer 200 on success. Cleanup sets delFlag to 0, which is also what
 * deleteProject leaves on a removed project.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.higress.sdk.model.ai.AiRoute;
import com.alibaba.higress.sdk.model.consumer.KeyAuthCredential;
import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.GitlabProjectEntityRepository;
import com.lannetra.server.dao.LabelEntityRepository;
import com.lannetra.server.dao.ModelSquareRepository;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.LabelEntity;
import com.lannetra.server.entity.ModelSquareServiceEntity;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.HigressUtils;
import com.lannetra.server.request.DeleteProjectRequest;
import com.lannetra.server.request.GetCsvFileContentRequest;
import com.lannetra.server.request.GetFileContentRequest;
import com.lannetra.server.request.GetProjectDetailRequest;
import com.lannetra.server.request.GetProjectFileListRequest;
import com.lannetra.server.request.ModelLibraryListRequest;
import com.lannetra.server.request.ModelServiceRequest;
import com.lannetra.server.request.UpdateProjectStatusRequest;
import com.lannetra.server.response.GetGitlabProjectByIdResponse;
import com.lannetra.server.response.GetProjectFileListResponse;
import com.lannetra.server.response.ModelServiceRequestInfoResponse;
import com.lannetra.server.vo.GitlabProjectWithLabelsVo;
import com.lannetra.server.vo.IdNameVo;
import com.lannetra.server.vo.ModelSquareServiceEntityVo;
import com.lannetra.server.vo.PageVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.CommitAction;
import org.gitlab4j.api.models.CommitPayload;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.Visibility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Model library, model datasets and the model square of the management server (GitLab and gateway stand-ins). */
class ModelLibraryTest extends ManagementTestBase {

    @Autowired
    private Mgr_ModelLibraryController modelLibraryController;
    @Autowired
    private Mgr_ModelDatasetController modelDatasetController;
    @Autowired
    private Mgr_ModelSquareController modelSquareController;
    @Autowired
    private GitlabProjectEntityRepository gitlabProjectEntityRepository;
    @Autowired
    private LabelEntityRepository labelEntityRepository;
    @Autowired
    private ModelSquareRepository modelSquareRepository;

    private static String unique() {
        // "t3" plus 12 hex characters of a UUID, 14 characters in all, used for project names,
        // owners, label fields and model names so runs do not share names.
        return "t3" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** A repository on GitLab with the given files committed to main, recorded as the portal records it. */
    private GitlabProjectEntity newProject(String owner, int type, String... pathsAndContents) throws GitLabApiException {
        GitLabApi root = FactoryCollection.gitlabApi(domainId());
        String name = unique();
        // The project starts without a README so that the CREATE action for README.md below does
        // not meet an existing file, and main is named as default branch to match the commit.
        Project project = root.getProjectApi().createProject(new Project().withName(name).withPath(name)
                .withVisibility(Visibility.PUBLIC).withDefaultBranch("main").withInitializeWithReadme(false));
        List<CommitAction> actions = new ArrayList<>();
        // pathsAndContents alternates path and content, so it needs an even length; an odd one
        // throws ArrayIndexOutOfBoundsException on the last path. Each pair becomes one CREATE
        // action in a single commit.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            CommitAction action = new CommitAction();
            action.setAction(CommitAction.Action.CREATE);
            action.setFilePath(pathsAndContents[i]);
            action.setContent(pathsAndContents[i + 1]);
            actions.add(action);
        }
        CommitPayload payload = new CommitPayload();
        payload.setBranch("main");
        // The commit message and author name are read back later as the file's last message, init,
        // and as authorName, t3.
        payload.setCommitMessage("init");
        payload.setAuthorName("t3");
        payload.setAuthorEmail("t3@example.com");
        payload.setActions(actions);
        root.getCommitsApi().createCommit(project.getId(), payload);
        // Status 1 makes the project enabled, so it shows in status-filtered listings and in the
        // publishing picker; projectType chooses model library or dataset.
        GitlabProjectEntity entity = GitlabProjectEntity.builder().gitlabProjectId(project.getId()).modelName(name)
                .projectOwner(owner).status(1).publicFlag(1).projectType(type).domainId(domainId())
                .projectWebUrl(project.getWebUrl()).httpUrlToRepo(project.getHttpUrlToRepo()).build();
        return gitlabProjectEntityRepository.save(entity);
    }

    private ModelLibraryListRequest search(String owner) {
        ModelLibraryListRequest list = new ModelLibraryListRequest();
        list.setSearch(owner);
        list.setPageNum(1);
        list.setPageSize(10);
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<GitlabProjectWithLabelsVo> listed(Object data) {
        // The list endpoints return their page as a Map whose list entry holds the rows; the cast
        // is unchecked.
        return (List<GitlabProjectWithLabelsVo>) ((Map<String, Object>) data).get("list");
    }

    @Test
    void modelLibraryIsListedShownBrowsedSwitchedAndDeleted() throws Exception {
        LabelEntity license = new LabelEntity();
        license.setLabelName(unique());
        license.setLabelCode(unique());
        license.setLabelLevel(2);
        license.setStatus(1);
        license = labelEntityRepository.save(license);
        String owner = unique();
        // The README front matter names the label by its code; the detail call maps that code to
        // the label's name.
        String readme = "---\nlicense: " + license.getLabelCode() + "\n---\n# model\n";
        GitlabProjectEntity project = newProject(owner, 1, "README.md", readme, "model/config.json", "{}");
        try {
            List<GitlabProjectWithLabelsVo> list = listed(modelLibraryController.list(search(owner)).getData());
            assertEquals(1, list.size());
            // A fresh project has one branch, main, and its path ends with the project name.
            assertEquals(Integer.valueOf(1), list.get(0).getBranchCount());
            assertTrue(list.get(0).getProjectPath().endsWith("/" + project.getModelName()), list.get(0).getProjectPath());

            // the detail reads the README, lists every file and takes the README's licence as project label
            GetGitlabProjectByIdResponse detail = (GetGitlabProjectByIdResponse) modelLibraryController
                    .getProjectById(project.getId(), new GetProjectDetailRequest()).getData();
            assertEquals(readme, detail.getReadmeContent());
            assertTrue(detail.getFileNames().containsAll(List.of("README.md", "model/config.json")), detail.getFileNames().toString());
            assertEquals(license.getLabelName(), detail.getLabels().get(0).get("labelName"));
            // After nextRequest the listing carries the label too, so the detail call stored the
            // link rather than only showing it.
            nextRequest();
            assertEquals(license.getLabelName(), listed(modelLibraryController.list(search(owner)).getData()).get(0)
                    .getLabels().get(0).getLabelName());

            GetProjectFileListRequest files = new GetProjectFileListRequest();
            files.setProjectId(project.getId());
            @SuppressWarnings("unchecked")
            List<GetProjectFileListResponse> tree = (List<GetProjectFileListResponse>) ((Map<String, Object>) modelLibraryController
                    .getProjectFileList(files).getData()).get("list");
            GetProjectFileListResponse readmeItem = tree.stream().filter(f -> "README.md".equals(f.getTreeItem().getPath()))
                    .findFirst().get();
            // fileSize is the length as a string: with a 14-character label code, the README is 4
            // + 9 + 14 + 1 + 4 + 8 = 40 characters, so "40".
            assertEquals(String.valueOf(readme.length()), readmeItem.getFileSize());
            assertEquals("init", readmeItem.getMessage());
            GetFileContentRequest content = new GetFileContentRequest();
            content.setProjectId(project.getId());
            content.setFilePath("README.md");
            @SuppressWarnings("unchecked")
            Map<String, Object> file = (Map<String, Object>) modelLibraryController.getFileContent(content).getData();
            assertEquals(readme, file.get("content"));
            assertEquals("t3", file.get("authorName"));

            UpdateProjectStatusRequest status = new UpdateProjectStatusRequest();
            status.setProjectId(project.getId());
            status.setStatus(0);
            // Status 0 disables the project: the row shows 0, and a listing filtered to status 1
            // no longer finds it.
            assertEquals(200, modelLibraryController.updateStatus(status).getCode());
            nextRequest();
            assertEquals(0, gitlabProjectEntityRepository.findOne(project.getId()).getStatus());
            ModelLibraryListRequest enabled = search(owner);
            enabled.setStatus(1);
            assertEquals(0, listed(modelLibraryController.list(enabled).getData()).size());
            // a dataset list never shows a model library
            assertEquals(0, listed(modelDatasetController.list(search(owner)).getData()).size());

            DeleteProjectRequest delete = new DeleteProjectRequest();
            delete.setProjectId(project.getId());
            assertEquals(200, modelLibraryController.deleteProject(delete).getCode());
            nextRequest();
            // Deletion leaves the row with delFlag 0 and out of the listing, and removes the
            // project from GitLab, whose lookup then fails with HTTP 404.
            assertEquals(0, gitlabProjectEntityRepository.findOne(project.getId()).getDelFlag());
            assertEquals(0, listed(modelLibraryController.list(search(owner)).getData()).size());
            GitLabApiException gone = assertThrows(GitLabApiException.class,
                    () -> FactoryCollection.gitlabApi(domainId()).getProjectApi().getProject(project.getGitlabProjectId()));
            assertEquals(404, gone.getHttpStatus());
        } finally {
            // The label was made by this test, so it is dropped by setting delFlag 0 even if an
            // assertion failed.
            license.setDelFlag(0);
            labelEntityRepository.save(license);
        }
    }

    @Test
    void datasetCsvIsReadAsTypedColumnsPageByPage() throws Exception {
        String owner = unique();
        // The CSV has a header and three rows whose columns hold whole numbers, decimals and
        // words.
        GitlabProjectEntity dataset = newProject(owner, 2, "README.md", "# data\n", "train/data.csv", "id,score,label\n1,0.5,cat\n2,1.5,dog\n3,2.5,cow\n");
        assertEquals(1, listed(modelDatasetController.list(search(owner)).getData()).size());

        GetCsvFileContentRequest csv = new GetCsvFileContentRequest();
        // No file path is given; the controller finds train/data.csv itself, as filePath in the
        // answer shows.
        csv.setProjectId(dataset.getId());
        csv.setRef("main");
        // Page 2 of size 2 starts at the third data row, so one row comes back, while total stays
        // 3 because the header is not counted.
        csv.setPageNum(2);
        csv.setPageSize(2);
        @SuppressWarnings("unchecked")
        Map<String, Object> table = (Map<String, Object>) modelDatasetController.getCsvFileContent(csv).getData();
        assertEquals("train/data.csv", table.get("filePath"));
        assertEquals(3, table.get("total"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> features = (List<Map<String, Object>>) table.get("features");
        // Column types are inferred from the values: whole numbers give BIGINT, decimals DOUBLE
        // and text VARCHAR. The BIGINT id comes back as a Long, 3L.
        assertEquals("BIGINT", features.get(0).get("type"));
        assertEquals("DOUBLE", features.get(1).get("type"));
        assertEquals("VARCHAR", features.get(2).get("type"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) table.get("rows");
        assertEquals(1, rows.size());
        assertEquals(3L, rows.get(0).get("id"));
        assertEquals("cow", rows.get(0).get("label"));

        DeleteProjectRequest delete = new DeleteProjectRequest();
        delete.setProjectId(dataset.getId());
        assertEquals(200, modelDatasetController.deleteProject(delete).getCode());
    }

    @Test
    void modelServiceIsPublishedOnTheGatewayListedSwitchedAndDescribed() throws Exception {
        String modelName = unique();
        ModelServiceRequest create = new ModelServiceRequest();
        create.setName("svc-" + modelName);
        create.setModelName(modelName);
        // The base URL embeds the unique model name, so the provider URL found on the gateway can
        // be matched to this service.
        create.setBaseUrl("http://127.0.0.1:18000/" + modelName + "/v1");
        create.setApikey("provider-key");
        create.setLabels(Collections.emptyList());
        assertEquals(200, modelSquareController.createModelService(create).getCode());

        PageVo<ModelSquareServiceEntityVo> page = modelSquareController.listModelService(null, modelName, 1, 10).getData();
        assertEquals(1L, page.getTotal());
        ModelSquareServiceEntityVo listed = page.getList().get(0);
        // A new service lists with status 0, the state in which its route admits the admin-quota
        // consumer.
        assertEquals(0, listed.getStatus());
        ModelSquareServiceEntity stored = modelSquareRepository.findOne(listed.getId());
        try {
            // the gateway holds the provider with the service's URL and a route to it open to every consumer
            AiRoute route = HigressUtils.aiRoute(stored.getRoute());
            assertEquals(stored.getProvider(), route.getUpstreams().get(0).getProvider());
            assertEquals(create.getBaseUrl(), HigressUtils.llmProviders().stream()
                    .filter(p -> p.getName().equals(stored.getProvider())).findFirst().get().getRawConfigs().get("openaiCustomUrl"));
            assertTrue(route.getAuthConfig().getAllowedConsumers().contains("admin-quota"));

            // The request info points callers at the gateway, not at the base URL: the gateway
            // URL, the route and /v1/chat/completions. Its key is the first value of admin-quota's
            // first credential, not the provider key given at creation.
            ModelServiceRequestInfoResponse info = modelSquareController.getModelServiceRequestInfo(listed.getId()).getData();
            assertEquals(HigressUtils.gatewayUrl() + "/" + stored.getRoute() + "/v1/chat/completions", info.getUrl());
            assertEquals(modelName, info.getModel());
            assertEquals(((KeyAuthCredential) HigressUtils.consumer("admin-quota").getCredentials().get(0)).getValues().get(0),
                    info.getApiKey());

            // Toggling moves status from 0 to 1 and empties the route's allowed consumers, so a
            // listing filtered to status 0 finds nothing, while detail still answers.
            assertEquals(200, modelSquareController.toggleStatus(listed.getId()).getCode());
            assertEquals(1, modelSquareRepository.findOne(listed.getId()).getStatus());
            assertTrue(HigressUtils.aiRoute(stored.getRoute()).getAuthConfig().getAllowedConsumers().isEmpty());
            assertEquals(0L, modelSquareController.listModelService(0, modelName, 1, 10).getData().getTotal());
            assertEquals("svc-" + modelName, modelSquareController.getModelServiceDetail(listed.getId()).getData().getName());

            // A malformed base URL makes create throw BusinessException instead of returning an
            // error code.
            create.setBaseUrl("not a url");
            BusinessException e = assertThrows(BusinessException.class, () -> modelSquareController.createModelService(create));
            assertEquals("请输入正确的URL", e.getMessage());
        } finally {
            // The service row is dropped by setting delFlag 0, whether or not the assertions
            // passed.
            stored.setDelFlag(0);
            modelSquareRepository.save(stored);
        }
    }

    @Test
    void enabledModelLibrariesAreOfferedForPublishing() throws Exception {
        String owner = unique();
        GitlabProjectEntity project = newProject(owner, 1, "README.md", "# m\n");
        // The publishing picker lists page 1 of size 10 and must contain the new enabled project;
        // once its status is 0 it must not.
        PageVo<IdNameVo> offered = modelSquareController.list(1, 10).getData();
        assertTrue(offered.getList().stream().anyMatch(p -> project.getId().equals(p.getId())));
        project.setStatus(0);
        gitlabProjectEntityRepository.save(project);
        offered = modelSquareController.list(1, 10).getData();
        assertTrue(offered.getList().stream().noneMatch(p -> project.getId().equals(p.getId())));
        // Setting delFlag 0 removes the project from the records once the check is done.
        project.setDelFlag(0);
        gitlabProjectEntityRepository.save(project);
    }
}
