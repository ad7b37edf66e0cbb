/*
 * Exposes three POST endpoints that show the GitLab projects of the caller's domain, taken from
 * ShiroUtils.getDomain(), using a GitLab client that FactoryCollection builds for that domain. The
 * list endpoint first copies the domain's projects from GitLab into the local GitlabProject table.
 * It adds new rows, deletes rows whose project id is gone, and derives a type and label list from
 * GitLab labels, then pages that table. The detail and file-list endpoints load one stored row by
 * its local id and reject it unless it belongs to the caller's domain. They then read file content
 * or the directory tree from the domain's default branch, using the row's GitLab project id.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.GitlabProjectRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.GitlabProject;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.GitlanProjectFileListRequest;
import com.lannetra.server.model.request.GitlanProjectPageRequest;
import com.lannetra.server.model.response.GitlabProjectFileListResponse;
import com.lannetra.server.model.response.GitlabProjectGetResponse;
import com.lannetra.server.model.response.GitlabProjectResponse;
import com.lannetra.server.model.response.ListResultResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.AllArgsConstructor;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Commit;
import org.gitlab4j.api.models.Label;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.RepositoryFile;
import org.gitlab4j.api.models.TreeItem;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "ai市场")
@RestController
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"gitlabProjectRepository"})))
public class GitlabController {

    // Holds one GitlabProject row per domain and GitLab project id; every endpoint reads it, but
    // only the list endpoint writes to it.
    final GitlabProjectRepository gitlabProjectRepository;

    // Runs in one transaction so the sync and the paged query share one persistence context;
    // entities changed after loading, such as the description set without a save call below, are
    // written when it commits.
    @Transactional
    @ApiOperation("获取列表")
    @PostMapping("api/gitlab/project/list")
    public ListResultResponse<GitlabProjectResponse> getGitlabProjectList(@Valid @RequestBody GitlanProjectPageRequest req, HttpServletRequest request) throws GitLabApiException {
        ListResultResponse<GitlabProjectResponse> res = new ListResultResponse<>();
        // This domain id scopes the GitLab client, the delete, every lookup and the query filter
        // below.
        long domainId = ShiroUtils.getDomain();
        GitLabApi gitLabApi = FactoryCollection.gitlabApi(domainId);

        List<Project> projects = gitLabApi.getProjectApi().getProjects();
        // The delete runs only when GitLab returns at least one project, so an empty result leaves
        // all of the domain's stored rows in place.
        if (!CollectionUtils.isEmpty(projects)) {
            gitlabProjectRepository.deleteByDomainIdAndProjectIdNotIn(domainId, projects.stream().map(Project::getId).collect(Collectors.toList()));
        }

        for (Project project : projects) {
            // The lookup is per project, so each GitLab project maps to at most one stored row per
            // domain.
            GitlabProject isExistProject = gitlabProjectRepository.findByDomainIdAndProjectId(domainId, project.getId());
            // For a new project, the id, clone URL and name are copied, then the type and labels
            // are derived from its GitLab labels.
            if (isExistProject == null) {
                isExistProject = new GitlabProject();
                isExistProject.setProjectId(project.getId());
                isExistProject.setHttpRepo(project.getHttpUrlToRepo());
                isExistProject.setName(project.getName());
                List<Label> labels = gitLabApi.getLabelsApi().getLabels(project.getId());
                List<String> labelNames = labels.stream().map(Label::getName).collect(Collectors.toList());
                // Later matches overwrite earlier ones, so labels [type_model, nlp, type_dataset]
                // give type 1; with neither label the type stays unset.
                for (String labelName : labelNames) {
                    if (labelName.equals("type_model")) {
                        isExistProject.setType(0);
                    } else if (labelName.equals("type_dataset")) {
                        isExistProject.setType(1);
                    }
                }
                // Every label starting with type_ is dropped and the rest are joined with commas,
                // so the example above stores nlp; a project with no other labels stores an empty
                // string.
                String labelNamesWithOutType = String.join(",", labelNames.stream().filter(labelName -> !labelName.startsWith("type_")).collect(Collectors.toList()));
                isExistProject.setProjectLabels(labelNamesWithOutType);
                // Only the id is set on the Domain, which is enough for the row to reference the
                // existing domain.
                Domain domain = new Domain();
                domain.setId(domainId);
                isExistProject.setDomain(domain);
                gitlabProjectRepository.save(isExistProject);
            } else {
                // Stored rows refresh type and labels only while the type is still null; once a
                // type is stored, later label changes in GitLab are not picked up here.
                if (null == isExistProject.getType()) {
                    List<Label> labels = gitLabApi.getLabelsApi().getLabels(project.getId());
                    List<String> labelNames = labels.stream().map(Label::getName).collect(Collectors.toList());
                    for (String labelName : labelNames) {
                        if (labelName.equals("type_model")) {
                            isExistProject.setType(0);
                        } else if (labelName.equals("type_dataset")) {
                            isExistProject.setType(1);
                        }
                    }
                    String labelNamesWithOutType = String.join(",", labelNames.stream().filter(labelName -> !labelName.startsWith("type_")).collect(Collectors.toList()));
                    isExistProject.setProjectLabels(labelNamesWithOutType);
                }
            }
            //每次同步项目描述
            isExistProject.setDescribe(project.getDescription());
        }
        // Client pages start at 1 and Spring Data pages start at 0, so page 1 maps to index 0; a
        // page below 1 or a size below 1 makes PageRequest.of throw. Highest ids come first.
        Pageable pageable = PageRequest.of(req.getPage() - 1, req.getSize(), Sort.Direction.DESC, "id");
        //查询项目
        Specification<GitlabProject> spec = new Specification<GitlabProject>() {
            @Override
            public Predicate toPredicate(Root<GitlabProject> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                final List<Predicate> predicates = new ArrayList<>();

                // The domain filter is always added, so the query never returns another domain's
                // rows.
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));

                //名称
                if (req.getName() != null) {
                    // Substring match: the name ab matches xaby.
                    predicates.add(cb.like(root.get("name"), "%" + req.getName() + "%"));
                }
                //类型
                if (req.getType() != null) {
                    predicates.add(cb.equal(root.get("type"), req.getType()));
                }
                // A null name or type adds no predicate, and all predicates are combined with AND.
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };
        //查询
        Page<GitlabProject> page = gitlabProjectRepository.findAll(spec, pageable);

        List<GitlabProjectResponse> models = new ArrayList<>(page.getContent().size());
        for (GitlabProject gitlabProject : page) {
            GitlabProjectResponse model = new GitlabProjectResponse();
            // Only same-named properties are copied; labels come from splitting the stored
            // comma-joined string, and an empty string gives a list with one empty entry.
            BeanUtils.copyProperties(gitlabProject, model);
            model.setLabels(Arrays.asList(gitlabProject.getProjectLabels().split(",")));
            models.add(model);
        }
        res.setList(models);
        // pages is the page count; size is the total row count across all pages, not the length of
        // this page.
        res.setPages(page.getTotalPages());
        res.setSize(page.getTotalElements());
        return res;
    }


    @ApiOperation("获取项目详情")
    @PostMapping("api/gitlab/project/get")
    public GitlabProjectGetResponse getGitlabProject(@Valid @RequestBody GitlanProjectFileListRequest req, HttpServletRequest request) throws GitLabApiException {
        GitlabProjectGetResponse res = new GitlabProjectGetResponse();
        // The lookup uses the local primary key, not the GitLab project id.
        GitlabProject gitlabProject = gitlabProjectRepository.findOne(req.getId());
        long domainId = ShiroUtils.getDomain();
        // A missing row and a row from another domain raise the same message code, so callers
        // cannot tell the two apart.
        if (gitlabProject == null || !belongsToDomain(gitlabProject, domainId)) {
            throw new MessageCodeException(null, null, "msg.project.not.exist", new String[0]);
        }
        GitLabApi gitLabApi = FactoryCollection.gitlabApi(domainId);
        res.setDescribe(gitlabProject.getDescribe());
        res.setProjectId(gitlabProject.getProjectId());
        res.setType(gitlabProject.getType());
        res.setName(gitlabProject.getName());
        res.setLabels(Arrays.asList(gitlabProject.getProjectLabels().split(",")));
        //默认展示README.md
        RepositoryFile file;
        // Without a path, the project's README.md is shown; this method does not catch GitLab
        // errors, so a file that cannot be read ends the request with a GitLabApiException.
        if (req.getFilePath() != null) {
            file = gitLabApi.getRepositoryFileApi().getFile(gitlabProject.getProjectId(), req.getFilePath(), FactoryCollection.gitlabDefaultBranch(domainId));
        } else {
            file = gitLabApi.getRepositoryFileApi().getFile(gitlabProject.getProjectId(), "README.md", FactoryCollection.gitlabDefaultBranch(domainId));
        }

        // GitLab returns file content Base64-encoded; images keep that form for the client, and
        // anything else is decoded to text. The suffix test is case-sensitive, so photo.PNG goes
        // down the text branch, as does the README.md default.
        if (req.getFilePath() != null && (req.getFilePath().endsWith(".png") || req.getFilePath().endsWith(".jpg") || req.getFilePath().endsWith(".jpeg"))) {
            res.setContent(file.getContent());
            res.setIsPic(true);
        } else {
            res.setContent(SecurityUtil.decodeBase64(file.getContent()));
            res.setIsPic(false);
        }

        return res;
    }


    @ApiOperation("获取项目详情文件列表")
    @PostMapping("api/gitlab/project/file/list")
    public ListResultResponse<GitlabProjectFileListResponse> getGitlabProjectFileList(@Valid @RequestBody GitlanProjectFileListRequest req, HttpServletRequest request) throws GitLabApiException {
        ListResultResponse<GitlabProjectFileListResponse> res = new ListResultResponse<>();
        GitlabProject gitlabProject = gitlabProjectRepository.findOne(req.getId());
        long domainId = ShiroUtils.getDomain();
        if (gitlabProject == null || !belongsToDomain(gitlabProject, domainId)) {
            throw new MessageCodeException(null, null, "msg.project.not.exist", new String[0]);
        }
        GitLabApi gitLabApi = FactoryCollection.gitlabApi(domainId);
        // Lists only the entries directly under the requested path on the domain's default branch.
        List<TreeItem> treeItems = gitLabApi.getRepositoryApi().getTree(gitlabProject.getProjectId(), req.getFilePath(), FactoryCollection.gitlabDefaultBranch(domainId));
        List<GitlabProjectFileListResponse> models = new ArrayList<>();
        for (TreeItem treeItem : treeItems) {
            GitlabProjectFileListResponse model = new GitlabProjectFileListResponse();
            //如果是文件
            if (treeItem.getType().equals(TreeItem.Type.BLOB)) {
                // Each file costs two extra GitLab calls; any failure is swallowed, so the entry
                // is still listed with whatever fields were set before the error.
                try {
                    RepositoryFile file = gitLabApi.getRepositoryFileApi().getFile(gitlabProject.getProjectId(), treeItem.getPath(),
                            FactoryCollection.gitlabDefaultBranch(domainId));
                    model.setSize(String.valueOf(file.getSize()));
                    Commit commit = gitLabApi.getCommitsApi().getCommit(gitlabProject.getProjectId(), file.getLastCommitId());
                    model.setCommittedDate(commit.getCommittedDate());
                    String fileContent = SecurityUtil.decodeBase64(file.getContent());
                    //判断是否是git-lfs
                    if (fileContent.contains("git-lfs")) {
                        String[] split = fileContent.split("\n");
                        for (String content : split) {
                            if (content.startsWith("size")) {
                                model.setSize(content.replace("size", "").trim());
                            }
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
            // Runs after the file details are set, so any TreeItem property with a matching name
            // and compatible type overwrites the value set above.
            BeanUtils.copyProperties(treeItem, model);
            models.add(model);
        }
        res.setList(models);
        return res;
    }

    // Returns false for a row with no domain; comparing through a boxed Long with equals means a
    // null domain id also gives false instead of failing on unboxing.
    private static boolean belongsToDomain(GitlabProject gitlabProject, long domainId) {
        Domain domain = gitlabProject.getDomain();
        return domain != null && Long.valueOf(domainId).equals(domain.getId());
    }


}
